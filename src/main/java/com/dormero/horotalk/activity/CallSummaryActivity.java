/*
 * Shows the post-call summary screen and sends the caller's comment and rating back to the call
 * service. onCreate picks one of two layouts from the "from" extra. The fortune-teller variant
 * sends only a comment with rating 0. The customer variant also sends the star rating and fetches
 * the member's remaining credit over HTTP in loadRemainingTime. Both submit buttons and the back
 * key finish this screen and return to MainActivity with FLAG_ACTIVITY_CLEAR_TOP. Of the callback
 * methods, only ratingCallCallBack has a body, and it only logs.
 */
package com.dormero.horotalk.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dormero.horotalk.R;
import com.dormero.horotalk.common.callback.CallbackCustomerCall;
import com.dormero.horotalk.common.domain.CdrList;
import com.dormero.horotalk.common.domain.HoroSession;
import com.dormero.horotalk.common.service.CallServiceClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CallSummaryActivity extends AppCompatActivity implements CallbackCustomerCall {

  private static final String LOG_TAG = CallSummaryActivity.class.getSimpleName();
  /**
   * Holds this activity so the anonymous click listeners can pass it to CallServiceClient as the
   * receiver of the rating reply.
   */
  private CallbackCustomerCall callbackCustomerCall;
  private CallServiceClient callServiceClient;
  private RatingBar ratingBar;
  private EditText commentBox;
  private Button submitCommentBtn;
  private TextView summaryHeaderText;
  private TextView timeUsedText;
  private TextView topicText;
  private TextView timeRemainText;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    callbackCustomerCall = this;
    callServiceClient = new CallServiceClient();
    Intent intent = this.getIntent();
    final String callErrorDetail = (String)intent.getSerializableExtra("callErrorDetail");
    // Each extra is read as a Serializable and cast, so it must have been put as a String. A
    // missing extra yields null, which String.format later prints as the text null.
    final String minuteUsed = (String)intent.getSerializableExtra("minuteUsed");
    final String sessionid = (String)intent.getSerializableExtra("sessionid");
    final String fortuneid = (String)intent.getSerializableExtra("fortuneid");
    String from = (String)intent.getSerializableExtra("from"); // f = Fortune
    // Only "f", in any case, selects the fortune-teller layout; any other value, including null,
    // falls through to the customer layout.
    if ("f".equalsIgnoreCase(from))
    {
      setContentView(R.layout.activity_call_summary_fortune);
      summaryHeaderText = (TextView) findViewById(R.id.summaryHeaderText);
      timeUsedText = (TextView) findViewById(R.id.timeUsedText);
      topicText = (TextView) findViewById(R.id.topicText);
      commentBox = (EditText) findViewById(R.id.commentBox);
      submitCommentBtn = (Button) findViewById(R.id.submitCommentBtn);
      // The fortune layout has no rating bar or remaining-time view, so this branch only fills in
      // the minutes used.
      String text = String.format(getResources().getString(R.string.call_summary_fortune_duration_text)
              , minuteUsed);
      timeUsedText.setText(text);
      submitCommentBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick (View v){
          // Fortune-side submissions always send rating 0 and role "F". The screen finishes right
          // after the request is issued, so nothing here waits for ratingCallCallBack.
          callServiceClient.requestCallRating(callbackCustomerCall, sessionid, 0,  commentBox.getText().toString(), fortuneid, "F");
          Intent intent = new Intent(getApplicationContext(), MainActivity.class);
          // CLEAR_TOP removes any activities above an existing MainActivity in the task instead of
          // stacking a second copy. Only this branch and onBackPressed set the changeFortuneStatus
          // extra.
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("changeFortuneStatus", true);
          finish();
          startActivity(intent);
        }
      });
    } else
    {
      setContentView(R.layout.activity_call_summary_customer);
      summaryHeaderText = (TextView) findViewById(R.id.summaryHeaderText);
      timeUsedText = (TextView) findViewById(R.id.timeUsedText);
      topicText = (TextView) findViewById(R.id.topicText);
      timeRemainText = (TextView) findViewById(R.id.timeRemainText);
      // Hidden until loadRemainingTime receives a balance; if that request fails, the view stays
      // hidden.
      timeRemainText.setVisibility(View.GONE);
      commentBox = (EditText) findViewById(R.id.commentBox);
      submitCommentBtn = (Button) findViewById(R.id.submitCommentBtn);
      ratingBar = (RatingBar) findViewById(R.id.ratingBar);
      Resources res = getResources();
      loadRemainingTime();
      String text = String.format(res.getString(R.string.call_summary_customer_duration_text)
              , minuteUsed);
      timeUsedText.setText(text);
      submitCommentBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // getRating returns a float and the cast drops the fraction, so 3.5 stars are sent as 3
          // and an untouched bar as 0.
          int val = (int) ratingBar.getRating();
          callServiceClient.requestCallRating(callbackCustomerCall, sessionid, val, commentBox.getText().toString(), fortuneid, "C");
          Intent intent = new Intent(getApplicationContext(), MainActivity.class);
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          finish();
          startActivity(intent);
        }
      });
    }
    // Both layouts must contain R.id.toolbar, since this runs after either branch.
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
  }

  @Override
  public void ratingCallCallBack(HoroSession horoSession) {
    // Only logs the status code; the screen does not react to the rating result.
    Log.v(LOG_TAG, "ackRingingCallBack = " + horoSession.statusCode);
  }

  @Override
  public void onBackPressed() {
    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("changeFortuneStatus", true);
    finish();
    startActivity(intent);
  }

  @Override
  public void makeCallCallBack(HoroSession horoSession) {

  }

  @Override
  public void callConfirmCallBack(HoroSession horoSession)
  {

  }

  @Override
  public void interimCallBack(HoroSession horoSession) {

  }

  @Override
  public void hangupCallCallBack(HoroSession horoSession) {

  }

  @Override
  public void sessionViewCallBack(HoroSession horoSession) {

  }

  @Override
  public void ringingCallCallBack(HoroSession horoSession) {

  }

  @Override
  public void acceptCallCallBack(HoroSession horoSession) {

  }

  @Override
  public void rejectCallCallBack(HoroSession horoSession) {

  }

  @Override
  public void connectCallCallBack(HoroSession horoSession) {

  }

  @Override
  public void ackRingingCallBack(HoroSession horoSession) {

  }

  @Override
  public void listCdrByCustomerCallBack(CdrList p_list) {

  }

  @Override
  public void listCdrByFortuneCallBack(CdrList p_list) {

  }

  @Override
  protected void attachBaseContext(Context newBase) {
    // Wraps the context so Calligraphy can apply its custom fonts to the inflated views.
    super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
  }

  private void loadRemainingTime() {
    Resources res = getResources();
    String tmpTxt = String.format(res.getString(R.string.call_summary_customer_min_text)
            , "...");
    String text = String.format(res.getString(R.string.call_summary_customer_min_text)
            , tmpTxt);
    // This placeholder is set while the view is still hidden.
    timeRemainText.setText(text);
    AsyncHttpClient client = new AsyncHttpClient();
    String targetUrl = "https://api2.service.example/member/detail";
    Log.v(LOG_TAG, "URL = " + targetUrl);

    final String PREFS_NAME = "LoginPref";
    // memberId is read from the LoginPref preferences and defaults to null when it was never
    // stored.
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    String memberId = settings.getString("memberId", null);
    RequestParams paramReq = new RequestParams();
    paramReq.add("memberid", memberId);
    Log.v(LOG_TAG, "Http Param :: " + paramReq
            .toString());
    // AsyncHttpClient returns at once and the handler runs later. By default it is delivered on
    // the creating thread's looper, which is what lets onSuccess touch the views.
    client.post(targetUrl, paramReq, new AsyncHttpResponseHandler() {

      @Override
      public void onStart() {
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, byte[] response) {
        Log.v(LOG_TAG, "response :: " + new String(response));
        // Only a 200 reply is parsed, and the JSON's "credit" string is inserted into the
        // remaining-time text as is. A missing field or a malformed body throws, is logged, and
        // leaves the view hidden.
        if (statusCode == 200) {
          JSONObject json;
          try {
            json = new JSONObject(new String(response));
            String balance = json.getString("credit");
            String text = String.format(getResources().getString(R.string.call_summary_customer_min_text)
                    , balance);
            timeRemainText.setText(text);
            timeRemainText.setVisibility(View.VISIBLE);
          } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
          }
        }
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
        // Failures are only logged, so the remaining-time view stays hidden.
        Log.e(LOG_TAG, "Http retuen :: " + statusCode, e);
        onFinish();
      }

      @Override
      public void onProgress(long bytesWritten, long totalSize) {
        super.onProgress(bytesWritten, totalSize);
      }

      @Override
      public void onFinish() {
        super.onFinish();
      }
    });

  }

}
