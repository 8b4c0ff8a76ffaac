package com.dormero.horotalk.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dormero.horotalk.R;
import com.dormero.horotalk.common.application.CommonUtility;
import com.dormero.horotalk.common.constant.HoroTalkConstant;
import com.dormero.horotalk.common.domain.FortuneList;

import cz.msebera.android.httpclient.Header;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * One fortune teller's profile (extra fortuneid) from /fortune/list: picture, name, topic,
 * detail and rate.
 */
public class FortuneDetailActivity extends AppCompatActivity {

    private static final String TAG = FortuneDetailActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fortune_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.fortune_detail_title);

        RequestParams paramReq = new RequestParams();
        paramReq.add("fortuneid", getIntent().getStringExtra("fortuneid"));

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(HoroTalkConstant.API_URL + HoroTalkConstant.API_URL_SUFFIX + "/fortune/list", paramReq,
                new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String newStr = new String(response);
                Log.v(TAG, "index=" + newStr);
                FortuneList fortuneList = new Gson().fromJson(newStr, FortuneList.class);
                if (fortuneList == null || fortuneList.fortunes == null || fortuneList.fortunes.isEmpty()) {
                    CommonUtility.toast(FortuneDetailActivity.this,
                            fortuneList == null ? null : fortuneList.statusDesc);
                    return;
                }
                FortuneList.FortuneDto fortune = fortuneList.fortunes.get(0);
                Glide.with(FortuneDetailActivity.this).load(fortune.fortuneThumbnail)
                        .into((ImageView) findViewById(R.id.fortuneImage));
                ((TextView) findViewById(R.id.fortuneName)).setText(fortune.fortuneName);
                ((TextView) findViewById(R.id.fortuneTopic)).setText(fortune.fortuneTopic);
                ((TextView) findViewById(R.id.fortuneDetail)).setText(fortune.fortuneDetail);
                ((TextView) findViewById(R.id.fortuneRate)).setText(
                        getString(R.string.fortune_rate_text).replace("{{rate}}", String.valueOf(fortune.fortuneRate)));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Log.e(TAG, errorResponse != null ? new String(errorResponse) : "", e);
                CommonUtility.toast(FortuneDetailActivity.this, getString(R.string.settings_server_failure));
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
