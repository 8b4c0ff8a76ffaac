/*
 * Shows a fortune teller's weekly working hours. onCreate sets the title from the name extra and
 * posts the fortuneid extra to /fortune/schedulequery. A usable reply fills the scheduleList
 * layout with seven lines, Monday first, each built by showHours from that day's hour string. An
 * empty reply or a failed request only produces a toast.
 */
package com.dormero.horotalk;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dormero.horotalk.common.application.CommonUtility;
import com.dormero.horotalk.common.constant.HoroTalkConstant;
import com.dormero.horotalk.common.domain.Schedule;

import cz.msebera.android.httpclient.Header;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * A fortune teller's week (extras fortuneid, fortunename): one line per day with its working
 * hours, or that the day is off.
 */
public class FortuneScheduleActivity extends AppCompatActivity {

    private static final String TAG = FortuneScheduleActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fortune_schedule);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        String fortunename = getIntent().getStringExtra("fortunename");
        // Without a name extra the title is the plain schedule title, with no trailing space.
        setTitle(getString(R.string.fortune_schedule_title) + (fortunename != null ? " " + fortunename : ""));

        RequestParams paramReq = new RequestParams();
        paramReq.add("fortuneid", getIntent().getStringExtra("fortuneid"));

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(HoroTalkConstant.API_URL + HoroTalkConstant.API_URL_SUFFIX + "/fortune/schedulequery", paramReq,
                new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String json = new String(response);
                Log.v(TAG, "index=" + json);
                Schedule schedule = new Gson().fromJson(json, Schedule.class);
                // Only the first entry of schedules is read, so the reply must carry at least one;
                // otherwise the server's description is toasted.
                if (schedule == null || schedule.schedules == null || schedule.schedules.isEmpty()) {
                    CommonUtility.toast(FortuneScheduleActivity.this, schedule == null ? null : schedule.description);
                    return;
                }
                Schedule.ScheduleDto week = schedule.schedules.get(0);
                // This order must match R.array.schedule_day_names, which needs at least seven
                // entries: index 0 is Monday, index 6 Sunday.
                String[] days = {week.mon, week.tue, week.wed, week.thu, week.fri, week.sat, week.sun};
                String[] names = getResources().getStringArray(R.array.schedule_day_names);

                LinearLayout scheduleList = (LinearLayout) findViewById(R.id.scheduleList);
                // Clearing first keeps a second reply from adding another seven lines below the
                // first set.
                scheduleList.removeAllViews();
                for (int i = 0; i < days.length; i++) {
                    TextView line = new TextView(FortuneScheduleActivity.this);
                    // setPadding takes pixels, not dp.
                    line.setPadding(0, 8, 0, 8);
                    line.setText(names[i] + "  " + showHours(days[i]));
                    scheduleList.addView(line);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Log.e(TAG, errorResponse != null ? new String(errorResponse) : "", e);
                CommonUtility.toast(FortuneScheduleActivity.this, getString(R.string.server_unreachable));
            }
        });
    }

    /** "HH|HH" as "HH:00-HH:59, HH:00-HH:59"; no hours: the day is off. */
    private String showHours(String workhour) {
        if (workhour == null || workhour.isEmpty()) {
            return getString(R.string.fortune_schedule_off);
        }
        StringBuilder shown = new StringBuilder();
        // The bar is escaped because split takes a regex. "09|14" gives "09:00-09:59,
        // 14:00-14:59", and because split drops trailing empty pieces, "10|" gives just
        // "10:00-10:59".
        for (String hh : workhour.split("\\|")) {
            // The separator is added only once the builder already holds something, so the text
            // never starts with a comma.
            shown.append(shown.length() > 0 ? ", " : "").append(hh).append(":00-").append(hh).append(":59");
        }
        return shown.toString();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
