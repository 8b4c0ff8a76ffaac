/*
 * Opens two customer-facing screens for fortune 2001 directly with intent extras for its id and
 * name, and for the review screen its image too. Each test waits until the backend's answer has
 * been laid out, then checks the text it shows.
 */
package com.dormero.horotalk.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;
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

/** A fortune teller's reviews and week, as a customer opens them, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FortuneScreensTest {

    private BackendState state;

    @Before
    public void boot() {
        // Resets the backend's data before every test, so the review and schedule contents are
        // known.
        Device.boot();
        state = BackendServer.state();
        state.reset();
    }

    @Test
    public void reviewsListTheServersReviews() {
        // The image extra is the thumbnail the backend holds for this fortune.
        FortuneReviewActivity activity = Robolectric.buildActivity(FortuneReviewActivity.class,
                new Intent().putExtra("fortuneid", "2001").putExtra("fortunename", "หมอพลอย")
                        .putExtra("fortuneimage", state.fortunes.get("2001").thumbnail)).setup().get();
        RecyclerView list = activity.findViewById(R.id.reviewList);
        // The first child is a summary of the count and average score, and each later child is one
        // review.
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
        // One row per weekday, seven in all, once the reply has been rendered.
        Device.waitFor(() -> week.getChildCount() == 7, 10000);
        // Each row joins the day name, two spaces and the slots separated by comma and space.
        assertEquals("วันจันทร์  18:00-18:59, 19:00-19:59, 20:00-20:59", text(week.getChildAt(0)));
        // An off day shows a text in place of hours.
        assertEquals("วันเสาร์  ไม่รับดูดวง", text(week.getChildAt(5)));
    }

    /**
     * Takes Object so results of getChildAt and findViewById pass without a cast at the call.
     * Anything that is not a TextView throws ClassCastException.
     */
    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }
}
