/*
 * Drives the fortune teller's side of the app under Robolectric against the in-process backend
 * that BackendServer holds. The tests cover going online and offline, replies that arrive late,
 * the automatic go-online request, moving a session from another device, the weekly schedule and
 * its hours, the rate and profile, and the usage history. Every test starts in boot with a reset
 * BackendState, logs in through LoginActivity and then drives the MainActivity that login opens.
 * Reads of the backend's records synchronize on the state because its request handlers hold that
 * same lock. Waits go through Device.waitFor with a ten-second limit.
 */
package com.dormero.horotalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.dormero.horotalk.R;
import com.dormero.horotalk.standin.backend.BackendServer;
import com.dormero.horotalk.standin.backend.BackendState;
import com.dormero.horotalk.standin.device.Device;
import com.google.android.gms.iid.InstanceID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

/** The fortune teller's own jobs: going online/offline, the week's schedule, the rate, the usage history. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class FortuneJobsTest {

    /**
     * The backend's shared record of fortunes, requests and call records. Any read or write here
     * must hold its lock.
     */
    private BackendState state;

    /**
     * Resets the backend state so that nothing an earlier test left behind is seen. Clearing
     * ShadowAlertDialog means getLatestAlertDialog only returns dialogs raised in this test, which
     * the null check in the status test relies on.
     */
    @Before
    public void boot() {
        Device.boot();
        state = BackendServer.state();
        state.reset();
        ShadowAlertDialog.reset();
    }

    /**
     * Logs in through LoginActivity and launches the MainActivity it opens (the status tab), then
     * lets the status screen's own two /fortune/list requests (after the login's) be answered.
     */
    private MainActivity login(String username) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the fields are filled.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText("password");
        // A successful login finishes LoginActivity and starts MainActivity, so the next line
        // waits for finishing rather than for a reply.
        activity.findViewById(R.id.loginButton).performClick();
        Device.waitFor(activity::isFinishing, 10000);
        // The login only records the started intent, and Device.launch builds the activity from
        // it.
        MainActivity hub = Device.launch(Device.nextStartedActivity());
        // The count is taken under the lock. Waiting for all three requests before running the
        // clock means their replies land here instead of racing the test's own clicks.
        Device.waitFor(() -> {
            synchronized (state) {
                return state.requests.stream().filter(r -> "/fortune/list".equals(r.path)).count() == 3;
            }
        }, 10000);
        // Gives the answered /fortune/list replies time to reach the status screen.
        Device.run(1000);
        return hub;
    }

    /** The fortune bar's settings tab, then the row with this id: the intent it starts. */
    private static Intent settingsRow(MainActivity hub, int rowId) {
        // Switching to the settings tab needs a Device.step before the row views can be found.
        hub.findViewById(R.id.tab_fortune_exit).performClick();
        Device.step();
        hub.findViewById(rowId).performClick();
        // Returns the intent without launching it, so callers can check its extras or build the
        // activity with a controller.
        return Device.nextStartedActivity();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Looks the id up from the window's decor view, so any view in the activity's layout can be
     * read.
     */
    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static void waitForStatus(MainActivity hub, String word) {
        // The trailing space makes the status word match whole, so "ONLINE" matches only that
        // exact word.
        Device.waitFor(() -> text(hub, R.id.status).startsWith("สถานะ " + word + " "), 10000);
    }

    /**
     * Reads the status the backend holds for a fortune id. It throws if the id is unknown.
     */
    private String status(String fortuneId) {
        synchronized (state) {
            return state.fortunes.get(fortuneId).status;
        }
    }

    /**
     * The fortune teller ajarndam owns fortune 2002 and starts offline, with no device-conflict
     * dialog.
     */
    @Test
    public void statusButtonsTakeTheFortuneTellerOnlineAndOffline() {
        MainActivity hub = login("ajarndam");
        waitForStatus(hub, "OFFLINE");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        hub.findViewById(R.id.statusOn).performClick();
        // Waits for the backend to record "a" first, so the later screen check shows the reply and
        // not just the click.
        Device.waitFor(() -> "a".equals(status("2002")), 10000);
        waitForStatus(hub, "ONLINE");
        // The on button stays disabled while the status is online and is enabled again once the
        // status is offline.
        assertFalse(hub.findViewById(R.id.statusOn).isEnabled());

        hub.findViewById(R.id.statusOff).performClick();
        Device.waitFor(() -> "i".equals(status("2002")), 10000);
        waitForStatus(hub, "OFFLINE");
        assertTrue(hub.findViewById(R.id.statusOn).isEnabled());
    }

    @Test
    public void repliesThatArriveAfterTheStatusTabWasLeftAreDropped() {
        MainActivity hub = login("ajarndam");
        // the backend answers only once the tab is left (its handlers hold the state's lock)
        synchronized (state) {
            hub.findViewById(R.id.statusOn).performClick();
            hub.findViewById(R.id.tab_fortune_exit).performClick();
            Device.step();
        }
        // Once the lock is released the backend records "a", but its reply reaches a tab that is
        // no longer shown.
        Device.waitFor(() -> "a".equals(status("2002")), 10000);
        Device.run(1000);
        // Going home and leaving again under the lock means the home tab's own status request is
        // also answered only after it was left.
        synchronized (state) {
            hub.findViewById(R.id.tab_fortune_home).performClick();
            Device.step();
            hub.findViewById(R.id.tab_fortune_exit).performClick();
            Device.step();
        }
        Device.run(1000);
        // A fresh visit to the home tab must fetch and show ONLINE, which proves the dropped
        // replies left nothing stale behind.
        hub.findViewById(R.id.tab_fortune_home).performClick();
        waitForStatus(hub, "ONLINE");
    }

    @Test
    public void theAutomaticGoOnlineIsSentOnceNotAgainOnRotation() {
        // Logs in by hand instead of using login(), because the hub must be built with a
        // controller that can recreate it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("ajarndam");
        ((EditText) login.findViewById(R.id.password)).setText("password");
        login.findViewById(R.id.loginButton).performClick();
        Device.waitFor(login::isFinishing, 10000);
        // the hub as the call summary opens it, asking to go online
        Intent afterCall = new Intent(Device.app(), MainActivity.class).putExtra("changeFortuneStatus", true);
        ActivityController<MainActivity> host = Robolectric.buildActivity(MainActivity.class, afterCall).setup();
        waitForStatus(host.get(), "ONLINE");
        // Goes offline after the automatic go-online, so a second automatic request would show up
        // as status "a".
        host.get().findViewById(R.id.statusOff).performClick();
        waitForStatus(host.get(), "OFFLINE");
        Device.run(1000);

        // recreate() rebuilds the activity with the same intent, extra included. The final "i"
        // shows the go-online request was not sent again.
        host.recreate();
        Device.run(2000);
        assertEquals("i", status("2002"));
    }

    @Test
    public void aSessionOnAnotherDeviceIsMovedHereOnlyWhenTheFortuneTellerSaysYes() throws Exception {
        // morploy owns fortune 2001, which the backend already has online under another device's
        // token, so a dialog asks whether to move the session here.
        MainActivity hub = login("morploy");
        Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        // Declining keeps the other device's token and the "a" status on the backend, while this
        // screen shows OFFLINE.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForStatus(hub, "OFFLINE");
        synchronized (state) {
            assertEquals("standin-device-2001", state.fortunes.get("2001").deviceToken);
            assertEquals("a", state.fortunes.get("2001").status);
        }

        // Without the reset, the wait below would find the dialog that was already answered.
        ShadowAlertDialog.reset();
        // A new hub checks the device again and raises a second dialog.
        hub = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        // Accepting replaces the backend's token with this device's token and takes the status
        // online.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> {
            synchronized (state) {
                return !"standin-device-2001".equals(state.fortunes.get("2001").deviceToken);
            }
        }, 10000);
        waitForStatus(hub, "ONLINE");
        // This device's token is the InstanceID token for the gcm_defaultSenderId sender with
        // scope "GCM".
        assertEquals(InstanceID.getInstance(Device.app()).getToken(hub.getString(R.string.gcm_defaultSenderId), "GCM", null),
                state.fortunes.get("2001").deviceToken);
        // The device that lost the session gets a push whose message is "logout".
        assertEquals("logout", state.pushDataFor("standin-device-2001").get(0).get("message"));
    }

    @Test
    public void aDaySwitchAndItsHoursReachTheScheduleAndShowOnReturn() {
        MainActivity hub = login("ajarndam");
        Intent open = settingsRow(hub, R.id.scheduleSetting);
        ActivityController<ScheduleSettingActivity> controller = Robolectric.buildActivity(
                ScheduleSettingActivity.class, open).setup();
        ScheduleSettingActivity week = controller.get();
        // Saturday's text being filled is the sign that the schedule reply has been applied to
        // every day.
        Device.waitFor(() -> text(week, R.id.txtallSat).length() > 0, 10000);
        assertEquals("18:00-18:59,19:00-19:59,20:00-20:59", text(week, R.id.txtallMon));
        // Saturday starts as an off day, so its hours row is hidden.
        assertEquals(View.GONE, week.findViewById(R.id.timeSat).getVisibility());

        ((Switch) week.findViewById(R.id.switchSat)).setChecked(true);
        ((Switch) week.findViewById(R.id.switchWed)).setChecked(false);
        // Each switch change is sent at once. The backend keys days as "SAT" and "WED" and stores
        // "A" or "I" in upper case.
        Device.waitFor(() -> {
            synchronized (state) {
                Map<String, BackendState.WorkDay> days = state.fortunes.get("2002").schedule;
                return "A".equals(days.get("SAT").status) && "I".equals(days.get("WED").status);
            }
        }, 10000);
        assertEquals(View.VISIBLE, week.findViewById(R.id.timeSat).getVisibility());
        synchronized (state) {
            // Every request to a /fortune/schedule path must have been marked secure.
            assertTrue(state.requests.stream().filter(r -> r.path.startsWith("/fortune/schedule")).allMatch(r -> r.secure));
        }

        week.findViewById(R.id.timeMon).performClick();
        Intent hours = Device.nextStartedActivity();
        assertEquals("MON", hours.getStringExtra("workday"));
        // Pausing and stopping the week screen copies what happens when another activity covers
        // it, so the restart below triggers its reload.
        controller.pause().stop();
        ScheduleSettingTimeActivity time = Device.launch(hours);
        LinearLayout boxes = time.findViewById(R.id.hourList);
        // The box index equals the hour: box 19 is checked because Monday already has 19:00.
        // Clicking box 9 below adds 09:00.
        assertTrue(((CheckBox) boxes.getChildAt(19)).isChecked());
        boxes.getChildAt(9).performClick();
        time.findViewById(R.id.hourSaveBtn).performClick();
        Device.waitFor(time::isFinishing, 10000);

        // After the restart the screen reloads. The full text lists the slots in hour order, and
        // the short text keeps the first two followed by "...".
        controller.restart().resume();
        Device.waitFor(() -> text(week, R.id.txtallMon).startsWith("09:00"), 10000);
        assertEquals("09:00-09:59,18:00-18:59,19:00-19:59,20:00-20:59", text(week, R.id.txtallMon));
        assertEquals("09:00-09:59,18:00-18:59,...", text(week, R.id.txtMon));
    }

    @Test
    public void settingsRowsOpenTheRateAndTheOwnProfile() {
        MainActivity hub = login("ajarndam");
        Intent open = settingsRow(hub, R.id.priceSetting);
        // The rate screen is opened for the logged-in fortune teller's own id.
        assertEquals("2002", open.getStringExtra("fortuneid"));
        PriceSettingActivity price = Device.launch(open);
        Spinner rates = price.findViewById(R.id.priceSpinner);
        // Waits until the spinner's ten rates have loaded. Position 6 is the rate that saves as
        // 35.
        Device.waitFor(() -> rates.getCount() == 10, 10000);
        rates.setSelection(6);
        price.findViewById(R.id.priceSaveBtn).performClick();
        Device.waitFor(() -> text(price, R.id.priceCurrent).contains("35"), 10000);
        // The new rate must reach both the screen and the backend.
        assertEquals(35, state.fortunes.get("2002").rate);

        // The profile row opens the detail screen, which shows the rate saved above.
        hub.findViewById(R.id.fortuneInfo).performClick();
        FortuneDetailActivity detail = Device.launch(Device.nextStartedActivity());
        Device.waitFor(() -> "อาจารย์ดำ".equals(text(detail, R.id.fortuneName)), 10000);
        assertEquals("(35 เครดิต/นาที)", text(detail, R.id.fortuneRate));
    }

    /**
     * Adds a completed call to the backend's records. The caller must hold the state's lock.
     */
    private void call(String fortuneId, String customerId, String type, int year, int month, int day, int hour,
                      int minutes) {
        BackendState.CallRecord r = new BackendState.CallRecord();
        // nextNumber gives each record its own session id.
        r.sessionId = "cdr-" + state.nextNumber();
        r.fortuneId = fortuneId;
        r.customerId = customerId;
        r.callType = type;
        r.status = "complete";
        // The month is a zero-based Calendar constant, and the hour is taken in the default time
        // zone.
        r.createdAt = new GregorianCalendar(year, month, day, hour, 0, 0).getTimeInMillis();
        r.startedAt = r.createdAt + 10_000;
        // The long literal keeps the product from overflowing int. For 5 minutes, endedAt is
        // startedAt + 300000.
        r.endedAt = r.startedAt + minutes * 60_000L;
        r.minutes = minutes;
        state.callRecords.add(r);
    }

    /**
     * Three calls belong to 2002, on 4 March at 18:00 and on 5 March at 09:00 and 20:00. The 2001
     * call must not appear.
     */
    @Test
    public void usageHistoryListsTheFortuneTellersCallsNewestFirstUnderOneHeaderPerDay() {
        synchronized (state) {
            call("2002", "1001", "video", 2024, Calendar.MARCH, 4, 18, 5);
            call("2002", "1002", "audio", 2024, Calendar.MARCH, 5, 9, 2);
            call("2001", "1003", "video", 2024, Calendar.MARCH, 5, 10, 7);
            call("2002", "1003", "video", 2024, Calendar.MARCH, 5, 20, 3);
        }
        MainActivity hub = login("ajarndam");
        CdrHistoryActivity history = Device.launch(settingsRow(hub, R.id.historyUsage));
        assertEquals(View.VISIBLE, history.findViewById(R.id.main_fortune_bottom_tab).getVisibility());
        RecyclerView list = history.findViewById(R.id.products_list);
        // Five rows means two day headers plus three calls. Rows are read from laid-out children,
        // so the child count is waited on too.
        Device.waitFor(() -> list.getAdapter().getItemCount() == 5 && list.getChildCount() == 5, 10000);

        String[][] rows = new String[5][];
        // Each row shows either a header or a detail. The hidden half is stored as null, so the
        // assertions also check which kind each row is.
        for (int i = 0; i < 5; i++) {
            View row = list.getChildAt(i);
            rows[i] = new String[] {row.findViewById(R.id.item_header).getVisibility() == View.VISIBLE
                    ? text(row, R.id.date_title) : null,
                    row.findViewById(R.id.item_detail).getVisibility() == View.VISIBLE
                            ? text(row, R.id.purchase_title) + " " + text(row, R.id.purchase_time) : null};
        }
        // the weekday is that of the date moved 543 years on, as the code shifts the whole date
        assertTrue(rows[0][0], rows[0][0].endsWith(" ที่ 05 มีนาคม 2567"));
        assertNull(rows[0][1]);
        // Within a day the newest call comes first, directly below the day's header.
        assertEquals("Nid 20:00:00", rows[1][1]);
        assertNull(rows[1][0]);
        assertEquals("Malee 09:00:00", rows[2][1]);
        assertTrue(rows[3][0], rows[3][0].endsWith(" ที่ 04 มีนาคม 2567"));
        assertEquals("Somchai 18:00:00", rows[4][1]);
        // The 5-minute call shows its length as the status line.
        assertEquals("ระยะเวลา 5 นาที", text(list.getChildAt(4), R.id.purchase_status));

        // The home tab finishes the history screen and starts MainActivity.
        history.findViewById(R.id.tab_fortune_home).performClick();
        assertTrue(history.isFinishing());
        assertEquals(MainActivity.class.getName(), Device.nextStartedActivity().getComponent().getClassName());
    }
}
