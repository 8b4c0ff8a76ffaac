/*
 * Lets the user type a suggestion and posts it, with the member id kept in the login preferences,
 * to the member suggestion endpoint. The click handler validates the text first. sendSuggestion
 * then disables the button while the request runs and re-enables it in both callbacks. The screen
 * closes only on a reply with statusCode 0.
 */
package com.dormero.horotalk.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dormero.horotalk.R;
import com.dormero.horotalk.common.application.CommonUtility;
import com.dormero.horotalk.common.constant.HoroTalkConstant;
import com.dormero.horotalk.common.domain.Response;

import cz.msebera.android.httpclient.Header;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Sends a suggestion with the stored member id; on success shows the server's text and closes.
 */
public class SuggestUsActivity extends AppCompatActivity {

    private static final String TAG = "SuggestUsActivity";
    /**
     * Name of the shared preferences file that holds the member id read in sendSuggestion.
     */
    public static final String PREFS_NAME = "LoginPref";

    private EditText suggestText;
    private Button sendSuggestBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest_us);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.suggest_us_title);

        suggestText = (EditText) findViewById(R.id.suggestText);
        sendSuggestBtn = (Button) findViewById(R.id.sendSuggestBtn);
        sendSuggestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming first means text made only of blanks counts as empty and gets an inline
                // error instead of a request.
                String suggestion = suggestText.getText().toString().trim();
                if (suggestion.isEmpty()) {
                    suggestText.setError(getString(R.string.suggest_us_empty));
                    return;
                }
                sendSuggestion(suggestion);
            }
        });
    }

    private void sendSuggestion(String suggestion) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        RequestParams paramReq = new RequestParams();
        // With no stored member id the request carries "-1".
        paramReq.add("memberid", settings.getString("memberId", "-1"));
        paramReq.add("suggestion", suggestion);

        // Disabled so a second tap cannot post the same suggestion while the request runs; each
        // callback turns it back on.
        sendSuggestBtn.setEnabled(false);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(HoroTalkConstant.API_URL + HoroTalkConstant.API_URL_SUFFIX + "/member/suggestion", paramReq,
                new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                Log.v(TAG, "suggestion=" + new String(response));
                sendSuggestBtn.setEnabled(true);
                Response result = new Gson().fromJson(new String(response), Response.class);
                // Gson returns null for an empty body, which is reported the same way as an
                // unreachable server.
                if (result == null) {
                    CommonUtility.toast(getApplicationContext(), getString(R.string.server_unreachable));
                    return;
                }
                // The application context is used so the toast still shows after finish closes the
                // activity.
                CommonUtility.toast(getApplicationContext(), result.statusDesc);
                // Any other status code leaves the text in place so the user can retry.
                if (result.statusCode == 0) {
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Log.e(TAG, errorResponse == null ? "" : new String(errorResponse), e);
                sendSuggestBtn.setEnabled(true);
                CommonUtility.toast(getApplicationContext(), getString(R.string.server_unreachable));
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
