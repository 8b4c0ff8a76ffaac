/*
 * Runs the customer's side of a paid audio or video call. Every server request goes to
 * HoroTalkWsService, and each reply comes back to onReceiveResult, which branches on the response
 * class. A successful make-call reply starts the ringing tone, a SessionCheck poller and a
 * CallRingingCounter, then hands the OpenTok credentials to WebServiceCoordinator;
 * onSessionConnectionDataReady then connects a Session and builds a Publisher. When the remote
 * subscriber connects, ringing stops, a CallTimeCounter counts down the paid balance and a
 * CallInterim task reports each minute. The ending paths shown all reach finishCall, whose
 * callFinish guard sends the hangup once; the hangup reply opens CallSummaryActivity.
 */
package com.dormero.horotalk.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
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
import com.dormero.horotalk.common.domain.FortuneList;
import com.dormero.horotalk.common.domain.TokBoxSignal;
import com.dormero.horotalk.common.queue.request.AbstractRequest;
import com.dormero.horotalk.common.queue.response.AbstractResponse;
import com.dormero.horotalk.common.queue.response.ConnectCallResponse;
import com.dormero.horotalk.common.queue.response.HangupCallResponse;
import com.dormero.horotalk.common.queue.response.InterimResponse;
import com.dormero.horotalk.common.queue.response.MakeCallResponse;
import com.dormero.horotalk.common.queue.response.RingingResponse;
import com.dormero.horotalk.common.queue.response.SessionViewResponse;
import com.dormero.horotalk.common.service.CallServiceClient;
import com.dormero.horotalk.service.HoroTalkWsResultReceiver;
import com.dormero.horotalk.service.HoroTalkWsService;

import java.util.UUID;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * One activity object is the listener for web-service replies, OpenTok session, publisher and
 * subscriber events, video state changes and signals. All of them share the fields below, so each
 * callback reads state that other callbacks wrote.
 */
