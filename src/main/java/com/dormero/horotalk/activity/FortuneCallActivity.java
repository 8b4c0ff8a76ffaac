/*
 * Runs the receiving side of an incoming audio or video call. The screen rings for up to a minute
 * and lets the user accept or reject. After accepting, it joins an OpenTok session, publishes
 * local media and subscribes to the first remote stream. Each step of the call (session poll,
 * accept, reject, connect, interim and hangup) goes out as an AbstractRequest through
 * HoroTalkWsService, and every reply comes back to onReceiveResult, which decides whether the call
 * continues or ends. Background threads only post work to the UI thread, where callTime and
 * ringingTime are advanced. The flags callFinish, lastInterim and ringing make teardown and the
 * final billing request happen once. A hangup reply opens CallSummaryActivity with the rounded
 * minutes used and closes this screen.
 */
package com.dormero.horotalk.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;
import com.dormero.horotalk.R;
import com.dormero.horotalk.common.queue.request.AbstractRequest;
import com.dormero.horotalk.common.queue.response.AbstractResponse;
import com.dormero.horotalk.common.queue.response.AcceptCallResponse;
import com.dormero.horotalk.common.queue.response.AckRingResponse;
import com.dormero.horotalk.common.queue.response.ConnectCallResponse;
import com.dormero.horotalk.common.queue.response.HangupCallResponse;
import com.dormero.horotalk.common.queue.response.InterimResponse;
import com.dormero.horotalk.common.queue.response.RejectCallResponse;
import com.dormero.horotalk.common.queue.response.SessionViewResponse;
import com.dormero.horotalk.service.HoroTalkWsResultReceiver;
import com.dormero.horotalk.service.HoroTalkWsService;

import java.util.HashMap;
import java.util.UUID;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The activity itself receives every callback involved in the call: web service coordinator
 * results, session, publisher and subscriber events, remote video changes, signals, and replies
 * from the request service.
 */
