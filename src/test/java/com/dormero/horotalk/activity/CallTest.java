/*
 * Runs whole call flows between the customer's screens and the fortune teller's screens in one
 * Robolectric process, against the backend whose BackendState the tests reset and inspect. Before
 * each test the device boots and the state is reset. Screens are launched only through open() and
 * next(), which mirror Android starting an activity, and pushes reach the app only when a test
 * calls Device.deliverPushes, so the order of events stays under the test's control. Helpers read
 * sessions, call records and the request log inside synchronized (state). After each test, close()
 * tears down every screen that was opened.
 */
package com.dormero.horotalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dormero.horotalk.FortuneReviewActivity;
import com.dormero.horotalk.FortuneScheduleActivity;
import com.dormero.horotalk.R;
import com.dormero.horotalk.Recorder;
import com.dormero.horotalk.common.callback.CallbackFortune;
import com.dormero.horotalk.common.domain.FortuneList;
import com.dormero.horotalk.common.domain.HoroSession;
import com.dormero.horotalk.common.service.CallServiceClient;
import com.dormero.horotalk.common.service.FortuneServiceClient;
import com.dormero.horotalk.standin.backend.BackendServer;
import com.dormero.horotalk.standin.backend.BackendState;
import com.dormero.horotalk.standin.backend.BackendState.CallRecord;
import com.dormero.horotalk.standin.backend.BackendState.CallSession;
import com.dormero.horotalk.standin.device.Device;
import com.dormero.horotalk.ui.fragment.CallPrepareFragment;
import com.dormero.horotalk.ui.pojo.Fortune;
import com.google.android.gms.iid.InstanceID;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.roughike.bottombar.BottomBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A call from the customer's CallPrepareActivity to the fortune teller's FortuneCallActivity, both
 * screens in this one process (one device plays both phones: LoginPref holds the customer, whose
 * screens read it; the fortune teller's screens read the push and the summary extras).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class CallTest {

    /**
     * This is the backend data the app's requests change. Its reset gives each test fresh members,
     * credits, sessions and request log; the tests expect member 1001 to start with 300 credits.
     */
    private BackendState state;
    /**
     * Holds every controller that open() or a test built, in launch order, so close() can destroy
     * them.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void boot() {
        // The order is boot, then fetch the backend state, then reset it, so each test reads the
        // state that the booted device's requests will change.
        Device.boot();
        state = BackendServer.state();
        state.reset();
        Session.clearAllSessions();
    }

    /** Closes every screen as Android would: the next test's push sees no FortuneCallActivity still active. */
    @After
    public void close() {
        // Screens are closed in launch order. A test that destroys a screen itself first removes
        // it from this list, so it is not destroyed twice.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void anAcceptedCallConnectsBothScreensBillsTheMinuteAndStoresTheRating() throws Exception {
        // The token is this device's InstanceID token, registered as fortune teller 2001's push
        // target. The backend's call push for 2001 is queued under it.
        String token = goOnline("2001");
        CallPrepareActivity prepare = prepare("1001");
        // 300 credits at 10 credits per minute gives the 30 minutes shown.
        assertEquals("ค่าบริการ 10 เครดิต/นาที คุยได้ 30 นาที", text(prepare.findViewById(R.id.currentCredit)));
        prepare.findViewById(R.id.videoCallButton).performClick();
        CustomerCallActivity customer = open(next(CustomerCallActivity.class));
        // A push queued for the token shows the customer's call request has reached the backend.
        Device.waitFor(() -> !state.pushDataFor(token).isEmpty(), 10000);
        // The backend holds just this one session, so call() returns it; its id is kept for the
        // record and review checks below.
        String sessionId = call().id;

        // deliverPushes returns how many pushes it handed to the app. One means only the
        // incoming-call push, which opens FortuneCallActivity.
        assertEquals(1, Device.deliverPushes(token));
        FortuneCallActivity fortune = open(next(FortuneCallActivity.class));
        // "w" is the session state before the fortune teller answers.
        assertEquals("w", call().state);
        // The fortune teller's screen shows member 1001's name, which it reads from the push
        // rather than from LoginPref.
        assertEquals("Somchai", text(fortune.findViewById(R.id.customerName)));

        // the customer's 15th session poll (2 s each) rings again; a push to a ringing screen only acks
        set(customer, "sessionCheckIntervalCount", 14);
        // Jumping the counter to 14 skips 14 × 2 s = 28 s of polling. The next poll then sends
        // /call/ringing.
        Device.waitFor(() -> sent("/call/ringing"), 10000);
        assertEquals(1, Device.deliverPushes(token));
        // No activity was started, so the second push did not open a second FortuneCallActivity.
        assertNull(Device.nextStartedActivity());

        // Accepting must move the session to "c" and hide the status text on both screens. All
        // three are awaited together because they change at different moments.
        fortune.findViewById(R.id.receiveCall).performClick();
        Device.waitFor(() -> "c".equals(call().state)
                && customer.findViewById(R.id.callStatusText).getVisibility() == View.GONE
                && fortune.findViewById(R.id.callStatusText).getVisibility() == View.GONE, 10000);

        ImageButton mute = customer.findViewById(R.id.muteButton);
        mute.performClick();
        // After one tap the mute button shows the mute_non_off drawable, checked by the resource
        // it was created from.
        assertEquals(R.drawable.mute_non_off, shadowOf(mute.getDrawable()).getCreatedFromResId());
        customer.findViewById(R.id.voiceCallButton).performClick();
        // Switching the customer to voice shows publisherImg on both screens, so the change
        // reaches the fortune teller's side as well.
        Device.waitFor(() -> fortune.findViewById(R.id.publisherImg).getVisibility() == View.VISIBLE, 10000);
        assertEquals(View.VISIBLE, customer.findViewById(R.id.publisherImg).getVisibility());

        // This advances the main looper by 5 s of clock time so the call has run time before the
        // hangup. That still bills one minute, as asserted below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        customer.findViewById(R.id.enCall).performClick();
        // Both sides start a summary and their order is not fixed. The "from" extra, "f" on the
        // fortune teller's side, tells them apart.
        Intent[] summaries = {next(CallSummaryActivity.class), next(CallSummaryActivity.class)};
        boolean fortuneFirst = "f".equals(summaries[0].getStringExtra("from"));
        Intent customerSide = summaries[fortuneFirst ? 1 : 0];
        Intent fortuneSide = summaries[fortuneFirst ? 0 : 1];
        assertTrue(customer.isFinishing() && fortune.isFinishing());
        // One hangup gives exactly one customer interim report.
        assertEquals(1, call().customerInterims);
        // the fortune teller's call time stops with the call
        TextView clock = fortune.findViewById(R.id.timeCounter);
        String shown = text(clock);
        // The clock text must stay the same across 1500 ms of device time once the call has ended.
        Device.run(1500);
        assertEquals(shown, text(clock));
        CallRecord record = record(sessionId);
        assertEquals("complete", record.status);
        assertEquals(1, record.minutes);
        // 300 credits minus 1 minute × 10 credits leaves 290, which the summary extras express as
        // a balance of 29 minutes.
        assertEquals(290, state.members.get("1001").credit);
        assertEquals("1", customerSide.getStringExtra("minuteUsed"));
        assertEquals(29, customerSide.getIntExtra("balance", -1));
        assertEquals("f", fortuneSide.getStringExtra("from"));
        assertEquals(sessionId, fortuneSide.getStringExtra("sessionid"));

        CallSummaryActivity mine = open(customerSide);
        assertEquals("คุณใช้เวลาสนทนา 1 นาที", text(mine.findViewById(R.id.timeUsedText)));
        // The remaining-credit text is filled in after the summary screen loads the balance, so
        // the test waits for "290" to appear.
        Device.waitFor(() -> text(mine.findViewById(R.id.timeRemainText)).contains("290"), 10000);
        ((RatingBar) mine.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) mine.findViewById(R.id.commentBox)).setText("แม่นมาก");
        mine.findViewById(R.id.submitCommentBtn).performClick();
        CallSummaryActivity theirs = open(fortuneSide);
        ((EditText) theirs.findViewById(R.id.commentBox)).setText("ลูกค้าสุภาพ");
        theirs.findViewById(R.id.submitCommentBtn).performClick();
        // Both notes are written by requests from the two summary screens. Reading inside the lock
        // checks the session and the review list together.
        Device.waitFor(() -> {
            synchronized (state) {
                return "ลูกค้าสุภาพ".equals(call().fortuneNote) && state.reviews.stream().anyMatch(
                        r -> sessionId.equals(r.sessionId) && r.rating == 4 && "แม่นมาก".equals(r.comment));
            }
        }, 10000);
        // the hang-up's interim is the only one: the session's disconnect after the hangup sends none
        assertEquals(1, count("/call/interim"));
    }

    /**
     * On a ringing call the fortune teller's enCall works as a reject. The customer gets a dialog,
     * and its OK opens a summary with "0" minutes. The credit stays at 300, and fortune teller
     * 2001 is back to status "a".
     */
    @Test
    public void aRejectedCallEndsTheCustomersCallWithTheRejectDialog() throws Exception {
        String token = goOnline("2001");
        prepare("1001").findViewById(R.id.audioCallButton).performClick();
        CustomerCallActivity customer = open(next(CustomerCallActivity.class));
        Device.waitFor(() -> !state.pushDataFor(token).isEmpty(), 10000);
        assertEquals(1, Device.deliverPushes(token));
        FortuneCallActivity fortune = open(next(FortuneCallActivity.class));

        fortune.findViewById(R.id.enCall).performClick();
        // The fortune teller's summary starts first, before the customer's dialog is handled.
        assertEquals("f", next(CallSummaryActivity.class).getStringExtra("from"));
        AlertDialog dialog = dialog("Call disconnect by Reject");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent summary = next(CallSummaryActivity.class);
        assertEquals("0", summary.getStringExtra("minuteUsed"));
        assertTrue(customer.isFinishing());
        assertEquals("reject", record(call().id).status);
        assertEquals(300, state.members.get("1001").credit);
        assertEquals("a", state.fortunes.get("2001").status);
    }

    /**
     * Ringing holds a wake lock. When the ringing time reaches the limit, the fortune teller's
     * summary opens and the lock is released. The call is recorded as "noanswer" and the
     * customer's dialog leads to its own summary.
     */
    @Test
    public void anUnansweredCallEndsAfterAMinuteThroughFinishCall() throws Exception {
        String token = goOnline("2001");
        prepare("1001").findViewById(R.id.videoCallButton).performClick();
        open(next(CustomerCallActivity.class));
        Device.waitFor(() -> !state.pushDataFor(token).isEmpty(), 10000);
        Device.deliverPushes(token);
        FortuneCallActivity fortune = open(next(FortuneCallActivity.class));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // one second short of the limit, instead of 59 real seconds of ringing
        set(fortune, "ringingTime", 59000L);
        assertEquals("f", next(CallSummaryActivity.class).getStringExtra("from"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("noanswer", record(call().id).status);
        dialog("The fortune teller did not answer").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(CallSummaryActivity.class);
    }

    /**
     * In an audio call, neither publisher sends video. A server signal with a null connection must
     * not end the call. When the fortune teller hangs up, the customer loses its subscriber but
     * stays on screen until it leaves itself.
     */
    @Test
    public void anAudioCallSendsNoVideoAndOutlivesAServerSignalAndTheRemoteStreamDropping() throws Exception {
        String token = goOnline("2001");
        prepare("1001").findViewById(R.id.audioCallButton).performClick();
        CustomerCallActivity customer = open(next(CustomerCallActivity.class));
        Device.waitFor(() -> !state.pushDataFor(token).isEmpty(), 10000);
        Device.deliverPushes(token);
        FortuneCallActivity fortune = open(next(FortuneCallActivity.class));
        fortune.findViewById(R.id.receiveCall).performClick();
        // Two connectcall requests, one per side, show both screens have joined the session.
        Device.waitFor(() -> count("/call/connectcall") == 2, 10000);
        assertFalse(((Publisher) get(customer, "mPublisher")).getPublishVideo());
        assertFalse(((Publisher) get(fortune, "mPublisher")).getPublishVideo());

        // a signal from the server itself has no sender connection
        fortune.onSignalReceived((Session) get(fortune, "mSession"), "notice", "", null);
        fortune.findViewById(R.id.enCall).performClick();
        // Idling runs the callbacks the fortune teller's hangup posted on the customer's side.
        shadowOf(Looper.getMainLooper()).idle();
        // The customer's subscriber is cleared after the remote stream drops, while its screen is
        // still open.
        assertNull(get(customer, "mSubscriber"));
        customer.findViewById(R.id.voiceCallSwapButton).performClick();
        Device.waitFor(customer::isFinishing, 10000);
        // the fortune teller's hangup follows its end-call interim only, not also its session's end
        Device.run(1000);
        // Two hangups means one from each side. The extra second of device time gives a possible
        // duplicate from the session ending a chance to show up.
        assertEquals(2, count("/call/hangupcall"));
    }

    @Test
    public void aCallEndedRightAfterAcceptingFreesTheFortuneTellersDeviceAndEndsTheCustomersCall() throws Exception {
        String token = goOnline("2001");
        prepare("1001").findViewById(R.id.videoCallButton).performClick();
        CustomerCallActivity customer = open(next(CustomerCallActivity.class));
        Device.waitFor(() -> !state.pushDataFor(token).isEmpty(), 10000);
        Device.deliverPushes(token);
        FortuneCallActivity fortune = open(next(FortuneCallActivity.class));
        // The lock is taken before accepting, since getLatestWakeLock would later return a newer
        // lock, if one is created, instead of the ringing one.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        fortune.findViewById(R.id.receiveCall).performClick();
        fortune.findViewById(R.id.enCall).performClick();
        assertEquals("f", next(CallSummaryActivity.class).getStringExtra("from"));
        assertFalse(lock.isHeld());
        Device.waitFor(customer::isFinishing, 10000);
    }

    @Test
    public void aCallScreenTheSystemDestroysEndsItsCall() throws Exception {
        goOnline("2001");
        prepare("1001").findViewById(R.id.videoCallButton).performClick();
        CustomerCallActivity customer = open(next(CustomerCallActivity.class));
        // A non-empty customer name shows the call screen has finished loading before it is
        // destroyed.
        Device.waitFor(() -> !text(customer.findViewById(R.id.customerName)).isEmpty(), 10000);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // Destroying without finish() is how the system kills a screen. Removing the controller
        // keeps close() from destroying it again.
        screens.remove(screens.size() - 1).pause().stop().destroy();
        assertFalse(lock.isHeld());
        // END is the state a MediaPlayer reaches once released, so the ring player was freed.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) get(customer, "mp")).getState());
        Device.waitFor(() -> sent("/call/hangupcall"), 10000);
    }

    /**
     * Member 1003 has no credit, so 0 minutes are shown. The history, review and schedule buttons
     * each open their screen. The call button offers a package, whose OK opens MainActivity on the
     * shopping tab, finishes the prepare screen and never sends makecall.
     */
    @Test
    public void aConfirmWithoutCreditOffersTheShoppingTab() {
        CallPrepareActivity prepare = prepare("1003");
        assertEquals("ค่าบริการ 10 เครดิต/นาที คุยได้ 0 นาที", text(prepare.findViewById(R.id.currentCredit)));
        prepare.findViewById(R.id.fortuneHistory).performClick();
        assertEquals("2001", next(FortuneDetailActivity.class).getStringExtra("fortuneid"));
        prepare.findViewById(R.id.fortuneReview).performClick();
        next(FortuneReviewActivity.class);
        prepare.findViewById(R.id.fortuneSchedule).performClick();
        next(FortuneScheduleActivity.class);

        prepare.findViewById(R.id.videoCallButton).performClick();
        dialog("Please buy a package").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainActivity shop = open(next(MainActivity.class));
        assertEquals(R.id.tab_customer_shopping,
                ((BottomBar) shop.findViewById(R.id.main_customer_bottom_tab)).getCurrentTabId());
        assertTrue(prepare.isFinishing());
        assertFalse(sent("/call/makecall"));
    }

    /**
     * Member 1002's credit is low. Choosing the negative button of the warning goes on to the call
     * screen with fortune 2001 in its "fortune" extra.
     */
    @Test
    public void aLowCreditConfirmWarnsAndLetsTheCallGoOn() {
        CallPrepareActivity prepare = prepare("1002");
        prepare.findViewById(R.id.audioCallButton).performClick();
        dialog("lasts only").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("2001", ((FortuneList.FortuneDto) next(CustomerCallActivity.class)
                .getSerializableExtra("fortune")).fortuneId);
    }

    @Test
    public void aGuestsCallButtonShowsTheLoginPrompt() {
        // "-1" is stored with a null memberType, which the app treats as a guest.
        CallPrepareActivity prepare = prepare("-1");
        prepare.findViewById(R.id.audioCallButton).performClick();
        dialog(prepare.getString(R.string.call_login_require_title))
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(LoginActivity.class);
        // A guest never reaches the call confirmation request.
        assertFalse(sent("/call/confirmcall"));
    }

    @Test
    public void aPushWithoutATitleIsShownAsANotification() {
        // A push with only type and detail has no title, so the app shows it as a notification
        // whose text is the detail.
        state.push("device-without-title", Map.of("type", "call", "detail", "Missed call"));
        assertEquals(1, Device.deliverPushes("device-without-title"));
        NotificationManager manager = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Missed call", String.valueOf(
                shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void theCallPrepareDialogOutlivesRecreationAndAConfirmWithoutCredit() {
        // no stored login; the dialog, which no screen shows today, over a plain activity
        Fortune fortune = new Fortune("2001", "หมอพลอย", "a", null, null, "N", 0);
        CallPrepareFragment shown = new CallPrepareFragment();
        Bundle args = new Bundle();
        args.putSerializable("fortune", fortune);
        shown.setArguments(args);
        shown.setForTune(fortune);
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        screens.add(host);
        shown.show(host.get().getSupportFragmentManager(), "prepare");
        // A step lets the dialog transaction and its first requests run before recreation.
        Device.step();

        // Recreation builds a new fragment instance from its arguments. The name must therefore
        // come from the "fortune" argument, since setForTune set it only on the old instance.
        host.recreate();
        CallPrepareFragment again = (CallPrepareFragment) host.get().getSupportFragmentManager().findFragmentByTag("prepare");
        assertEquals("หมอพลอย", text(again.getView().findViewById(R.id.fortuneName)));
        Device.waitFor(() -> again.getView().findViewById(R.id.fortuneStatus).getVisibility() == View.VISIBLE, 10000);
        again.getView().findViewById(R.id.audioCallButton).performClick();
        Device.step();
        // With no stored login, the tap shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The confirmation is requested directly for member 1003 and 2001's session. The "Please
        // buy a package" answer must reach the recreated fragment, and its OK opens MainActivity
        // with buyPackage set.
        new CallServiceClient().requestCallConfirm(again, "1003", state.fortunes.get("2001").sessionId);
        dialog("Please buy a package").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(next(MainActivity.class).getBooleanExtra("buyPackage", false));
    }

    /** The fortune teller's app goes online from this device, so the backend pushes to its InstanceID token. */
    private String goOnline(String fortuneId) throws IOException {
        Context app = Device.app();
        // This is the same token the backend later pushes to, taken with the app's GCM sender id.
        String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId), "GCM", null);
        Recorder<CallbackFortune> online = new Recorder<>(CallbackFortune.class);
        new FortuneServiceClient().requestToggleStatus(online.callback, fortuneId, "A", token);
        // The Recorder's proxy stores the callback's first argument. await waits for
        // toggleStatusCallBack, and status "a" confirms the fortune teller is online.
        assertEquals("a", online.<HoroSession>await("toggleStatusCallBack").sessionStatus);
        return token;
    }

    /** The customer (LoginPref) taps fortune teller 2001 on the live tab and sees its call screen. */
    private CallPrepareActivity prepare(String memberId) {
        // commit() writes synchronously, so MainActivity reads this login when it is created. The
        // guest id "-1" gets a null memberType.
        Device.app().getSharedPreferences("LoginPref", 0).edit().putString("memberId", memberId)
                .putString("memberType", "-1".equals(memberId) ? null : "MEMBER").commit();
        MainActivity hub = open(new Intent(Device.app(), MainActivity.class));
        RecyclerView list = hub.findViewById(R.id.recycler_view);
        // The live tab's list fills in from the backend, so the test waits for a first card before
        // tapping its thumbnail.
        Device.waitFor(() -> list.getChildCount() > 0, 10000);
        list.getChildAt(0).findViewById(R.id.dailyThumbnail).performClick();
        CallPrepareActivity prepare = open(next(CallPrepareActivity.class));
        ImageView status = prepare.findViewById(R.id.fortuneStatus);
        Device.waitFor(() -> status.getVisibility() == View.VISIBLE, 10000);
        // The status icon becomes visible once the status loads; online_icn shows fortune teller
        // 2001 as online.
        assertEquals(R.drawable.online_icn, shadowOf(status.getDrawable()).getCreatedFromResId());
        return prepare;
    }

    /** Launches the screen as Android would, keeping it to be closed after the test. */
    @SuppressWarnings("unchecked")
    private <T extends android.app.Activity> T open(Intent intent) {
        try {
            // Building with the intent passes its extras to the screen, and setup() takes it
            // through create, start and resume. The class comes from the intent's component, which
            // next() already checked.
            ActivityController<T> screen = Robolectric.buildActivity(
                    (Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            screens.add(screen);
            // A step runs the work the screen posted while starting, so the caller sees it loaded.
            Device.step();
            return screen.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the next activity the app starts and checks it is this screen. */
    private static Intent next(Class<?> screen) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so successive next() calls take
        // started activities one by one in start order. The one-element array lets the lambda hand
        // its result out.
        Device.waitFor(() -> (next[0] = shadowOf(Device.app()).getNextStartedActivity()) != null, 10000);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Waits for a dialog whose message holds this text. */
    private static AlertDialog dialog(String text) {
        Device.waitFor(() -> {
            // Only the latest dialog is checked, so an older dialog still showing cannot satisfy
            // the wait.
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(text);
        }, 10000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Sets a screen's private counter: the state it would reach after many real seconds. */
    private static void set(Object screen, String name, Object value) throws ReflectiveOperationException {
        // getDeclaredField searches only the screen's own class, not its superclasses, so the
        // field must be declared on that activity class.
        Field field = screen.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(screen, value);
    }

    private static Object get(Object screen, String name) throws ReflectiveOperationException {
        Field field = screen.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(screen);
    }

    private CallSession call() {
        synchronized (state) {
            // Each test that calls this has started just one call, so the first session is that
            // call.
            return state.sessions.values().iterator().next();
        }
    }

    private CallRecord record(String sessionId) {
        synchronized (state) {
            // get() throws NoSuchElementException when no record exists for the session, failing
            // the test at this point.
            return state.callRecords.stream().filter(r -> sessionId.equals(r.sessionId)).findFirst().get();
        }
    }

    private boolean sent(String path) {
        synchronized (state) {
            // The request log holds each request the app sent, matched here by exact path.
            return state.requests.stream().anyMatch(r -> path.equals(r.path));
        }
    }

    private long count(String path) {
        synchronized (state) {
            return state.requests.stream().filter(r -> path.equals(r.path)).count();
        }
    }

    private static String text(View view) {
        // The cast fails with ClassCastException when the view is not a TextView.
        return ((TextView) view).getText().toString();
    }
}
