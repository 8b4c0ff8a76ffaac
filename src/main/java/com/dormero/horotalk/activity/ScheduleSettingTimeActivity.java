/*
 * Shows one check box per hour of the day for the given fortune id and workday, pre-checked from
 * the workhour extra. On save it posts the checked hours to the schedulesetstatus endpoint.
 * onCreate builds the boxes into the hours array, and saveHours later reads them back in index
 * order. The activity closes only when the server answers with statusCode 0.
 */
package com.dormero.horotalk.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dormero.horotalk.R;
import com.dormero.horotalk.common.application.CommonUtility;
import com.dormero.horotalk.common.constant.HoroTalkConstant;
import com.dormero.horotalk.common.domain.ScheduleSetting;

import java.util.Locale;

import cz.msebera.android.httpclient.Header;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The working hours of one day (extra workday, MON..SUN): one check box per hour, checked as the
 * extra workhour says ("HH:00-HH:59,..." as ScheduleSettingActivity shows it). Save posts the
 * checked hours as "HH|HH" and closes; ScheduleSettingActivity reloads on resume.
 */
public class ScheduleSettingTimeActivity extends AppCompatActivity {

    private static final String TAG = ScheduleSettingTimeActivity.class.getSimpleName();

    private String fortuneid, workday;
    /**
     * Index h holds the box for hour h (0..23), and saveHours relies on that index to rebuild each
     * hour's two-digit label.
     */
    private final CheckBox[] hours = new CheckBox[24];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_setting_time);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.schedule_time_title);

        fortuneid = getIntent().getStringExtra("fortuneid");
        workday = getIntent().getStringExtra("workday");
        String workhour = getIntent().getStringExtra("workhour");
        // A missing extra becomes an empty string, so the contains checks below need no null test
        // and leave every box unchecked.
        if (workhour == null) {
            workhour = "";
        }

        LinearLayout hourList = (LinearLayout) findViewById(R.id.hourList);
        for (int h = 0; h < hours.length; h++) {
            // Locale.ROOT keeps the digits ASCII whatever the device locale, so the label matches
            // the "HH:00-" text being searched for.
            String hh = String.format(Locale.ROOT, "%02d", h);
            hours[h] = new CheckBox(this);
            hours[h].setText(hh + ":00-" + hh + ":59");
            // Only the start of each range is matched: for workhour "09:00-09:59,13:00-13:59" the
            // boxes for 09 and 13 are checked and all others stay clear.
            hours[h].setChecked(workhour.contains(hh + ":00-"));
            hourList.addView(hours[h]);
        }

        Button saveBtn = (Button) findViewById(R.id.hourSaveBtn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveHours();
            }
        });
    }

    private void saveHours() {
        StringBuilder workhour = new StringBuilder();
        for (int h = 0; h < hours.length; h++) {
            if (hours[h].isChecked()) {
                // The separator goes before every hour but the first, so checking 9, 13 and 14
                // gives "09|13|14". With no box checked the string stays empty and is still sent.
                workhour.append(workhour.length() > 0 ? "|" : "").append(String.format(Locale.ROOT, "%02d", h));
            }
        }

        RequestParams paramReq = new RequestParams();
        paramReq.add("fortuneid", fortuneid);
        paramReq.add("workday", workday);
        paramReq.add("workhour", workhour.toString());

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(HoroTalkConstant.API_URL + HoroTalkConstant.API_URL_SUFFIX + "/fortune/schedulesetstatus",
                paramReq, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String json = new String(response);
                Log.v(TAG, "index=" + json);
                ScheduleSetting scheduleSetting = new Gson().fromJson(json, ScheduleSetting.class);
                // Only statusCode 0 closes the screen; any other parsed reply keeps the user's
                // choices on screen and shows the server's description.
                if (scheduleSetting != null && scheduleSetting.statusCode == 0) {
                    finish();
                } else if (scheduleSetting != null) {
                    CommonUtility.toast(ScheduleSettingTimeActivity.this, scheduleSetting.description);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Log.e(TAG, errorResponse != null ? new String(errorResponse) : "", e);
                // The checked boxes stay as they are, so the user can press save again.
                CommonUtility.toast(ScheduleSettingTimeActivity.this, getString(R.string.server_unreachable));
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the context so its font settings apply to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