public class FortuneCallActivity extends AppCompatActivity implements WebServiceCoordinator.Listener,
        Session.SessionListener, PublisherKit.PublisherListener, SubscriberKit.SubscriberListener,
        SubscriberKit.VideoListener, Session.SignalListener, HoroTalkWsResultReceiver.Receiver {

    private static final String LOG_TAG = "FortuneCallActivity";
    public static final String PREFS_NAME = "LoginPref";

    /**
     * Counts instances that are between onStart and onStop. isActive reads it, and the lifecycle
     * callbacks on the main thread change it.
     */
    static int activeInstances = 0;

    private WebServiceCoordinator mWebServiceCoordinator;
    private Session mSession;
    private Publisher mPublisher;
    private Subscriber mSubscriber;
    private HoroTalkWsResultReceiver mReceiver;
    /**
     * When set, this thread re-acquires wakeLock every second until it is interrupted. finishCall
     * interrupts it on every call, even after teardown has already run.
     */
    private WakeLockTick wakeLockTick;
    /**
     * Acquired without a timeout in onCreate, so it stays held until finishCall or the hangup
     * reply releases it.
     */
    private PowerManager.WakeLock wakeLock;

    private LinearLayout controllBar;
    private LinearLayout enCallLayout;
    private TextView callStatusText;
    private TextView timeCounter;
    private ImageButton cameraToggle;

    private FrameLayout mPublisherViewContainer;
    private FrameLayout mSubscriberViewContainer;

    private LinearLayout buttonBar;
    /**
     * Becomes true once the interim request that precedes the final hangup has been sent. While it
     * is true, the end-call button does nothing, finishCall sends no request of its own, and a
     * successful interim reply triggers the hangup.
     */
    private boolean lastInterim = false;
    /**
     * True only while the ringtone should be playing. Each place that stops the player checks it
     * first, so a player that has already been released is not touched again.
     */
    private boolean ringing = false;
    /**
     * Once true, finishCall skips all of its teardown. It is also set just before a hangup is sent
     * from an interim reply, so a later disconnect cannot send a second hangup.
     */
    private boolean callFinish = false;
    private boolean showVideo = true;
    private boolean audioMode = false;
    private boolean publishAudio = true;
    private boolean publishVideo = true;
    private boolean checkSession = true;
    private int sessionCheckIntervalCount = 0;
    private MediaPlayer mp;
    private LinearLayout receiveCallLayout;

    private AlertDialog callRequest;
    private ImageButton receiveCall;
    private ImageButton enCall;
    private TextView customerName;
    private String customerImage;

    private ImageView publisherImg;

    private CallInterim callInterim;
    private SessionCheck sessionCheck;
    private CallRingingCounter callRingingCounter;
    private CallTimeCounter callTimeCounter;

    /**
     * The call parameters below are filled in onCreate, either from the push payload map or from
     * the intent extras, and are then reused in every request.
     */
    private String apiKey = "";
    private String sessionid = "";
    private String fortunetoken = "";
    private String calltype = "";
    private String title = "";
    private String body = "";
    private String fortuneid = "";
    private String memberid = "";
    private String customername = "";

    /**
     * A random UUID made once per activity instance. It is attached to every request so the
     * service can tie each reply to this screen.
     */
    private String viewId;
    private String refreshedToken;
    private String token;
    /**
     * Elapsed talk time in milliseconds, advanced by 1000 per CallTimeCounter tick. Billing
     * converts it to whole minutes and rounds up only when more than 30 seconds of the last minute
     * have passed. For example, 95000 ms is 1 min 35 s, which bills as 2, while 90000 ms is 1 min
     * 30 s, which bills as 1.
     */
    private long callTime = 0;
    /**
     * Milliseconds spent ringing, advanced by CallRingingCounter. At 60000 the call is ended as
     * unanswered.
     */
    private long ringingTime = 0;

    /**
     * Passed to makeErrorDialog when the session poll reports that the call is over.
     */
    private int FINISH_WITH_ENDCALL = -10001;

    //Broadcast message receiver
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Handles the "misscall" broadcast registered in onResume. The call ends only when the
        // callRequest dialog is on screen; any other broadcast is just logged.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra("message");
            Log.d("receiver", "Got message: " + message);

            if (callRequest != null && callRequest.isShowing()) {

                callRequest.dismiss();

                //finish
                finishCall();

            }
        }
    };

    /**
     * Runs on the Handler built in onCreate on the main thread, so UI changes and the shared flags
     * are touched from one thread. The reply is dispatched on its runtime type, and each branch
     * decides whether the call goes on, ends through finishCall, or moves to the summary screen.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {

        Log.v(LOG_TAG, "++++++++++++++++++++++++++++++ onReceiveResult ");

        // Any result code other than STATUS_FINISHED counts as a failed request. Its description
        // is shown in a dialog whose OK button ends the call.
        if (resultCode == HoroTalkWsService.STATUS_FINISHED) {

            AbstractResponse abstractResponse = (AbstractResponse) resultData.getSerializable("responseObject");
            Log.v(LOG_TAG, "++++++++++++++++++++++++++++++ cast to response ");

            Log.v(LOG_TAG, "++++++++++++++++++++++++++++++ abstractResponse is not null ");
            if (abstractResponse != null) {
                if (abstractResponse instanceof SessionViewResponse) {

                    SessionViewResponse sessionViewResponse = (SessionViewResponse) abstractResponse;

                    // These two status codes end the ringing phase: polling stops, the dialog
                    // closes, the ringtone player is released, and a notice dialog appears whose
                    // OK button runs finishCall. Any other status code lets polling continue.
                    if (sessionViewResponse.statusCode == -2003 ||
                            sessionViewResponse.statusCode == -2005) {

                        checkSession = false;

                        if (sessionCheck != null) {
                            sessionCheck.interrupt();
                        }

                        if (callRequest != null) {
                            callRequest.dismiss();
                        }

                        // The accept and reject handlers may already have released this player, so
                        // pause can throw here. The error is only logged.
                        try{

                            if (mp != null) {
                                mp.pause();
                                mp.release();
                            }

                        } catch (Exception e) {

                            Log.e(LOG_TAG, e != null && e.getMessage() != null ? e.getMessage() : "Unknow error");
                        }

                        // Cleared so that finishCall, run from the notice dialog, does not touch
                        // the released player again.
                        ringing = false;

                        makeErrorDialog(FINISH_WITH_ENDCALL, sessionViewResponse.description);
                    }

                } else if (abstractResponse instanceof ConnectCallResponse) {

                    ConnectCallResponse connectCallResponse = (ConnectCallResponse) abstractResponse;

                    Log.v(LOG_TAG, "connectCallResponse = " + connectCallResponse.statusCode);

                    // A non-zero connect status ends the call. Status 0 is only logged, and the
                    // call carries on.
                    if (connectCallResponse.statusCode == 0) {
                        Log.v(LOG_TAG, "connectCallResponse = " + connectCallResponse.statusCode + ", desc = " + connectCallResponse.description);
                    } else {
                        finishCall();
                    }

                } else if (abstractResponse instanceof InterimResponse) {

                    InterimResponse interimResponse = (InterimResponse) abstractResponse;

                    if (interimResponse == null) {

                        finishCall();

                    } else {

                        Log.v(LOG_TAG, "interimResponse = " + interimResponse.statusCode);
                        Log.v(LOG_TAG, "lastInterim = " + lastInterim);

                        // With status 0, an interim reply only leads to a hangup when lastInterim
                        // marks it as the last one. The routine 60-second interims stop here. Any
                        // non-zero status hangs up at once, whatever lastInterim is.
                        if (interimResponse.statusCode == 0) {

                            Log.v(LOG_TAG, "interimResponse = " + interimResponse.statusCode + ", desc = " + interimResponse.description);

                            if(lastInterim){

                                // Same rounding as finishCall. For example, 150000 ms is 2 min 30
                                // s; since 30 is not more than 30, the minute stays at 2.
                                int seconds = (int) (callTime / 1000);
                                int min = seconds / 60;
                                int sec = seconds % 60;

                                if (sec > 30) {
                                    min = min + 1;
                                }

                                // Set before the hangup goes out, so a later finishCall, for
                                // example from onDisconnected, does no teardown and sends nothing
                                // more.
                                callFinish = true;

                                requestHangupCall(viewId, sessionid, fortuneid, "F", "" + min);
                            }

                        } else {

                            // A failed interim bills the minutes used so far. For example, 61000
                            // ms is 1 min 1 s, which bills as "1".
                            int seconds = (int) (callTime / 1000);
                            int min = seconds / 60;
                            int sec = seconds % 60;

                            if (sec > 30) {
                                min = min + 1;
                            }

                            callFinish = true;

                            requestHangupCall(viewId, sessionid, fortuneid, "F", "" + min);
                        }
                    }

                } else if (abstractResponse instanceof HangupCallResponse) {

                    HangupCallResponse hangupCallResponse = (HangupCallResponse) abstractResponse;

                    Log.v(LOG_TAG, "hangupCallResponse = " + hangupCallResponse.statusCode);

                    // The summary screen is opened for every hangup reply, with the session and
                    // the caller id always attached.
                    Intent intent = new Intent(getApplicationContext(), CallSummaryActivity.class);
                    intent.putExtra("sessionid", sessionid);
                    intent.putExtra("fortuneid", fortuneid);

                    if (hangupCallResponse != null) {

                        Log.v(LOG_TAG, "hangupCallCallBack = " + hangupCallResponse.statusCode);

                        // The minutes shown on the summary are computed again from callTime here,
                        // by the same rule that was sent in the hangup.
                        int seconds = (int) (callTime / 1000);
                        int min = seconds / 60;
                        int sec = seconds % 60;

                        if (sec > 30) {
                            min = min + 1;
                        }

                        intent.putExtra("from", "f");
                        intent.putExtra("callErrorDetail", hangupCallResponse.description);
                        intent.putExtra("minuteUsed", "" + min);
                        intent.putExtra("balance", hangupCallResponse.balance);
                        intent.putExtra("noUsage", false);

                    } else {

                        intent.putExtra("from", "f");
                        intent.putExtra("callErrorDetail", "ERROR");
                        intent.putExtra("minuteUsed", "0");
                        intent.putExtra("noUsage", true);
                    }

                    // The end-call button and a failed interim send the hangup without finishCall,
                    // so the wake lock, the session and the call time counter are ended here.
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }

                    if (mSession != null) {
                        mSession.disconnect();
                    }

                    if (callTimeCounter != null) {
                        callTimeCounter.interrupt();
                    }

                    // Starting the summary and finishing here is the only place in this class that
                    // closes the screen after a normal hangup.
                    startActivity(intent);
                    finish();

                } else if (abstractResponse instanceof RejectCallResponse) {

                    RejectCallResponse rejectCallResponse = (RejectCallResponse) abstractResponse;

                    if (rejectCallResponse != null) {
                        Log.v(LOG_TAG, "rejectCallResponse = " + rejectCallResponse.statusCode);
                    }

                    // A reject reply ends the call whatever its status, because the user already
                    // chose to reject.
                    finishCall();

                } else if (abstractResponse instanceof AcceptCallResponse) {

                    AcceptCallResponse acceptCallResponse = (AcceptCallResponse) abstractResponse;

                    if (acceptCallResponse != null) {
                        // Only a failed accept is handled here. On success, the call waits until
                        // the subscriber connects before reporting the connect.
                        if (acceptCallResponse.statusCode != 0) {
                            Log.v(LOG_TAG, "acceptCallResponse = " + acceptCallResponse.statusCode);
                            //Clear failure session
                            finishCall();
                        }
                    }

                } else if (abstractResponse instanceof AckRingResponse) {

                    AckRingResponse ackRingResponse = (AckRingResponse) abstractResponse;

                    if (ackRingResponse != null) {
                        if (ackRingResponse.statusCode != 0) {
                            Log.v(LOG_TAG, "ackRingResponse = " + ackRingResponse.statusCode);
                            finishCall();
                        }
                    }
                }
            }
        } else {
            Log.v(LOG_TAG, "++++++++++++++++++++++++++++++ abstractResponse is null ");

            // The service puts a readable failure text under "description" when it reports
            // anything other than finished.
            String description = resultData.getString("description");
            alertView(description);
        }
    }

    /**
     * Builds a dialog that stays cancelable, so back dismisses it without ending the call. Only
     * its Ok button runs finishCall.
     */
    private void alertView(String msg) {

        new AlertDialog.Builder(this)
                .setTitle("Call failed")
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(msg)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finishCall();
                    }
                }).show();
    }

    /**
     * The result receiver is built before anything else, using a Handler tied to the main looper.
     * This happens before any request can be sent, so every reply reaches onReceiveResult on the
     * UI thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        this.mReceiver = new HoroTalkWsResultReceiver(new Handler());
        this.mReceiver.setReceiver(this);

        super.onCreate(savedInstanceState);

        //Add view id
        viewId = UUID.randomUUID().toString();

        setContentView(R.layout.activity_fortune_call);

        mWebServiceCoordinator = new WebServiceCoordinator(this, this);

        controllBar = (LinearLayout) findViewById(R.id.controllBar);

        enCallLayout = (LinearLayout) findViewById(R.id.enCallLayout);
        receiveCallLayout = (LinearLayout) findViewById(R.id.receiveCallLayout);

        callStatusText = (TextView) findViewById(R.id.callStatusText);
        timeCounter = (TextView) findViewById(R.id.timeCounter);
        customerName = (TextView) findViewById(R.id.customerName);

        mPublisherViewContainer = (FrameLayout) findViewById(R.id.publisher_container);
        mSubscriberViewContainer = (FrameLayout) findViewById(R.id.subscriber_container);

        buttonBar = (LinearLayout) findViewById(R.id.button_bar);
        cameraToggle = (ImageButton) findViewById(R.id.cameraToggle);
        enCall = (ImageButton) findViewById(R.id.enCall);
        receiveCall = (ImageButton) findViewById(R.id.receiveCall);

        // The camera toggle starts hidden and stays hidden in the shown flow; every later step
        // sets it to GONE again.
        cameraToggle.setVisibility(View.GONE);

        String ringing = "";

        // A push payload arrives as a serialized HashMap under "pushData" and is read first.
        // Without it, the same keys come from the intent extras. The key "customerid" fills
        // memberid.
        HashMap serializableData = (HashMap) getIntent().getSerializableExtra("pushData");

        if (serializableData != null) {

            this.apiKey = (String) serializableData.get("apikey");
            this.sessionid = (String) serializableData.get("sessionid");
            this.fortunetoken = (String) serializableData.get("fortunetoken");
            this.calltype = (String) serializableData.get("calltype");
            this.title = (String) serializableData.get("title");
            this.body = (String) serializableData.get("body");
            this.fortuneid = (String) serializableData.get("fortuneid");
            this.memberid = (String) serializableData.get("customerid");
            this.customername = (String) serializableData.get("customername");
            this.customerImage = (String) serializableData.get("customerImage");

            if (serializableData.get("ringing") != null) {
                ringing = (String) serializableData.get("ringing");
            }

        } else {

            Bundle extra = getIntent().getExtras();

            this.apiKey = extra.getString("apikey");
            this.sessionid = extra.getString("sessionid");
            this.fortunetoken = extra.getString("fortunetoken");
            this.calltype = extra.getString("calltype");
            this.title = extra.getString("title");
            this.body = extra.getString("body");
            this.fortuneid = extra.getString("fortuneid");
            this.memberid = extra.getString("customerid");
            this.customername = extra.getString("customername");
            this.customerImage = extra.getString("customerImage");

            if (extra.get("ringing") != null) {

                ringing = (String) extra.get("ringing");

            }
        }

        // Only calltype "audio", in any letter case, switches to audio mode with video publishing
        // off. Every other value, including null, keeps video on.
        if("audio".equalsIgnoreCase(this.calltype)){
            publishVideo = false;
            audioMode = true;
        }

        // The ringing screen, the session polling, the ringtone and the button listeners are set
        // up only when "ringing" is exactly "1". Otherwise the screen shows no call controls.
        if (ringing != null && "1".equalsIgnoreCase(ringing)) {

            customerName.setText(this.customername);

            Log.v(LOG_TAG, "activity payload parameter fortuneid=" + this.fortuneid + ", sessionId=" + this.sessionid);

            //Call confirm
            //init internal variable
            callFinish = false;

            //Draw call confirmation
            drawCallConfirm();
        }

        controllBar.bringToFront();

        // These window flags let the call screen appear over the lock screen, turn the display on
        // and keep it on while the activity is visible.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Keep the device awake during the call
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        // ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is taken. ON_AFTER_RELEASE keeps
        // the screen lit for a short time after it is released.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE,
                "FortuneCallActivityWakeLock");
        wakeLock.acquire();
    }

    /**
     * Dims the button to half opacity on press and restores full opacity on release. It returns
     * false so the touch still reaches the button's click listener.
     */
    private void bindImageButtonAlpha(final ImageButton imageButton) {

        if (imageButton != null) {

            imageButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        Log.d("Pressed", "Button pressed");
                        imageButton.setAlpha(new Float("0.5").floatValue());

                    } else if (event.getAction() == MotionEvent.ACTION_UP) {

                        Log.d("Released", "Button released");
                        imageButton.setAlpha(new Float("1.0").floatValue());
                    }
                    return false;
                }
            });
        }
    }

    /**
     * The "misscall" receiver is registered only while the activity is in the foreground. onPause
     * removes it, so a broadcast that arrives while the screen is paused is not seen.
     */
    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("misscall"));
    }


    @Override
    protected void onPause() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        super.onPause();
    }

    /**
     * The session is connected with fortunetoken. onConnected(Session) runs once the connection is
     * made and publishes the local media.
     */
    private void initializeSession() {

        mSession = new Session(this, apiKey, sessionid);
        mSession.setSessionListener(this);
        mSession.connect(fortunetoken);
    }

    /**
     * Creates the first local publisher and puts its preview into the publisher container. The
     * video is scaled to fill the container.
     */
    private void initializePublisher() {

        mPublisher = new Publisher(this);
        mPublisher.setPublisherListener(this);
        mPublisher.getRenderer().setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
        mPublisherViewContainer.addView(mPublisher.getView());
    }

    private void logOpenTokError(OpentokError opentokError) {

        Log.e(LOG_TAG, "Error Domain: " + opentokError.getErrorDomain().name());
        Log.e(LOG_TAG, "Error Code: " + opentokError.getErrorCode().name());
    }

    /**
     * Called by WebServiceCoordinator after the accept handler asks it for connection data. The
     * callback's own arguments are ignored; the fields read in onCreate are used. The session is
     * created before the publisher, and onConnected publishes only if mPublisher is already set by
     * then.
     */
    @Override
    public void onSessionConnectionDataReady(String apiKey, String sessionId, String token) {

        initializeSession();
        initializePublisher();
    }

    @Override
    public void onWebServiceCoordinatorError(Exception error) {

        Log.e(LOG_TAG, "Web Service error: " + error.getMessage());
    }

    /**
     * Publishes the first publisher once the session is up. In audio mode, video publishing is
     * turned off right after.
     */
    @Override
    public void onConnected(Session session) {

        Log.i(LOG_TAG, "Session Connected");

        if (mPublisher != null) {

            mSession.publish(mPublisher);

            if (audioMode) {
                mPublisher.setPublishVideo(false);
            }
        }
    }

    /**
     * Losing the session stops the interim timer and the polling, then runs finishCall. finishCall
     * sends the final interim or hangup unless the call has already finished.
     */
    @Override
    public void onDisconnected(Session session) {

        if (callInterim != null && !callInterim.isCancelled()) {
            callInterim.cancel(true);
        }

        Log.i(LOG_TAG, "Session Disconnected");

        checkSession = false;

        if (sessionCheck != null && !sessionCheck.isInterrupted()) {
            sessionCheck.interrupt();
        }

        finishCall();

    }

    /**
     * Only the first remote stream is subscribed; later streams are ignored while mSubscriber is
     * set. The status text and the caller image are hidden and the video containers are shown,
     * with the local preview kept on top.
     */
    @Override
    public void onStreamReceived(Session session, Stream stream) {

        Log.i(LOG_TAG, "Stream Received");

        if (mSubscriber == null) {

            mSubscriber = new Subscriber(this, stream);
            mSubscriber.setSubscriberListener(this);
            mSubscriber.setVideoListener(this);
            mSubscriber.getRenderer().setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
            mSession.subscribe(mSubscriber);

            callStatusText.setVisibility(View.GONE);

            if (audioMode) {
                mSubscriber.setSubscribeToVideo(false);
            }

            // publisherImg is only looked up in drawCallConfirm, so this relies on the ringing
            // screen having been drawn.
            publisherImg.setVisibility(View.GONE);

            if(audioMode){
                mPublisherViewContainer.setVisibility(View.GONE);
            }else{
                mPublisherViewContainer.setVisibility(View.VISIBLE);
            }

            mSubscriberViewContainer.setVisibility(View.VISIBLE);

            cameraToggle.setVisibility(View.GONE);

            mPublisherViewContainer.bringToFront();
        }
    }

    /**
     * When the remote stream goes away, the subscriber is dropped and the session is disconnected.
     * That disconnect leads to onDisconnected(Session), which ends the call.
     */
    @Override
    public void onStreamDropped(Session session, Stream stream) {

        Log.i(LOG_TAG, "Stream Dropped");

        if (mSubscriber != null) {
            mSubscriber = null;
            mSubscriberViewContainer.removeAllViews();
        }

        mSession.disconnect();
    }

    /**
     * A session error only stops the per-minute interim task. The session stays up, and the call
     * is not ended here.
     */
    @Override
    public void onError(Session session, OpentokError opentokError) {

        logOpenTokError(opentokError);

        if (callInterim != null && !callInterim.isCancelled()) {
            callInterim.cancel(true);
        }
    }

    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {

        Log.i(LOG_TAG, "Publisher Stream Created");
    }

    /**
     * The local stream ending stops the interim task. Billing requests stop, but no hangup is sent
     * from here.
     */
    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {

        Log.i(LOG_TAG, "Publisher Stream Destroyed");

        if (callInterim != null && !callInterim.isCancelled()) {
            callInterim.cancel(true);
        }
    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {

        logOpenTokError(opentokError);

        if (callInterim != null && !callInterim.isCancelled()) {
            callInterim.cancel(true);
        }
    }

    /**
     * Remote media has started, so billing begins here. Session polling stops, the server is told
     * the call is connected, the talk-time counter and the 60-second interim task start, signals
     * are listened for, and a second publisher goes out.
     */
    @Override
    public void onConnected(SubscriberKit subscriberKit) {

        Log.i(LOG_TAG, "Subscriber Connected");

        mSubscriberViewContainer.addView(mSubscriber.getView());

        checkSession = false;

        if (sessionCheck != null && !sessionCheck.isInterrupted()) {
            sessionCheck.interrupt();
        }

        requestConnectCall(viewId, sessionid, fortuneid);

        //Start count call time
        String time = String.format("%02d:%02d:%02d", 0, 0, 0);
        timeCounter.setText(time);

        // CallTimeCounter runs until the call ends (finishCall or the hangup reply interrupts it).
        // Each tick adds 1000 ms to callTime, which drives the billing.
        callTimeCounter = new CallTimeCounter();
        callTimeCounter.start();

        // Each 60 seconds, this task sends an interim request while lastInterim is false. The
        // reply either does nothing or, on a failure, hangs up.
        callInterim = new CallInterim();
        callInterim.execute();

        mSession.setSignalListener(this);

        // A second publisher is built and published here, replacing the one from
        // initializePublisher, with video off in audio mode as the first one.
        mPublisher = new Publisher.Builder(this)
                .build();

        mPublisher.setPublisherListener(this);
        mPublisher.getRenderer().setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
        mPublisherViewContainer.addView(mPublisher.getView());

        // The OpenTok view can be a GLSurfaceView. Putting it on top keeps the local preview
        // visible over the subscriber's surface.
        if (mPublisher.getView() instanceof GLSurfaceView) {
            ((GLSurfaceView) mPublisher.getView()).setZOrderOnTop(true);
        }

        if (audioMode) {
            mPublisher.setPublishVideo(false);
        }

        mSession.publish(mPublisher);

    }

    @Override
    public void onDisconnected(SubscriberKit subscriberKit) {

        Log.i(LOG_TAG, "Subscriber Disconnected");

        if (callInterim != null && !callInterim.isCancelled()) {
            callInterim.cancel(true);
        }
    }

    /**
     * Any signal from another connection toggles video in both directions, whatever its type or
     * data. Signals this client sent itself have its own connection id and are ignored.
     */
    @Override
    public void onSignalReceived(Session session, String type, String data, Connection connection) {

        Log.v(LOG_TAG, "onSignalReceived, data = " + data);

        String myConnectionId = session.getConnection().getConnectionId();

        Log.v(LOG_TAG, "myConnectionId [" + myConnectionId + "], connection.getConnectionId()[" + (connection != null ? connection.getConnectionId() : null) + "], publishVideo[" + publishVideo + "]");

        // A signal the server sent carries no connection and is skipped.
        if (connection != null && !connection.getConnectionId().equals(myConnectionId)) {

            Log.v(LOG_TAG, "publishVideo[" + publishVideo + "]");

            // Each foreign signal flips the state. Starting from true, the first signal turns
            // video off both ways and shows the caller image; the second turns it back on.
            publishVideo = !publishVideo;

            if (!publishVideo) {

                publisherImg.setVisibility(View.VISIBLE);

                mSubscriber.setSubscribeToVideo(false);
                mPublisher.setPublishVideo(false);

                mPublisherViewContainer.setVisibility(View.GONE);

            } else {

                publisherImg.setVisibility(View.GONE);

                mSubscriber.setSubscribeToVideo(true);
                mPublisher.setPublishVideo(true);

                mPublisherViewContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onError(SubscriberKit subscriberKit, OpentokError opentokError) {

        logOpenTokError(opentokError);

        if (callInterim != null && !callInterim.isCancelled()) {
            callInterim.cancel(true);
        }
    }

    /**
     * Back stops the interim task, disconnects and runs finishCall, which sends the final billing
     * request. The default back handling then closes the screen before the reply arrives.
     */
    @Override
    public void onBackPressed() {

        if (callInterim != null && !callInterim.isCancelled()) {
            callInterim.cancel(true);
        }

        if(mSession != null) {
            mSession.disconnect();
        }

        finishCall();

        super.onBackPressed();
    }

    /**
     * Re-acquires the wake lock once a second. Being interrupted while asleep throws
     * InterruptedException, which is swallowed and ends the loop.
     */
    class WakeLockTick extends Thread{

        @Override
        public void run() {
            try {

                while (!isInterrupted()) {
                    wakeLock.acquire();
                    Thread.sleep(1000);
                }

            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * True while at least one instance is between onStart and onStop.
     */
    public static boolean isActive() {
        return activeInstances > 0;
    }

    @Override
    public void onStart() {
        super.onStart();
        ++activeInstances;
    }

    @Override
    public void onStop() {
        super.onStop();
        --activeInstances;
    }

    /**
     * Sets up the ringing phase. It loads the caller image, starts the 2-second session poll and
     * the 60-second ringing counter, loops the ringtone, and binds the accept and reject buttons.
     * Accepting gives enCall a new listener, so the same button rejects while ringing and ends the
     * call afterwards.
     */
    private void drawCallConfirm() {

        publisherImg = (ImageView) findViewById(R.id.publisherImg);

        // Glide loads the caller image asynchronously. Without an image URL, the view keeps
        // whatever the layout shows.
        if (customerImage != null) {
            Glide.with(getApplicationContext())
                    .load(customerImage)
                    .into(publisherImg);
        }

        sessionCheck = new SessionCheck();
        sessionCheck.start();

        callRingingCounter = new CallRingingCounter();
        callRingingCounter.start();

        //Play ringtone
        Uri alarmSound = Uri.parse("android.resource://" + this.getPackageName() + "/raw/ringing");
        // MediaPlayer.create returns a prepared player, so start can run at once; looping is
        // turned on right after.
        mp = MediaPlayer.create(this, alarmSound);
        mp.start();
        mp.setLooping(true);

        ringing = true;

        //Add receive call button listener
        receiveCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                receiveCallLayout.setVisibility(View.GONE);

                // Stopping the ringing counter first keeps it from ending the call after 60
                // seconds while the accept is still in progress.
                callRingingCounter.interrupt();

                //Stop ringing
                if (ringing && mp != null && mp.isPlaying()) {

                    //stop ringing
                    mp.pause();
                    mp.reset();
                    mp.release();
                }

                ringing = false;

                // Accept is reported before connection data is fetched. The session setup then
                // continues through onSessionConnectionDataReady.
                requestAcceptCall(viewId, sessionid, fortuneid);

                bindImageButtonAlpha(cameraToggle);
                bindImageButtonAlpha(enCall);

                cameraToggle.bringToFront();
                if (!audioMode) {

                    // Camera switching is wired only in video mode, since cycleCamera needs a
                    // publisher that sends video.
                    cameraToggle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mPublisher.cycleCamera();
                        }
                    });
                }

                cameraToggle.setVisibility(View.GONE);

                buttonBar.bringToFront();

                // This replaces the reject listener bound below on the same button, so after
                // accepting, enCall ends the call instead of rejecting it.
                enCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The guard makes repeated presses do nothing. Destroying the publisher
                        // stops outgoing media, and the reply to this final interim sends the
                        // hangup.
                        if(!lastInterim){

                            if (mPublisher != null) {
                                mPublisher.destroy();
                            }

                            lastInterim = true;
                            requestCallInterim(viewId, sessionid, fortuneid, memberid, "F");
                        }
                    }
                });

                mWebServiceCoordinator.fetchSessionConnectionData(apiKey, sessionid, fortunetoken);

            }
        });

        //Add reject call button listener
        enCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Rejecting stops the ringing counter, the ringtone and the session polling before
                // sending the reject. The reply then runs finishCall.
                callRingingCounter.interrupt();

                //Stop ringing
                if (ringing && mp != null && mp.isPlaying()) {

                    //stop ringing
                    mp.pause();
                    mp.reset();
                    mp.release();
                }

                ringing = false;

                //Send reject call
                sessionCheck.interrupt();
                requestRejectCall(viewId, sessionid, fortuneid);

            }
        });
    }

    /**
     * Nothing is shown when the activity is already finishing. The dialog cannot be cancelled, so
     * only its OK button closes it, and that runs finishCall.
     */
    private void makeErrorDialog(int statusCode, String statusDesc) {

        if (!isFinishing()) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            // set title
            alertDialogBuilder.setTitle(R.string.CALL_NOTICE_TITLE);

            // set dialog message
            alertDialogBuilder
                    .setMessage(statusDesc)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            finishCall();
                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        }
    }

    /**
     * Empty because the VideoListener interface requires it; nothing is done per frame.
     */
    @Override
    public void onVideoDataReceived(SubscriberKit subscriberKit) {
    }

    /**
     * When remote video is turned off, the caller image is shown in its place; onVideoEnabled
     * hides it again.
     */
    @Override
    public void onVideoDisabled(SubscriberKit subscriberKit, String s) {

        Log.e(LOG_TAG, "====================================================================== onVideoDisabled [" + s + "]");

        publisherImg.setVisibility(View.VISIBLE);
    }

    @Override
    public void onVideoEnabled(SubscriberKit subscriberKit, String s) {

        Log.e(LOG_TAG, "====================================================================== onVideoEnabled [" + s + "]");

        publisherImg.setVisibility(View.GONE);
    }

    @Override
    public void onVideoDisableWarning(SubscriberKit subscriberKit) {
    }

    @Override
    public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) {
    }

    /**
     * Wraps the base context with Calligraphy so the custom fonts apply to this activity's views.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Runs teardown only once, using callFinish. It stops every timer, disconnects, stops the
     * ringtone, closes the dialog and releases the wake lock, then picks the final billing
     * request. It does not close the screen itself; the hangup reply does that.
     */
    private void finishCall() {

        Log.v(LOG_TAG, "finish call callFinish = " + callFinish);

        if (wakeLockTick != null && !wakeLockTick.isInterrupted()) {
            wakeLockTick.interrupt();
        }

        // Later calls get only as far as interrupting wakeLockTick above; everything inside this
        // block is skipped.
        if (!callFinish) {

            callFinish = true;
            showVideo = true;
            checkSession = false;

            if (sessionCheck != null && !sessionCheck.isInterrupted()) {
                sessionCheck.interrupt();
            }

            if (callInterim != null && !callInterim.isCancelled()) {
                callInterim.cancel(true);
            }

            if (callRingingCounter != null && !callRingingCounter.isInterrupted()) {
                callRingingCounter.interrupt();
            }

            if (callTimeCounter != null) {
                callTimeCounter.interrupt();
            }

            // This disconnect can call onDisconnected(Session), which calls finishCall again.
            // callFinish is already true by then, so that nested call does nothing here.
            if (mSession != null) {
                mSession.disconnect();
            }

            if (ringing && mp != null && mp.isPlaying()) {

                //stop ringing
                mp.pause();
                mp.reset();
                mp.release();

            }

            if (callRequest != null) {
                callRequest.dismiss();
            }

            // Example: callTime 125000 ms is 125 s, which is 2 min 5 s, so 2 minutes are billed
            // and the hangup goes out directly. At 155000 ms (2 min 35 s), an interim goes out
            // first instead.
            int seconds = (int) (callTime / 1000);
            int min = seconds / 60;
            int sec = seconds % 60;

            if (sec > 30) {
                min = min + 1;
            }

            wakeLock.release();

            // When more than 30 seconds of the current minute have passed, an interim request goes
            // out first with lastInterim set, and the hangup follows only when that interim
            // response comes back. Otherwise the hangup is sent straight away with the rounded
            // minutes. When the end-call button's interim is already out (lastInterim), its
            // response sends the hangup and nothing is sent here.
            if (sec > 30 && !lastInterim) {

                lastInterim = true;
                requestCallInterim(viewId, sessionid, fortuneid, memberid, "F");

            }else if (!lastInterim) {

                requestHangupCall(viewId, sessionid, fortuneid, "F", "" + min);
            }
        }
    }

    /**
     * Builds an interim request with the caller, session and fortune ids and sends it through
     * HoroTalkWsService. Passing mReceiver means the InterimResponse comes back to
     * onReceiveResult. CallInterim calls this from a background thread, and finishCall and the
     * end-call button call it from the UI thread.
     */
    private void requestCallInterim(String viewId, String sessionId, String fortuneId, String memberId, String fromuser) {

        Log.v(LOG_TAG, "requestCallInterim = " + sessionId);

        AbstractRequest interimRequest = new AbstractRequest();

        interimRequest.setViewId(viewId);
        interimRequest.setRequestIp("https://api.callservice.example");
        interimRequest.setRequestPath("/call/interim");
        interimRequest.setExpetedResult(InterimResponse.class);

        interimRequest.addParam("fortuneid", fortuneId);
        interimRequest.addParam("customerid", memberId);
        interimRequest.addParam("sessionid", sessionId);
        interimRequest.addParam("fromuser", fromuser);

        // An explicit intent to the service carries the receiver and the serialized request
        // object. The same pattern is used by every request method below.
        Intent intent = new Intent(Intent.ACTION_SYNC, null, this, HoroTalkWsService.class);
        intent.putExtra("receiver", mReceiver);
        intent.putExtra("requestObject", interimRequest);
        startService(intent);
    }

    /**
     * Tells the server the user accepted. Only a non-zero status in the AcceptCallResponse causes
     * a reaction, which ends the call.
     */
    private void requestAcceptCall(String viewId, String sessionId, String fortuneId) {

        AbstractRequest acceptCallRequest = new AbstractRequest();

        acceptCallRequest.setViewId(viewId);
        acceptCallRequest.setRequestIp("https://api.callservice.example");
        acceptCallRequest.setRequestPath("/call/acceptcall");
        acceptCallRequest.setExpetedResult(AcceptCallResponse.class);

        acceptCallRequest.addParam("fortuneid", fortuneId);
        acceptCallRequest.addParam("sessionid", sessionId);

        Intent intent = new Intent(Intent.ACTION_SYNC, null, this, HoroTalkWsService.class);
        intent.putExtra("receiver", mReceiver);
        intent.putExtra("requestObject", acceptCallRequest);
        startService(intent);
    }

    /**
     * Sent once the subscriber connects, marking the start of billed time on the server side.
     */
    private void requestConnectCall(String viewId, String sessionId, String fortuneId) {

        AbstractRequest connectCallRequest = new AbstractRequest();

        connectCallRequest.setViewId(viewId);
        connectCallRequest.setRequestIp("https://api.callservice.example");
        connectCallRequest.setRequestPath("/call/connectcall");
        connectCallRequest.setExpetedResult(ConnectCallResponse.class);

        connectCallRequest.addParam("fortuneid", fortuneId);
        connectCallRequest.addParam("sessionid", sessionId);

        Intent intent = new Intent(Intent.ACTION_SYNC, null, this, HoroTalkWsService.class);
        intent.putExtra("receiver", mReceiver);
        intent.putExtra("requestObject", connectCallRequest);
        startService(intent);
    }

    /**
     * Sends the final hangup with the rounded minute count as a string. Its reply is the one that
     * moves the user to the summary screen.
     */
    public void requestHangupCall(String viewId, String sessionId, String fortuneid, String fromUser, String minute) {

        AbstractRequest hangupCallRequest = new AbstractRequest();

        hangupCallRequest.setViewId(viewId);
        hangupCallRequest.setRequestIp("https://api.callservice.example");
        hangupCallRequest.setRequestPath("/call/hangupcall");
        hangupCallRequest.setExpetedResult(HangupCallResponse.class);

        hangupCallRequest.addParam("fortuneid", fortuneid);
        hangupCallRequest.addParam("fromuser", fromUser);
        hangupCallRequest.addParam("sessionid", sessionId);
        hangupCallRequest.addParam("minute", minute);

        Intent intent = new Intent(Intent.ACTION_SYNC, null, this, HoroTalkWsService.class);
        intent.putExtra("receiver", mReceiver);
        intent.putExtra("requestObject", hangupCallRequest);
        startService(intent);
    }

    /**
     * Sends the rejection. Any RejectCallResponse then ends the call through finishCall.
     */
    private void requestRejectCall(String viewId, String sessionId, String fortuneid) {

        AbstractRequest rejectCallRequest = new AbstractRequest();

        rejectCallRequest.setViewId(viewId);
        rejectCallRequest.setRequestIp("https://api.callservice.example");
        rejectCallRequest.setRequestPath("/call/rejectcall");
        rejectCallRequest.setExpetedResult(RejectCallResponse.class);

        rejectCallRequest.addParam("fortuneid", fortuneid);
        rejectCallRequest.addParam("sessionid", sessionId);

        Intent intent = new Intent(Intent.ACTION_SYNC, null, this, HoroTalkWsService.class);
        intent.putExtra("receiver", mReceiver);
        intent.putExtra("requestObject", rejectCallRequest);
        startService(intent);
    }

    /**
     * Polls the session state during ringing. Only a SessionViewResponse with one of the two
     * ending status codes changes anything.
     */
    private void requestSessionView(String viewId, String sessionId, String fortuneid) {

        AbstractRequest sessionViewRequest = new AbstractRequest();

        sessionViewRequest.setViewId(viewId);
        sessionViewRequest.setRequestIp("https://api.callservice.example");
        sessionViewRequest.setRequestPath("/call/sessionview");
        sessionViewRequest.setExpetedResult(SessionViewResponse.class);

        sessionViewRequest.addParam("fortuneid", fortuneid);
        sessionViewRequest.addParam("sessionid", sessionId);

        Intent intent = new Intent(Intent.ACTION_SYNC, null, this, HoroTalkWsService.class);
        intent.putExtra("receiver", mReceiver);
        intent.putExtra("requestObject", sessionViewRequest);
        startService(intent);
    }

    /**
     * Counts ringing time in 1-second steps. The count itself happens on the UI thread, so the
     * 60000 check here sees values posted earlier. When it reaches 60000, finishCall is posted and
     * the thread interrupts itself, which ends the loop.
     */
    private class CallRingingCounter extends Thread {

        @Override
        public void run() {
            try {

                while (!isInterrupted()) {

                    // After 60 posted ticks, ringingTime is 60000 and the call is ended as
                    // unanswered.
                    if (ringingTime >= 60000) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finishCall();
                            }
                        });
                        interrupt();

                    } else {

                        Thread.sleep(1000);

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                ringingTime = ringingTime + 1000;

                                //Calculate the seconds
                                int seconds = (int) (ringingTime / 1000) % 60;

                                //Calculate the minutes
                                int minutes = (int) ((ringingTime / (1000 * 60)) % 60);

                                //Calculate the hours
                                int hours = (int) ((ringingTime / (1000 * 60 * 60)) % 24);

                                // Example: 65000 ms gives 00:01:05.
                                String time = String.format("%02d:%02d:%02d", hours, minutes, seconds);

                                // Ticks that were posted after the limit are not shown, so the
                                // display stops at 00:01:00.
                                if(ringingTime <= 60000) {
                                    timeCounter.setText(time);
                                }
                            }
                        });
                    }
                }

            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Adds one second of talk time per tick until it is interrupted by finishCall or the hangup
     * reply. Each tick is posted to the UI thread, so callTime changes only there.
     */
    private class CallTimeCounter extends Thread {

        @Override
        public void run() {

            try {

                while (!isInterrupted()) {

                    Thread.sleep(1000);

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            callTime = callTime + 1000;

                            //Calculate the seconds
                            int seconds = (int) (callTime / 1000) % 60;

                            //Calculate the minutes
                            int minutes = (int) ((callTime / (1000 * 60)) % 60);

                            //Calculate the hours
                            int hours = (int) ((callTime / (1000 * 60 * 60)) % 24);

                            // Example: 3725000 ms gives 01:02:05. Hours wrap back to 00 after 24.
                            String time = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                            timeCounter.setText(time);
                        }
                    });
                }

            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Sleeps 60 seconds between interim requests. cancel(true) interrupts the sleep, which throws
     * InterruptedException and ends the task, so no interim goes out after it is cancelled
     * mid-sleep.
     */
    class CallInterim extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            try {

                while (!isCancelled()) {

                    // The first interim goes out a full minute after the subscriber connects, not
                    // right away.
                    Thread.sleep(60000);

                    requestCallInterim(viewId, sessionid, fortuneid, memberid, "F");
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Polls the session view every 2 seconds from the start of ringing. It stops when it is
     * interrupted by reject, subscriber connect, session disconnect, finishCall, or one of the
     * ending status codes.
     */
    class SessionCheck extends Thread{

        @Override
        public void run() {

            try {

                while (!isInterrupted()) {

                    // Sleeping comes first, so the first poll goes out 2 seconds after ringing
                    // starts.
                    Thread.sleep(2000);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            requestSessionView(viewId, sessionid, fortuneid);
                        }
                    });
                }

            } catch (InterruptedException e) {
            }
        }
    }
}