public class CustomerCallActivity extends AppCompatActivity implements WebServiceCoordinator.Listener, Session.SessionListener,
        PublisherKit.PublisherListener, SubscriberKit.SubscriberListener, SubscriberKit.VideoListener,
        Session.SignalListener, HoroTalkWsResultReceiver.Receiver {

    /**
     * Shared-preferences file that onCreate reads the "memberId" entry from.
     */
    public static final String PREFS_NAME = "LoginPref";

    private static final String LOG_TAG = CustomerCallActivity.class
            .getSimpleName();
    /**
     * Created only in initializeSession. Until then it is null, and the null checks in finishCall
     * and onBackPressed cover that.
     */
    private Session mSession;
    /**
     * Set first by initializePublisher, then replaced by a new Publisher when the subscriber
     * connects. Button handlers use whichever one is current.
     */
    private Publisher mPublisher;
    /**
     * Null until the first remote stream arrives, and set back to null when a stream drops. The
     * voice-mode buttons return early while it is null.
     */
    private Subscriber mSubscriber;
    /**
     * Built in onCreate and built again when a make-call reply succeeds.
     */
    private WebServiceCoordinator mWebServiceCoordinator;

    private FrameLayout mPublisherViewContainer;
    private FrameLayout mSubscriberViewContainer;
    private TextView callStatusText;
    private TextView timeCounter;
    private TextView customerName;

    private ImageButton cameraToggle;
    private ImageButton videoToggle;

    private ImageButton enCall;
    private ImageButton muteButton;
    private ImageButton voiceCallButton;
    private ImageButton voiceCallSwapButton;

    private LinearLayout liveCallToggleLayout;
    private LinearLayout voiceCallSwapLayout;

    private LinearLayout buttonBar;
    private LinearLayout controllBar;

    private ImageView imgVideoOff;
    private ImageView publisherImg;

    /**
     * Ringing tone player, created only on a successful make-call reply. Each stop site checks
     * ringing, null and isPlaying, so it is released at most once.
     */
    private MediaPlayer mp;

    /**
     * Starts true even before any player exists, which is why every stop site also checks that mp
     * is not null.
     */
    private boolean ringing = true;
    /**
     * Set once by either finishCall overload. It guards the teardown and the hangup request, and
     * onDisconnected(Session) reads it to decide between a final interim and finishCall.
     */
    private boolean callFinish = false;
    /**
     * Local camera on/off state for the video toggle. finishCall sets it back to true.
     */
    private boolean showVideo = true;
    /**
     * Fixed in onCreate from the "calltype" extra and never changed afterwards. Audio mode keeps
     * outgoing video off in every publish path.
     */
    private boolean audioMode = false;
    private boolean publishAudio = true;
    /**
     * Whether video is being sent. The voice buttons and remote signals flip it. It starts false
     * in audio mode.
     */
    private boolean publishVideo = true;
    /**
     * SessionCheck sends session-view requests only while this is true. Until then it just sleeps
     * one second per pass.
     */
    private boolean checkSession = false;
    /**
     * SessionCheck leaves its loop once this is true.
     */
    private boolean checkSessionFinish = false;
    /**
     * Marks the interim request just sent as the final one. When its reply comes back with status
     * 0, onReceiveResult calls finishCall.
     */
    private boolean lastInterim = false;

    private String apiKey = "";
    private String sessionid = "";
    private String fortunename = "";
    private String calltype = "";
    private String title = "";
    private String body = "";
    private String fortuneid = "";
    private String memberid = "";
    private String token;
    /**
     * A random UUID made in onCreate and attached to every request this screen sends.
     */
    private String viewId;

    /**
     * Counts SessionViewResponse replies. At the two-second poll pace, the 15th reply arrives
     * about 30 seconds after ringing starts and the 30th about a minute after.
     */
    private int sessionCheckIntervalCount = 0;

    /**
     * Milliseconds of connected call time. CallTimeCounter adds 1000 on each tick, and the billed
     * minutes are derived from it.
     */
    private long callTime = 0;
    /**
     * Milliseconds spent ringing. The UI thread updates it for CallRingingCounter, which stops at
     * 60000.
     */
    private long ringingTime = 0;

    private LinearLayout videoToggleLayout;

    /**
     * Minutes of credit from the make-call reply. It sets the CallTimeCounter length as balance ×
     * 60000 ms.
     */
    private int balance;

    private AlertDialog callRequest;

    /**
     * Acquired in onCreate with no timeout. Its only release is inside the callFinish guard of
     * finishCall.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * While running it re-acquires the wake lock every second. finishCall interrupts it.
     */
    private WakeLockTick wakeLockTick;
    private CallTimeCounter callTimeCounter;
    private CallRingingCounter callRingingCounter;

    private CallInterim callInterim;
    private SessionCheck sessionCheck;

    private CallServiceClient callServiceClient;

    /**
     * Static, so it is shared by every instance of this activity. onStart increments it and onStop
     * decrements it.
     */
    static int activeInstances = 0;

    /**
     * Carries service results back through a Handler made on the main thread in onCreate, so
     * onReceiveResult runs on the UI thread.
     */
    private HoroTalkWsResultReceiver mReceiver;

    /**
     * Passed by CallTimeCounter when the credit runs out. finishCall only logs it.
     */
    private int FINISH_WITH_ENDCALL = -10001;

    /**
     * Any result code other than STATUS_FINISHED counts as an error: its "description" string is
     * shown through alertView. For finished results, the reply is routed by its subclass. A null
     * reply or an unlisted subclass is ignored.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        Log.v(LOG_TAG, "++++++++++++++++++++++++++++++ onReceiveResult ");
        if (resultCode == HoroTalkWsService.STATUS_FINISHED) {
            // The service stores the reply under "responseObject". Any AbstractResponse subclass
            // survives this cast.
            AbstractResponse abstractResponse = (AbstractResponse) resultData.getSerializable("responseObject");
            Log.v(LOG_TAG, "++++++++++++++++++++++++++++++ cast to response ");
            Log.v(LOG_TAG, "++++++++++++++++++++++++++++++ abstractResponse is not null ");
            if (abstractResponse != null) {
                if (abstractResponse instanceof MakeCallResponse) {
                    MakeCallResponse makeCallResponse = (MakeCallResponse) abstractResponse;
                    Log.v(LOG_TAG, "++++++++++++++++++++++++++++++ cast to MakeCallResponse ");
                    // The success steps run in this order: tone, session poll, ring counter, then
                    // the credentials. The fields apiKey, sessionid and token must be set before
                    // fetchSessionConnectionData, because initializeSession later reads these
                    // fields and not the callback arguments.
                    if (makeCallResponse.statusCode == 0) {
                        // Plays the raw resource named "ringing" from this package. It loops until
                        // the subscriber connects, the user hangs up, or finishCall runs.
                        Uri alarmSound = Uri.parse("android.resource://" + this.getPackageName() + "/raw/ringing");
                        mp = MediaPlayer.create(this, alarmSound);
                        mp.start();
                        mp.setLooping(true);
                        ringing = true;
                        // The poll thread starts before checkSession is set. Its first pass may
                        // therefore sleep one second without sending a request.
                        sessionCheck = new SessionCheck();
                        sessionCheck.start();
                        checkSession = true;
                        callRingingCounter = new CallRingingCounter();
                        callRingingCounter.start();
                        balance = makeCallResponse.balance;
                        mWebServiceCoordinator = new WebServiceCoordinator(this, this);
                        customerName.setText(fortunename);
                        apiKey = makeCallResponse.apiKey;
                        sessionid = makeCallResponse.sessionId;
                        token = makeCallResponse.customerToken;
                        Log.v(LOG_TAG, "apiKey = " + apiKey + ", sessionid = " + sessionid);
                        mWebServiceCoordinator.fetchSessionConnectionData(apiKey, sessionid, token);
                    } else if (makeCallResponse.statusCode == -2006) {
                        // Every nonzero status, whichever branch it takes, shows the server
                        // description in the "Call failed" dialog. Pressing OK there ends the call
                        // with finishCall(-500, ...).
                        alertView(makeCallResponse.description);
                    } else if (makeCallResponse.statusCode == -9000) {
                        alertView(makeCallResponse.description);
                    } else {
                        Log.v(LOG_TAG, "Make call failed : " + makeCallResponse.description);
                        alertView(makeCallResponse.description);
                    }
                } else if (abstractResponse instanceof SessionViewResponse) {
                    // Each reply raises the counter first, so the checks against 15 and 30 below
                    // see the updated count.
                    SessionViewResponse sessionViewResponse = (SessionViewResponse) abstractResponse;
                    sessionCheckIntervalCount++;
                    Log.v(LOG_TAG, "sessionView request count [" + sessionCheckIntervalCount + "], sessionViewCallBack = " + sessionViewResponse.statusCode);
                    if (sessionViewResponse.statusCode == 0) {
                        // For status "p" or "w" the poll keeps running. Because the checks are
                        // exact equalities on a rising count, the ringing request goes out only at
                        // reply 15, and the timeout dialog comes only at reply 30, after polling
                        // has been stopped.
                        if ("p".equalsIgnoreCase(sessionViewResponse.sessionStatus)
                                || "w".equalsIgnoreCase(sessionViewResponse.sessionStatus)) {
                            if (sessionCheckIntervalCount == 15) {
                                requestRingingCall(viewId, sessionid, fortuneid);
                            }
                            if (sessionCheckIntervalCount == 30) {
                                sessionCheck.interrupt();
                                makeErrorDialog(-5000, "Call disconnect by timeout");
                            }
                        } else if ("r".equalsIgnoreCase(sessionViewResponse.sessionStatus)) {
                            // Status "r" stops the poll and shows a dialog whose OK ends the call.
                            sessionCheck.interrupt();
                            makeErrorDialog(-5000, "Call disconnect by Reject");
                        }
                    } else if (sessionViewResponse.statusCode == -2005) {
                        // This status code also stops the poll and shows the server description.
                        // Any other nonzero code only adds to the count.
                        sessionCheck.interrupt();
                        makeErrorDialog(sessionViewResponse.statusCode, sessionViewResponse.description);
                    }
                } else if (abstractResponse instanceof ConnectCallResponse) {
                    // A failed connect-call report ends the call at once. Success is only logged.
                    ConnectCallResponse connectCallResponse = (ConnectCallResponse) abstractResponse;
                    Log.v(LOG_TAG, "connectCallResponse = " + connectCallResponse.statusCode);
                    if (connectCallResponse.statusCode == 0) {
                        Log.v(LOG_TAG, "connectCallResponse = " + connectCallResponse.statusCode + ", desc = " + connectCallResponse.description);
                    } else {
                        finishCall();
                    }
                } else if (abstractResponse instanceof InterimResponse) {
                    // A status-0 reply ends the call only when it answers the final interim. Any
                    // nonzero status ends the call whether or not it was the final one.
                    InterimResponse interimResponse = (InterimResponse) abstractResponse;
                    Log.v(LOG_TAG, "interimResponse = " + interimResponse.statusCode);
                    if (interimResponse.statusCode == 0) {
                        Log.v(LOG_TAG, "interimResponse = " + interimResponse.statusCode + ", desc = " + interimResponse.description);
                        if (lastInterim) {
                            finishCall();
                        }
                    } else {
                        finishCall();
                    }
                } else if (abstractResponse instanceof HangupCallResponse) {
                    // The hangup reply, whatever its status, opens CallSummaryActivity with the
                    // session, the fortune id, the billed minutes and the server balance, then
                    // closes this screen.
                    HangupCallResponse hangupCallResponse = (HangupCallResponse) abstractResponse;
                    Log.v(LOG_TAG, "hangupCallResponse = " + hangupCallResponse.statusCode);
                    Intent intent = new Intent(getApplicationContext(), CallSummaryActivity.class);
                    intent.putExtra("sessionid", sessionid);
                    intent.putExtra("fortuneid", fortuneid);
                    if (hangupCallResponse != null) {
                        Log.v(LOG_TAG, "hangupCallCallBack = " + hangupCallResponse.statusCode);
                        // Billed minutes are the whole minutes plus one when more than one second
                        // is left over. For 125000 ms: 125 s gives 2 + 1 = 3. For 61000 ms: 61 s
                        // gives 1 + 0 = 1.
                        int seconds = (int) (callTime / 1000);
                        int totalMin = (seconds / 60) + ((seconds % 60) > 1 ? 1 : 0);
                        intent.putExtra("callErrorDetail", hangupCallResponse.description);
                        intent.putExtra("minuteUsed", totalMin + "");
                        intent.putExtra("balance", hangupCallResponse.balance);
                        intent.putExtra("noUsage", false);
                    } else {
                        intent.putExtra("callErrorDetail", "ERROR");
                        intent.putExtra("minuteUsed", "0");
                        intent.putExtra("noUsage", true);
                    }
                    startActivity(intent);
                    finish();
                } else if (abstractResponse instanceof RingingResponse) {
                    // A failed ringing report ends the call. Success is only logged.
                    RingingResponse ringingResponse = (RingingResponse) abstractResponse;
                    Log.v(LOG_TAG, "ringingResponse = " + ringingResponse.statusCode);
                    if (ringingResponse.statusCode == 0) {
                        Log.v(LOG_TAG, "ringingResponse = " + ringingResponse.statusCode + ", desc = " + ringingResponse.description);
                    } else {
                        finishCall();
                    }
                }
            }
        } else {
            // error happened
            Log.v(LOG_TAG, "++++++++++++++++++++++++++++++ abstractResponse is null ");
            // The service puts its error text under "description".
            String description = resultData.getString("description");
            alertView(description);
        }
    }

    /**
     * The result receiver is set up first, so it exists before requestMakeCall sends it with the
     * first request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        mReceiver = new HoroTalkWsResultReceiver(new Handler());
        mReceiver.setReceiver(this);

        super.onCreate(savedInstanceState);

        // The same id goes with every request this screen instance sends.
        viewId = UUID.randomUUID().toString();

        setContentView(R.layout.activity_customer_call);

        callServiceClient = new CallServiceClient();

        mWebServiceCoordinator = new WebServiceCoordinator(this, this);

        callStatusText = (TextView) findViewById(R.id.callStatusText);
        timeCounter = (TextView) findViewById(R.id.timeCounter);
        customerName = (TextView) findViewById(R.id.customerName);
        controllBar = (LinearLayout) findViewById(R.id.controllBar);
        mPublisherViewContainer = (FrameLayout) findViewById(R.id.publisher_container);
        mSubscriberViewContainer = (FrameLayout) findViewById(R.id.subscriber_container);
        buttonBar = (LinearLayout) findViewById(R.id.button_bar);
        cameraToggle = (ImageButton) findViewById(R.id.cameraToggle);
        videoToggle = (ImageButton) findViewById(R.id.videoToggle);
        videoToggleLayout = (LinearLayout) findViewById(R.id.videoToggleLayout);
        liveCallToggleLayout = (LinearLayout) findViewById(R.id.liveCallToggleLayout);
        voiceCallSwapLayout = (LinearLayout) findViewById(R.id.voiceCallSwapLayout);
        enCall = (ImageButton) findViewById(R.id.enCall);
        muteButton = (ImageButton) findViewById(R.id.muteButton);
        voiceCallButton = (ImageButton) findViewById(R.id.voiceCallButton);
        voiceCallSwapButton = (ImageButton) findViewById(R.id.voiceCallSwapButton);
        controllBar.bringToFront();
        imgVideoOff = (ImageView) findViewById(R.id.imgVideoOff);
        publisherImg = (ImageView) findViewById(R.id.publisherImg);

        // The call is placed only on a fresh start. When the activity is recreated from saved
        // state, no make-call is sent and the call fields keep their defaults.
        if (savedInstanceState == null) {
            FortuneList.FortuneDto fortuneDto = (FortuneList.FortuneDto) getIntent().getSerializableExtra("fortune");
            // "audio" in any letter case switches to audio mode. Any other value, or no value,
            // leaves the call in video mode.
            String callType = (String) getIntent().getSerializableExtra("calltype");
            if ("audio".equalsIgnoreCase(callType)) {
                publishVideo = false;
                audioMode = true;
            }
            // The thumbnail goes into publisherImg, which acts as a placeholder until a remote
            // stream arrives.
            if (fortuneDto != null && fortuneDto.fortuneThumbnail != null) {
                Glide.with(getApplication()).load(fortuneDto.fortuneThumbnail).into(publisherImg);
            }
            SharedPreferences settings = getSharedPreferences(CustomerCallActivity.PREFS_NAME, 0);
            // Null if the preferences have no member id. It is then sent as-is in the customerid
            // parameters.
            memberid = settings.getString("memberId", null);
            // Without a "fortune" extra no make-call request is sent, so nothing more happens
            // until the user leaves.
            if (fortuneDto != null) {
                fortuneid = fortuneDto.fortuneId;
                sessionid = fortuneDto.sessionId;
                fortunename = fortuneDto.fortuneName;
                requestMakeCall(viewId, sessionid, fortuneid, memberid, callType);
            }
        }

        // Audio mode hides the live and video toggles, makes the subscriber area invisible, and
        // shows the voice button in its off state. Video mode hides the swap control instead.
        if (audioMode) {
            liveCallToggleLayout.setVisibility(View.GONE);
            videoToggleLayout.setVisibility(View.GONE);
            mSubscriberViewContainer.setVisibility(View.INVISIBLE);
            voiceCallButton.setImageResource(R.drawable.voicecall_non_off);
        } else {
            voiceCallSwapLayout.setVisibility(View.GONE);
        }

        cameraToggle.bringToFront();
        buttonBar.bringToFront();

        // Hang-up order: stop the tone, send a final interim when more than one second is left
        // over in the current minute, then end the call and destroy the publisher. The interim
        // reply later calls finishCall again, but the callFinish guard skips the teardown that
        // second time.
        enCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ringing && mp != null && mp.isPlaying()) {
                    mp.pause();
                    mp.reset();
                    mp.release();
                }
                ringing = false;
                int seconds = (int) (callTime / 1000);
                int totalMin = (seconds / 60) + ((seconds % 60) > 1 ? 1 : 0);
                if (seconds % 60 > 1) {
                    lastInterim = true;
                    requestCallInterim(viewId, sessionid, fortuneid, memberid, "C");
                }
                finishCall();
                if (mPublisher != null) {
                    mPublisher.destroy();
                }
            }
        });

        // Every control button gets the press-dimming feedback. Click behaviour is unaffected,
        // because the touch listener returns false.
        bindImageButtonAlpha(muteButton);
        bindImageButtonAlpha(voiceCallButton);
        bindImageButtonAlpha(videoToggle);
        bindImageButtonAlpha(cameraToggle);
        bindImageButtonAlpha(enCall);
        bindImageButtonAlpha(voiceCallSwapButton);

        // FULL_WAKE_LOCK keeps the screen and keyboard on, ACQUIRE_CAUSES_WAKEUP turns the screen
        // on when acquired, and ON_AFTER_RELEASE keeps it on briefly after release.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE, "FortuneCallActivityWakeLock");
        wakeLock.acquire();
    }

    /**
     * Uses the credentials stored by the make-call reply. A successful connect arrives later in
     * onConnected(Session).
     */
    private void initializeSession() {
        mSession = new Session(this, apiKey, sessionid);
        mSession.setSessionListener(this);
        mSession.connect(token);
    }

    /**
     * The local preview is added to its container now, but it is published only in
     * onConnected(Session), once the session is up.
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
     * The arguments are ignored. Both steps read the fields that the make-call reply set.
     */
    @Override
    public void onSessionConnectionDataReady(String apiKey, String sessionId, String token) {
        initializeSession();
        initializePublisher();
    }

    /**
     * The error is only logged. Ringing and polling go on, and the timeouts still end the call.
     */
    @Override
    public void onWebServiceCoordinatorError(Exception error) {
        Log.e(LOG_TAG, "Web Service error: " + error.getMessage());
    }

    /**
     * Publishes only if initializePublisher has already run. In audio mode video is switched off
     * right after publishing.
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
     * Stops the minute reports and the poll first, so no further interim goes out by itself. Then
     * it sends either one final interim or the end of the call.
     */
    @Override
    public void onDisconnected(Session session) {
        if( callInterim!= null && !callInterim.isCancelled()) {
            callInterim.cancel(true);
        }
        Log.i(LOG_TAG, "Session Disconnected");
        if (sessionCheck != null && !sessionCheck.isInterrupted()) {
            sessionCheck.interrupt();
        }
        // With callTime 0, totalMin is 0 and finishCall runs at once. With 90000 ms, totalMin is 1
        // + 1 = 2, so a final interim goes out, and its status-0 reply calls finishCall.
        int seconds = (int) (callTime / 1000);
        int totalMin = (seconds / 60) + ((seconds % 60) > 1 ? 1 : 0);
        // After finishCall the hangup has gone out already, so no interim follows it.
        if (totalMin > 0 && !callFinish) {
            lastInterim = true;
            requestCallInterim(viewId, sessionid, fortuneid, memberid, "C");
        } else {
            finishCall();
        }
    }

    /**
     * Only the first stream is subscribed. Later streams are ignored while a subscriber exists.
     * The controls below get their listeners only here, so before the remote side answers, the
     * hang-up button is the only control wired here.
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

            // The status text and the thumbnail give way to the two video areas once a stream
            // exists.
            callStatusText.setVisibility(View.GONE);
            if (audioMode) {
                mSubscriber.setSubscribeToVideo(false);
            }
            publisherImg.setVisibility(View.GONE);
            mPublisherViewContainer.setVisibility(View.VISIBLE);
            mSubscriberViewContainer.setVisibility(View.VISIBLE);
            cameraToggle.setVisibility(View.VISIBLE);
            cameraToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Acts on whichever publisher is current when clicked, including the
                    // replacement built in onConnected(SubscriberKit).
                    mPublisher.cycleCamera();
                }
            });

            // In audio mode the video toggle is wired only by the swap button, when the user
            // switches to video.
            if (!audioMode) {
                videoToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Turning local video off also hides the preview and changes the icon.
                        // Turning it on reverses both.
                        showVideo = !showVideo;
                        mPublisher.setPublishVideo(showVideo);
                        if (!showVideo) {
                            mPublisherViewContainer.setVisibility(View.GONE);
                            videoToggle.setImageResource(R.drawable.camera_non_off);
                        } else {
                            videoToggle.setImageResource(R.drawable.camera_non);
                            mPublisherViewContainer.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            muteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is kept even without a publisher, and the icon follows the flag
                    // either way.
                    publishAudio = !publishAudio;
                    if (mPublisher != null) {
                        mPublisher.setPublishAudio(publishAudio);
                    }
                    if (!publishAudio) {
                        muteButton.setImageResource(R.drawable.mute_non_off);
                    } else {
                        muteButton.setImageResource(R.drawable.mute_non);
                    }
                }
            });

            voiceCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After the remote stream drops there is no subscriber to switch.
                    if (mSubscriber == null) {
                        return;
                    }
                    // The signal carries this side's connection id and the remote stream id. The
                    // flip of publishVideo picks both the signal's calltype and the new local
                    // state, and the whole object is sent as Gson JSON under the type
                    // "switchmode".
                    TokBoxSignal tokBoxSignal = new TokBoxSignal();
                    tokBoxSignal.fromid = mSession.getConnection().getConnectionId();
                    tokBoxSignal.toid = mSubscriber.getStream().getStreamId();
                    Log.v(LOG_TAG, "------------------------------> tokBoxSignal.fromid  [" + tokBoxSignal.fromid + "]");
                    Log.v(LOG_TAG, "------------------------------> tokBoxSignal.toid  [" + tokBoxSignal.toid + "]");
                    publishVideo = !publishVideo;
                    tokBoxSignal.calltype = publishVideo ? "audio" : "video";
                    Gson gson = new Gson();
                    String payloadToken = gson.toJson(tokBoxSignal);
                    // onSignalReceived here flips the video state on any signal from another
                    // connection, ignoring type and payload. This is how one click on either side
                    // is mirrored on the other.
                    mSession.sendSignal("switchmode", payloadToken);
                    if (mPublisher != null) {
                        mPublisher.setPublishVideo(publishVideo);
                    }
                    if (mSubscriber != null) {
                        mSubscriber.setSubscribeToVideo(publishVideo);
                    }
                    // With video off, the thumbnail replaces the local preview and the button
                    // shows its off icon.
                    if (!publishVideo) {
                        publisherImg.setVisibility(View.VISIBLE);
                        voiceCallButton.setImageResource(R.drawable.voicecall_non_off);
                        mPublisherViewContainer.setVisibility(View.GONE);
                    } else {
                        publisherImg.setVisibility(View.GONE);
                        voiceCallButton.setImageResource(R.drawable.voicecall_non);
                        mPublisherViewContainer.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Works like the voice button for audio-mode calls. When returning to video it also
            // shows both video areas and wires the video toggle; the new listener replaces any
            // earlier one.
            voiceCallSwapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSubscriber == null) {
                        return;
                    }
                    TokBoxSignal tokBoxSignal = new TokBoxSignal();
                    tokBoxSignal.fromid = mSession.getConnection().getConnectionId();
                    tokBoxSignal.toid = mSubscriber.getStream().getStreamId();
                    Log.v(LOG_TAG, "------------------------------> tokBoxSignal.fromid  [" + tokBoxSignal.fromid + "]");
                    Log.v(LOG_TAG, "------------------------------> tokBoxSignal.toid  [" + tokBoxSignal.toid + "]");
                    publishVideo = !publishVideo;
                    tokBoxSignal.calltype = publishVideo ? "audio" : "video";
                    Gson gson = new Gson();
                    String payloadToken = gson.toJson(tokBoxSignal);
                    mSession.sendSignal("switchmode", payloadToken);
                    if (mPublisher != null) {
                        mPublisher.setPublishVideo(publishVideo);
                    }
                    if (mSubscriber != null) {
                        mSubscriber.setSubscribeToVideo(publishVideo);
                    }
                    // Going to audio hides both video areas and the video toggle, and turns video
                    // off in both directions.
                    if (!publishVideo) {
                        publisherImg.setVisibility(View.VISIBLE);
                        voiceCallSwapButton.setImageResource(R.drawable.video_swap_non);
                        mPublisherViewContainer.setVisibility(View.GONE);
                        mSubscriberViewContainer.setVisibility(View.GONE);
                        mSubscriber.setSubscribeToVideo(false);
                        mPublisher.setPublishVideo(false);
                        videoToggleLayout.setVisibility(View.GONE);
                    } else {
                        publisherImg.setVisibility(View.GONE);
                        voiceCallSwapButton.setImageResource(R.drawable.voicecall_non);
                        mPublisherViewContainer.setVisibility(View.VISIBLE);
                        mSubscriberViewContainer.setVisibility(View.VISIBLE);
                        mSubscriber.setSubscribeToVideo(true);
                        mPublisher.setPublishVideo(true);
                        videoToggleLayout.setVisibility(View.VISIBLE);
                        videoToggle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showVideo = !showVideo;
                                mPublisher.setPublishVideo(showVideo);
                                if (!showVideo) {
                                    mPublisherViewContainer.setVisibility(View.GONE);
                                    videoToggle.setImageResource(R.drawable.camera_non_off);
                                } else {
                                    videoToggle.setImageResource(R.drawable.camera_non);
                                    mPublisherViewContainer.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                }
            });

        }

    }

    /**
     * Any dropped stream clears the subscriber and disconnects. Disconnecting brings
     * onDisconnected(Session), where the call is either finalized with an interim or ended.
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
     * A session error stops the minute reports but does not end the call.
     */
    @Override
    public void onError(Session session, OpentokError opentokError) {
        logOpenTokError(opentokError);
        if( callInterim!= null && !callInterim.isCancelled()) {
            callInterim.cancel(true);
        }
    }

    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        Log.i(LOG_TAG, "Publisher Stream Created");
    }

    /**
     * Stopping the minute reports here means a destroyed publisher stream leaves no billing
     * reports running.
     */
    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        Log.i(LOG_TAG, "Publisher Stream Destroyed");
        if( callInterim!= null && !callInterim.isCancelled()) {
            callInterim.cancel(true);
        }
    }

    /**
     * A publisher error only logs and stops the minute reports.
     */
    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {
        logOpenTokError(opentokError);
        if( callInterim!= null && !callInterim.isCancelled()) {
            callInterim.cancel(true);
        }
    }

    /**
     * This is the moment the call is answered. The tone and the session poll stop, the connect
     * report goes out, the display resets to 00:00:00, and ring counting gives way to the credit
     * countdown and the minute reports.
     */
    @Override
    public void onConnected(SubscriberKit subscriberKit) {
        if (ringing && mp != null && mp.isPlaying()) {
            mp.pause();
            mp.reset();
            mp.release();
        }
        ringing = false;
        Log.i(LOG_TAG, "Subscriber Connected");
        mSubscriberViewContainer.addView(mSubscriber.getView());
        if (sessionCheck != null && !sessionCheck.isInterrupted()) {
            sessionCheck.interrupt();
        }
        requestConnectCall(viewId, sessionid, fortuneid);
        String time = String.format("%02d:%02d:%02d",
                0,
                0,
                0);
        timeCounter.setText(time);
        callRingingCounter.interrupt();
        // With a balance of 5 the countdown runs 300000 ms in one-second ticks. At zero, onFinish
        // ends the call.
        callTimeCounter = new CallTimeCounter(balance * 1000 * 60, 1000);
        callTimeCounter.start();
        // The first interim goes out a full minute after the answer, because the task sleeps
        // before each report.
        callInterim = new CallInterim();
        callInterim.execute();
        // Signals are handled only from now on. Any switchmode sent before the answer is not acted
        // on here.
        mSession.setSignalListener(this);
        // A new publisher replaces the one made in initializePublisher and is published again, with
        // video off in audio mode as the first one. Its view is added to the same container.
        mPublisher = new Publisher.Builder(this).build();
        mPublisher.setPublisherListener(this);
        mPublisher.getRenderer().setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
        mPublisherViewContainer.addView(mPublisher.getView());
        // Putting the local preview's GL surface on top keeps it drawn above the subscriber view.
        if (mPublisher.getView() instanceof GLSurfaceView) {
            ((GLSurfaceView) mPublisher.getView()).setZOrderOnTop(true);
        }
        if (audioMode) {
            mPublisher.setPublishVideo(false);
        }
        mSession.publish(mPublisher);
    }

    /**
     * A subscriber disconnect only stops the minute reports. Ending the call depends on the stream
     * or session callbacks.
     */
    @Override
    public void onDisconnected(SubscriberKit subscriberKit) {
        Log.i(LOG_TAG, "Subscriber Disconnected");
        if( callInterim!= null && !callInterim.isCancelled()) {
            callInterim.cancel(true);
        }
    }

    @Override
    public void onError(SubscriberKit subscriberKit, OpentokError opentokError) {
        logOpenTokError(opentokError);
        if( callInterim!= null && !callInterim.isCancelled()) {
            callInterim.cancel(true);
        }
    }

    /**
     * Stops the reports, disconnects, and ends the call before the default back handling closes
     * the screen.
     */
    @Override
    public void onBackPressed() {
        if( callInterim!= null && !callInterim.isCancelled()) {
            callInterim.cancel(true);
        }
        if (mSession != null) {
            mSession.disconnect();
        }
        finishCall(-5000, "Call finish By back press");
        super.onBackPressed();
    }

    /**
     * True while any instance of this activity is between onStart and onStop.
     */
    public static boolean isActive() {
        return activeInstances > 0;
    }

    @Override
    public void onStart() {
        super.onStart();
        activeInstances++;
    }

    /**
     * A screen the system destroys (or recreates on rotation) before the call ended still holds
     * the wake lock, threads, timers and session: finishCall ends the call and releases them.
     */
    @Override
    protected void onDestroy() {
        finishCall();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        activeInstances--;
    }

    /**
     * The type and payload are ignored; only the sender matters. Signals from this side's own
     * connection, or with a null connection, change nothing. Each signal from the peer flips
     * publishVideo, but audio mode keeps video off in both directions whatever the flip gives.
     */
    @Override
    public void onSignalReceived(Session session, String type, String data, Connection connection) {
        Log.v(LOG_TAG, "onSignalReceived, data = " + data);
        String myConnectionId = session.getConnection().getConnectionId();
        Log.v(LOG_TAG, "myConnectionId [" + myConnectionId + "], " +
                "connection.getConnectionId()[" + (connection != null ? connection.getConnectionId() : null) + "], " +
                "publishVideo[" + publishVideo + "]");
        if (connection != null && !connection.getConnectionId().equals(myConnectionId)) {
            Log.v(LOG_TAG, "publishVideo[" + publishVideo + "]");
            publishVideo = !publishVideo;
            if (audioMode) {
                mPublisher.setPublishVideo(false);
                mSubscriber.setSubscribeToVideo(false);
            } else {
                mPublisher.setPublishVideo(publishVideo);
                mSubscriber.setSubscribeToVideo(publishVideo);
            }
            // The thumbnail is shown whenever the flipped state has video off.
            if (!publishVideo) {
                publisherImg.setVisibility(View.VISIBLE);
            } else {
                publisherImg.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onVideoDataReceived(SubscriberKit subscriberKit) {

    }

    /**
     * When remote video stops for any reason the library reports, the thumbnail covers the empty
     * area.
     */
    @Override
    public void onVideoDisabled(SubscriberKit subscriberKit, String s) {
        Log.e(LOG_TAG, "====================================================================== onVideoDisabled [" + s + "]");
        publisherImg.setVisibility(View.VISIBLE);
    }

    /**
     * The thumbnail is hidden again once remote video resumes.
     */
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
     * Calligraphy wraps the base context so that its font handling applies to the views inflated
     * for this activity.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Dims the button to half opacity on press and restores it on release. Returning false leaves
     * the touch for the normal click handling. A null view is skipped.
     */
    private void bindImageButtonAlpha(final ImageButton view) {
        if (view != null) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // ---in touched view---
                        Log.d("Pressed", "Button pressed");
                        view.setAlpha(new Float("0.5"));
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // ---out of touched view---
                        Log.d("Released", "Button released");
                        view.setAlpha(new Float("1.0"));
                    }
                    return false;
                }
            });
        }
    }

    /**
     * The dialog can be dismissed without pressing OK. Only OK ends the call here, with code -500
     * and the shown message.
     */
    private void alertView(final String message) {
        new AlertDialog.Builder(this)
                .setTitle("Call failed")
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoginterface, int i) {
                        finishCall(-500, message);
                    }
                })
                .show();
    }

    /**
     * Nothing is shown once the activity is finishing. The dialog cannot be cancelled, so OK is
     * the only way to close it, and that ends the call with the given code.
     */
    private void makeErrorDialog(final int statusCode, final String statusDesc) {
        if (!isFinishing()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.CALL_NOTICE_TITLE);
            alertDialogBuilder.setMessage(statusDesc)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finishCall(statusCode, statusDesc);
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * The tone and the wake-lock ticker are stopped on every call to this method. The rest runs
     * once, guarded by callFinish: stop the poll, the reports, the ring counter and the countdown,
     * disconnect, then bill and send the hangup. The disconnect later brings
     * onDisconnected(Session), which sees callFinish set and calls this again only for the
     * unguarded steps.
     */
    private void finishCall() {
        if (ringing && mp != null && mp.isPlaying()) {
            mp.pause();
            mp.reset();
            mp.release();
        }
        ringing = false;
        if (wakeLockTick != null && !wakeLockTick.isInterrupted()) {
            wakeLockTick.interrupt();
        }
        if (!callFinish) {
            callFinish = true;
            showVideo = true;
            if (sessionCheck != null && !sessionCheck.isInterrupted()) {
                sessionCheck.interrupt();
            }
            if( callInterim!= null && !callInterim.isCancelled()) {
                callInterim.cancel(true);
            }
            if (callRingingCounter != null && !callRingingCounter.isInterrupted()) {
                callRingingCounter.interrupt();
            }
            if (callTimeCounter != null) {
                callTimeCounter.cancel();
            }


            if (mSession != null) {
                mSession.disconnect();
            }
            // The billed minutes use the same rounding as elsewhere. For example, 59000 ms gives 0
            // + 1 = 1 minute.
            int seconds = (int) (callTime / 1000);
            int totalMin = (seconds / 60) + ((seconds % 60) > 1 ? 1 : 0);
            // The release sits inside the guard, so this reference is released once per screen.
            wakeLock.release();
            requestHangupCall(viewId, sessionid, fortuneid, "C", totalMin + "");
        }
    }

    /**
     * This does the same as finishCall() but also logs the reason code. Like it, it stops a
     * ringing player, since a reject, the ringing timeout, a failure dialog and back-press end the
     * call here while ringing.
     */
    private void finishCall(int code, String description) {
        // The same ordered teardown as the no-argument form. The code and description do not reach
        // the server.
        if (ringing && mp != null && mp.isPlaying()) {
            mp.pause();
            mp.reset();
            mp.release();
        }
        ringing = false;
        if (wakeLockTick != null && !wakeLockTick.isInterrupted()) {
            wakeLockTick.interrupt();
        }
        if (!callFinish) {
            callFinish = true;
            showVideo = true;
            if (sessionCheck != null && !sessionCheck.isInterrupted()) {
                sessionCheck.interrupt();
            }
            if( callInterim!= null && !callInterim.isCancelled()) {
                callInterim.cancel(true);
            }
            if (callRingingCounter != null && !callRingingCounter.isInterrupted()) {
                callRingingCounter.interrupt();
            }
            if (callTimeCounter != null) {
                callTimeCounter.cancel();
            }
            if (mSession != null) {
                mSession.disconnect();
            }
            int seconds = (int) (callTime / 1000);
            int totalMin = (seconds / 60) + ((seconds % 60) > 1 ? 1 : 0);
            Log.v(LOG_TAG, "hangup call code = " + code);
            wakeLock.release();
            requestHangupCall(viewId, sessionid, fortuneid, "C", totalMin + "");
        }
    }

    /**
     * Builds the request, then starts HoroTalkWsService with an ACTION_SYNC intent carrying both
     * the request and mReceiver. The reply comes back to onReceiveResult as a MakeCallResponse.
     * The app version comes from the string resources, and the os is always "android".
     */
    private void requestMakeCall(String viewId, String sessionId, String fortuneid, String customerid, String calltype) {
        String appVersion = getResources().getString(R.string.app_version);
        AbstractRequest abstractRequest = new AbstractRequest();
        abstractRequest.setViewId(viewId);
        abstractRequest.setRequestIp("https://api2.callservice.example");
        abstractRequest.setRequestPath("/call/makecall");
        abstractRequest.setExpetedResult(MakeCallResponse.class);
        abstractRequest.addParam("fortuneid", fortuneid);
        abstractRequest.addParam("customerid", customerid);
        abstractRequest.addParam("sessionid", sessionId);
        abstractRequest.addParam("type", calltype);
        abstractRequest.addParam("os", "android");
        abstractRequest.addParam("version", appVersion);
        Intent intent = new Intent(Intent.ACTION_SYNC, null, this, HoroTalkWsService.class);
        /* Send optional extras to HoroTalk wsWebService */
        intent.putExtra("receiver", mReceiver);
        intent.putExtra("requestObject", abstractRequest);
        startService(intent);
    }

    /**
     * Sent from the SessionCheck thread every two seconds while checkSession is true. The replies
     * raise sessionCheckIntervalCount.
     */
    private void requestSessionView(String viewId, String sessionId, String fortuneid) {
        AbstractRequest abstractRequest = new AbstractRequest();
        abstractRequest.setViewId(viewId);
        abstractRequest.setRequestIp("https://api2.callservice.example");
        abstractRequest.setRequestPath("/call/sessionview");
        abstractRequest.setExpetedResult(SessionViewResponse.class);
        abstractRequest.addParam("fortuneid", fortuneid);
        abstractRequest.addParam("sessionid", sessionId);
        Intent intent = new Intent(Intent.ACTION_SYNC, null, this, HoroTalkWsService.class);
        /* Send optional extras to HoroTalk wsWebService */
        intent.putExtra("receiver", mReceiver);
        intent.putExtra("requestObject", abstractRequest);
        startService(intent);
    }

    /**
     * Sent only when the 15th session-view reply still reports "p" or "w".
     */
    private void requestRingingCall(String viewId, String sessionId, String fortuneid) {
        AbstractRequest abstractRequest = new AbstractRequest();
        abstractRequest.setViewId(viewId);
        abstractRequest.setRequestIp("https://api2.callservice.example");
        abstractRequest.setRequestPath("/call/ringing");
        abstractRequest.setExpetedResult(RingingResponse.class);
        abstractRequest.addParam("fortuneid", fortuneid);
        abstractRequest.addParam("sessionid", sessionId);
        Intent intent = new Intent(Intent.ACTION_SYNC, null, this, HoroTalkWsService.class);
        /* Send optional extras to HoroTalk wsWebService */
        intent.putExtra("receiver", mReceiver);
        intent.putExtra("requestObject", abstractRequest);
        startService(intent);
    }

    /**
     * Sent when the subscriber connects, to report that the call was answered.
     */
    private void requestConnectCall(String viewId, String sessionId, String fortuneid) {
        AbstractRequest abstractRequest = new AbstractRequest();
        abstractRequest.setViewId(viewId);
        abstractRequest.setRequestIp("https://api2.callservice.example");
        abstractRequest.setRequestPath("/call/connectcall");
        abstractRequest.setExpetedResult(ConnectCallResponse.class);
        abstractRequest.addParam("fortuneid", fortuneid);
        abstractRequest.addParam("sessionid", sessionId);
        Intent intent = new Intent(Intent.ACTION_SYNC, null, this, HoroTalkWsService.class);
        /* Send optional extras to HoroTalk wsWebService */
        intent.putExtra("receiver", mReceiver);
        intent.putExtra("requestObject", abstractRequest);
        startService(intent);
    }

    /**
     * Sent by CallInterim each minute and as the final report before an end. Every caller shown
     * passes "C" for fromUser.
     */
    private void requestCallInterim(String viewId, String sessionId, String fortuneid, String customerid, String fromUser) {
        AbstractRequest abstractRequest = new AbstractRequest();
        abstractRequest.setViewId(viewId);
        abstractRequest.setRequestIp("https://api2.callservice.example");
        abstractRequest.setRequestPath("/call/interim");
        abstractRequest.setExpetedResult(InterimResponse.class);
        abstractRequest.addParam("fortuneid", fortuneid);
        abstractRequest.addParam("customerid", customerid);
        abstractRequest.addParam("sessionid", sessionId);
        abstractRequest.addParam("fromuser", fromUser);
        Intent intent = new Intent(Intent.ACTION_SYNC, null, this, HoroTalkWsService.class);
        /* Send optional extras to HoroTalk wsWebService */
        intent.putExtra("receiver", mReceiver);
        intent.putExtra("requestObject", abstractRequest);
        startService(intent);
    }

    /**
     * The minute count goes out as a decimal string built from callTime. The reply leads to the
     * summary screen.
     */
    private void requestHangupCall(String viewId, String sessionId, String fortuneid, String fromuser, String minute) {
        AbstractRequest abstractRequest = new AbstractRequest();
        abstractRequest.setViewId(viewId);
        abstractRequest.setRequestIp("https://api2.callservice.example");
        abstractRequest.setRequestPath("/call/hangupcall");
        abstractRequest.setExpetedResult(HangupCallResponse.class);
        abstractRequest.addParam("fortuneid", fortuneid);
        abstractRequest.addParam("fromuser", fromuser);
        abstractRequest.addParam("sessionid", sessionId);
        abstractRequest.addParam("minute", minute);
        Intent intent = new Intent(Intent.ACTION_SYNC, null, this, HoroTalkWsService.class);
        /* Send optional extras to HoroTalk wsWebService */
        intent.putExtra("receiver", mReceiver);
        intent.putExtra("requestObject", abstractRequest);
        startService(intent);
    }

    /**
     * Counts down the remaining credit in one-second ticks. Each tick adds a second to callTime
     * and shows the time left.
     */
    private class CallTimeCounter extends CountDownTimer {

        public CallTimeCounter(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

        }

        /**
         * For 3725000 ms left, seconds = 3725 % 60 = 5, minutes = 62 % 60 = 2 and hours = 1, so
         * the display reads "01:02:05".
         */
        @Override
        public void onTick(long millisUntilFinished) {
            callTime = callTime + 1000;
            long seconds = (millisUntilFinished / 1000) % 60;
            long minutes = ((millisUntilFinished / (1000 * 60)) % 60);
            long hours = ((millisUntilFinished / (1000 * 60 * 60)) % 24);
            Log.v(LOG_TAG, "millisUntilFinished = " + millisUntilFinished);
            String time = String.format("%02d:%02d:%02d",
                    hours,
                    minutes,
                    seconds);
            timeCounter.setText(time);
        }

        /**
         * When the credit runs out, the call ends and is billed like any other end.
         */
        @Override
        public void onFinish() {
            finishCall(FINISH_WITH_ENDCALL, "Credit limit minimum exceed");
        }
    }

    /**
     * Counts ringing time on a worker thread. Each second it posts the increment and the display
     * to the UI thread, so ringingTime changes only there. At 60000 ms it posts the no-answer
     * dialog, stops the poll and interrupts itself, which ends the loop. An interrupt during the
     * sleep exits through the empty catch.
     */
    private class CallRingingCounter extends Thread {
        @Override
        public void run() {
            try {
                while (!isInterrupted()) {
                    if (ringingTime >= 60000) {
                        Log.v(LOG_TAG, "Fortune not answer in 60 secs!");
                        runOnUiThread(new Runnable() {
                            public void run() {
                                makeErrorDialog(-5001, "Fortune not answer in 60 secs!");
                            }
                        });
                        sessionCheck.interrupt();
                        this.interrupt();
                    } else {
                        Thread.sleep(1000);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ringingTime = ringingTime + 1000;
                                long seconds = (ringingTime / 1000) % 60;
                                long minutes = ((ringingTime / (1000 * 60)) % 60);
                                long hours = ((ringingTime / (1000 * 60 * 60)) % 24);
                                String time = String.format("%02d:%02d:%02d",
                                        hours,
                                        minutes,
                                        seconds);
                                timeCounter.setText(time);
                            }
                        });
                    }
                }
            } catch (InterruptedException e) {

            }
        }
    }

    /**
     * Runs on an AsyncTask worker. cancel(true) interrupts the sleep, and the InterruptedException
     * ends the loop. A cancel that comes between sleeps is seen by isCancelled on the next pass.
     */
    class CallInterim extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                while (!isCancelled()) {
                    Thread.sleep(60000);
                    requestCallInterim(viewId, sessionid, fortuneid, memberid, "C");
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Acquires the screen wake lock again every second until interrupted. An interrupt during the
     * sleep ends it through the empty catch.
     */
    class WakeLockTick extends Thread {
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
     * Polls the session state every two seconds once checkSession is set, and waits one second per
     * pass before that. An interrupt during a sleep exits through the empty catch. An interrupt
     * during a request leaves the flag set, so the next sleep throws at once.
     */
    class SessionCheck extends Thread {
        @Override
        public void run() {
            Log.v(LOG_TAG, "session check!!!!!!!!");
            try {
                while (true) {
                    if (checkSession) {
                        Log.v(LOG_TAG, "session interval check!!!!!!!!");
                        requestSessionView(viewId, sessionid, fortuneid);
                        Thread.sleep(2000);
                    } else {
                        Thread.sleep(1000);
                    }
                    if (checkSessionFinish) {
                        break;
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    }
}
