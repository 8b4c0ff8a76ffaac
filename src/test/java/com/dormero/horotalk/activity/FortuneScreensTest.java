package com.dormero.horotalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dormero.horotalk.FortuneReviewActivity;
import com.dormero.horotalk.FortuneScheduleActivity;
import com.dormero.horotalk.R;
import com.dormero.horotalk.standin.backend.BackendServer;
import com.dormero.horotalk.standin.backend.BackendState;
import com.dormero.horotalk.standin.device.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The fortune teller screens (price, hours, profile, reviews, week) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FortuneScreensTest {

    private BackendState state;

    @Before
    public void boot() {
        Device.boot();
        state = BackendServer.state();
        state.reset();
    }

    @Test
    public void aChosenRateBecomesTheFortuneTellersRate() {
        PriceSettingActivity activity = Robolectric.buildActivity(PriceSettingActivity.class,
                new Intent().putExtra("fortuneid", "2002")).setup().get();
        Spinner rates = activity.findViewById(R.id.priceSpinner);
        Device.waitFor(() -> rates.getCount() == 10, 10000);
        assertEquals(20, rates.getSelectedItem());

        rates.setSelection(5);
        activity.findViewById(R.id.priceSaveBtn).performClick();
        Device.waitFor(() -> state.fortunes.get("2002").rate == 30, 10000);
        Device.waitFor(() -> ((TextView) activity.findViewById(R.id.priceCurrent)).getText().toString().contains("30"), 10000);
    }

    @Test
    public void savedHoursReachTheSchedule() {
        ScheduleSettingTimeActivity activity = Robolectric.buildActivity(ScheduleSettingTimeActivity.class,
                new Intent().putExtra("fortuneid", "2002").putExtra("workday", "MON")
                        .putExtra("workhour", "18:00-18:59,19:00-19:59,20:00-20:59")).setup().get();
        LinearLayout hours = activity.findViewById(R.id.hourList);
        assertTrue(((CheckBox) hours.getChildAt(18)).isChecked());
        assertFalse(((CheckBox) hours.getChildAt(9)).isChecked());

        hours.getChildAt(9).performClick();
        hours.getChildAt(20).performClick();
        activity.findViewById(R.id.hourSaveBtn).performClick();
        Device.waitFor(activity::isFinishing, 10000);
        assertEquals("09|18|19", state.fortunes.get("2002").schedule.get("MON").hours);
    }

    @Test
    public void detailShowsTheFortuneTeller() {
        FortuneDetailActivity activity = Robolectric.buildActivity(FortuneDetailActivity.class,
                new Intent().putExtra("fortuneid", "2003")).setup().get();
        TextView name = activity.findViewById(R.id.fortuneName);
        Device.waitFor(() -> "แม่หมอจันทร์".equals(name.getText().toString()), 10000);
        assertEquals("ลายมือ ตั้งชื่อมงคล", ((TextView) activity.findViewById(R.id.fortuneTopic)).getText().toString());
        assertEquals("อ่านลายมือและตั้งชื่อ", ((TextView) activity.findViewById(R.id.fortuneDetail)).getText().toString());
        assertEquals("(15 เครดิต/นาที)", ((TextView) activity.findViewById(R.id.fortuneRate)).getText().toString());
    }

    @Test
    public void reviewsListTheServersReviews() {
        FortuneReviewActivity activity = Robolectric.buildActivity(FortuneReviewActivity.class,
                new Intent().putExtra("fortuneid", "2001").putExtra("fortunename", "หมอพลอย")
                        .putExtra("fortuneimage", state.fortunes.get("2001").thumbnail)).setup().get();
        RecyclerView list = activity.findViewById(R.id.reviewList);
        Device.waitFor(() -> list.getChildCount() == 2, 10000);
        assertEquals("ผู้ให้คะแนน 1 คน", text(list.getChildAt(0).findViewById(R.id.totalReview)));
        assertEquals("คะแนน 5.0 ใน 5", text(list.getChildAt(0).findViewById(R.id.sumScore)));
        assertEquals("แม่นมากครับ", text(list.getChildAt(1).findViewById(R.id.comment)));
        assertEquals("Somchai", text(list.getChildAt(1).findViewById(R.id.name)));
    }

    @Test
    public void scheduleShowsTheWeek() {
        FortuneScheduleActivity activity = Robolectric.buildActivity(FortuneScheduleActivity.class,
                new Intent().putExtra("fortuneid", "2001").putExtra("fortunename", "หมอพลอย")).setup().get();
        LinearLayout week = activity.findViewById(R.id.scheduleList);
        Device.waitFor(() -> week.getChildCount() == 7, 10000);
        assertEquals("วันจันทร์  18:00-18:59, 19:00-19:59, 20:00-20:59", text(week.getChildAt(0)));
        assertEquals("วันเสาร์  ไม่รับดูดวง", text(week.getChildAt(5)));
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }
}
