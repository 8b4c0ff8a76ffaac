/*
 * Builds the screen a customer sees before starting an audio or video call with the fortune passed
 * in the launching intent: the fortune's name, its thumbnail or a playable video, and a
 * placeholder rate line. onCreate reads the member id from the LoginPref preferences, fills the
 * views from the intent extra and calls prepareFortune. prepareFortune posts the fortune and
 * member ids to the server and uses the first returned entry to rewrite the rate line and set the
 * status icon and call buttons. Only an entry with status "a" gets working call buttons; a tap
 * either opens a login dialog or sends a call-confirm request and records the call type and entry.
 * callConfirmCallBack reads that recorded state to open CustomerCallActivity or to show a purchase
 * dialog, depending on the returned status code, and many of these steps also log Firebase
 * Analytics events.
 */
package com.dormero.horotalk.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dormero.horotalk.FortuneReviewActivity;
import com.dormero.horotalk.FortuneScheduleActivity;
import com.dormero.horotalk.R;
import com.dormero.horotalk.common.callback.CallbackCustomerCall;
import com.dormero.horotalk.common.domain.CdrList;
import com.dormero.horotalk.common.domain.FortuneList;
import com.dormero.horotalk.common.domain.HoroSession;
import com.dormero.horotalk.common.service.CallServiceClient;
import com.dormero.horotalk.ui.pojo.Fortune;

import cz.msebera.android.httpclient.Header;

public class CallPrepareActivity extends AppCompatActivity implements CallbackCustomerCall {

    private static final String TAG = "CallPrepareActivity";
    /**
     * Name of the shared preferences file that onCreate reads the stored "memberId" from.
     */
    public static final String PREFS_NAME = "LoginPref";
    private TextView buyPackage;
    private TextView fortuneHistory;
    private TextView currentCredit;
    /**
     * Fortune read by the button listeners for its id, name and thumbnail; onCreate sets it from
     * the intent extra, or setForTune replaces it.
     */
    private Fortune fortune;
    private TextView fortuneReview;
    private TextView fortuneSchedule;
    /**
     * Id sent to the server in prepareFortune and passed on by the review and schedule buttons.
     */
    private String fortuneId;
    private CallServiceClient callServiceClient;
    private ProgressDialog progDailog;
    private String memberid;
    /**
     * Holds this activity so the anonymous click listeners, where "this" would be the listener,
     * can pass the activity to requestCallConfirm as the callback.
     */
    private CallbackCustomerCall callbackCustomerCall;
    /**
     * Either "audio" or "video", set by the call button that was tapped and forwarded by
     * callConfirmCallBack to CustomerCallActivity.
     */
    private String calltype;
    /**
     * Server entry of the fortune being called, recorded together with calltype and later put into
     * the CustomerCallActivity intent and the analytics bundles.
     */
    private FortuneList.FortuneDto selectedFortuneDto;
    private MediaController mc;
    private VideoView roundedVideoView;
    private RelativeLayout relativeLayout2;
    private ImageView playIcon;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Replaces the fortune the button listeners read; onCreate assigns the same field from the
     * intent extra.
     */
    public void setForTune(Fortune fortune) {
        this.fortune = fortune;
    }

    @Override
    public void onBackPressed() {
        // Rewinds and stops the video before the activity goes away, so a clip that is still
        // playing does not keep its player running.
        roundedVideoView.seekTo(0);
        roundedVideoView.stopPlayback();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_prepare);
        // Set before any listener exists, because the call buttons pass this field rather than the
        // anonymous listener.
        callbackCustomerCall = this;
        callServiceClient = new CallServiceClient();

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Get the logged-in member id
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        // Mode 0 is MODE_PRIVATE. memberid stays null when no "memberId" was stored, and the value
        // "-1" is treated later as the case that needs the login dialog.
        memberid = settings.getString("memberId", null);
        Bundle bundle = new Bundle();
        bundle.putString("memberid", memberid);
        // Log event to analytics
        mFirebaseAnalytics.logEvent("scr_fortune_profile", bundle);

        Bundle bundleParameter = new Bundle();
        bundleParameter.putString("screen_name", "FortuneProfile");
        mFirebaseAnalytics.logEvent("screenview", bundleParameter);

        TextView fortuneNameTitle = (TextView) findViewById(R.id.fortuneNameTitle);
        final ImageView roundedImageView = (ImageView) findViewById(R.id.roundedImageView);
        roundedVideoView = (VideoView) findViewById(R.id.roundedVideoView);
        playIcon = (ImageView) findViewById(R.id.playIcon);
        relativeLayout2 = (RelativeLayout) findViewById(R.id.relativeLayout2);
        currentCredit = (TextView) findViewById(R.id.currentCredit);
        Intent intent = getIntent();

        // Without a "fortune" extra, the name, media and rate views keep their layout state and
        // prepareFortune is never called, so the status icon and call buttons are never set up.
        if(intent.getSerializableExtra("fortune")!=null){
            // This local shadows the field; the field is assigned from it further down so that the
            // button listeners can reach the same object.
            final Fortune fortune = (Fortune)intent.getSerializableExtra("fortune");
            fortuneNameTitle.setText(fortune.fortuneName);
            // A non-empty video link gets a thumbnail with a play icon on top, and a tap swaps in
            // the video; with a null or empty link, the else branch shows only the thumbnail.
            if (fortune.fortuneVdo != null && !"".equalsIgnoreCase(fortune.fortuneVdo)) {
                Glide.with(this).load(fortune.fortuneThumbnail).into(roundedImageView);
                roundedVideoView.setVisibility(View.GONE);
                roundedImageView.setVisibility(View.VISIBLE);
                playIcon.setVisibility(View.VISIBLE);
                // Raises the icon above its sibling views so it is drawn over the thumbnail and
                // receives the tap.
                playIcon.bringToFront();
                playIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    // On tap the video view replaces the thumbnail and icon, and a new
                    // MediaController is built and attached for this playback each time.
                    playIcon.setVisibility(View.GONE);
                    roundedVideoView.setVisibility(View.VISIBLE);
                    roundedImageView.setVisibility(View.GONE);
                    mc = new MediaController(CallPrepareActivity.this);
                    mc.setAnchorView(roundedVideoView);
                    mc.setMediaPlayer(roundedVideoView);
                    // Stops any player left from an earlier tap before the URI is set again, so
                    // each tap starts from a fresh load.
                    roundedVideoView.stopPlayback();
                    roundedVideoView.setMediaController(mc);
                    roundedVideoView.setVideoURI(Uri.parse(fortune.fortuneVdo));
                    roundedVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                    {
                        @Override
                        public void onPrepared(MediaPlayer mp)
                        {
                            // The buffering listener attached once the video is prepared has an
                            // empty body, so buffering progress changes nothing on screen.
                            mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
                            {
                                @Override
                                public void onBufferingUpdate(MediaPlayer mp, int percent)
                                {
                                }
                            });
                        }
                    });
                    roundedVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                    {
                        @Override
                        public void onCompletion(MediaPlayer mp)
                        {
                            // After the clip ends, the player is reset, the URI is loaded again
                            // and started then paused at once, and the thumbnail and play icon
                            // come back, so the screen returns to its state before the first tap.
                            mp.reset();
                            roundedVideoView.stopPlayback();
                            roundedVideoView.setVideoURI(Uri.parse(fortune.fortuneVdo));
                            roundedVideoView.start();
                            roundedVideoView.pause();
                            roundedImageView.setVisibility(View.VISIBLE);
                            roundedVideoView.setVisibility(View.GONE);
                            playIcon.setVisibility(View.VISIBLE);
                            playIcon.bringToFront();

                        }
                    });

                    roundedVideoView.start();

                    }
                });
            } else {
                Glide.with(this).load(fortune.fortuneThumbnail).into(roundedImageView);
                roundedVideoView.setVisibility(View.GONE);
                roundedImageView.setVisibility(View.VISIBLE);
                playIcon.setVisibility(View.GONE);
            }

            // Placeholder rate line with zero minutes; prepareFortune overwrites it with the
            // server's rate and estimated minutes once a 200 response is parsed.
            currentCredit.setText("ค่าบริการ "+fortune.fortuneRate+" เครดิต/นาที คุยได้ 0 นาที");
            fortuneId = fortune.fortuneId;
            this.fortune = fortune;
            prepareFortune(fortuneId);
        }

        // buyPackage and the other three views are found as Buttons but kept in TextView fields,
        // which is enough for setting click listeners.
        buyPackage = (Button) findViewById(R.id.buyPackage);
        buyPackage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("memberid", memberid);
                bundle.putString("fortuneid",fortune.fortuneId);
                // The analytics bundle reads fortune.fortuneId, so this listener depends on the
                // fortune field having been set in onCreate or through setForTune.
                mFirebaseAnalytics.logEvent("evt_purchase_from_fortune", bundle);

                Intent intent = new Intent(getApplication(), MainActivity.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, an existing MainActivity in the task is brought
                // forward and the activities above it are closed; the "buyPackage" extra tells it
                // to open the package purchase, and finish removes this screen too.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("buyPackage", true);
                startActivity(intent);
                finish();
            }
        });
        fortuneHistory = (Button) findViewById(R.id.fortuneHistory);
        fortuneHistory.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("memberid", memberid);
                bundle.putString("fortuneid",fortune.fortuneId);
                mFirebaseAnalytics.logEvent("evt_go_profile_from_fortune_scr", bundle);

                // Opens the fortune's detail screen by id; unlike the buy button, this screen is
                // not finished, so Back returns here.
                final Intent intent = new Intent(getApplication(), FortuneDetailActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("fortuneid", fortune.fortuneId);
                startActivity(intent);
            }
        });
        fortuneReview = (Button) findViewById(R.id.fortuneReview);
        fortuneReview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The review screen gets the id from the fortuneId field, and the name and
                // thumbnail from the fortune object.
                Intent intent = new Intent(getApplication(), FortuneReviewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("fortuneReview", true);
                intent.putExtra("fortuneid", fortuneId);
                intent.putExtra("fortunename", fortune.fortuneName);
                intent.putExtra("fortuneimage", fortune.getFortuneThumbnail());
                startActivity(intent);


            }
        });

        fortuneSchedule = (Button) findViewById(R.id.fortuneSchedule);
        fortuneSchedule.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The schedule screen receives the same "fortuneReview" flag and id and name
                // extras as the review screen, but no thumbnail.
                Intent intent = new Intent(getApplication(), FortuneScheduleActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("fortuneReview", true);
                intent.putExtra("fortuneid", fortuneId);
                intent.putExtra("fortunename", fortune.fortuneName);
                startActivity(intent);


            }
        });


    }

    /**
     * Posts the fortune id and member id as form parameters and handles the reply asynchronously.
     * The response handler's callbacks run on the thread that made the request, here the UI
     * thread, which is why they can update views directly. Only a 200 reply with a parsable body
     * changes the rate line, status icon and call buttons.
     */
    private void prepareFortune(final String fortuneid) {

        AsyncHttpClient client = new AsyncHttpClient();

        RequestParams paramReq = new RequestParams();
        paramReq.add("fortuneid",fortuneid);
        paramReq.add("memberid", memberid);

        client.post("https://api2.fortune-service.example" + "/fortune/list", paramReq, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Logs the whole response body as text, before the status code is checked.
                Log.v(TAG, "statusCode["+statusCode+"], index="+new String(response));

                // Non-200 success codes are reported as a toast, and so are network or HTTP errors
                // (onFailure); the screen then keeps the placeholder rate with the call buttons in
                // their layout state.
                if (statusCode == 200) {
                    try {
                        Gson gson = new Gson();
                        // Gson returns null for an empty body, which skips the whole update below;
                        // malformed JSON throws and is caught by the catch block further down.
                        FortuneList fortuneDtoList = gson.fromJson(new String(response), FortuneList.class);
                        if (fortuneDtoList != null) {
                            // Only the first entry of the returned list is used. The request is
                            // made for the single fortune id, and this entry supplies the session
                            // id used when a call is requested.
                            final FortuneList.FortuneDto fortuneDto = fortuneDtoList.fortunes.get(0);
                            // The estimated minutes fall back to 0 when the server omits them. For
                            // example, rate 20 with estMinute 15 gives a line showing 20 credits
                            // per minute and 15 minutes, while rate 20 with no estMinute gives 20
                            // and 0.
                            currentCredit.setText("ค่าบริการ "+fortuneDto.fortuneRate+" เครดิต/นาที คุยได้ "+(fortuneDto.estMinute!=null?fortuneDto.estMinute.intValue():0)+" นาที");
                            ImageView fortuneStatus = (ImageView) findViewById(R.id.fortuneStatus);
                            final ImageButton videoCallButton = (ImageButton) findViewById(R.id.videoCallButton);
                            final ImageButton audioCallButton = (ImageButton) findViewById(R.id.audioCallButton);
                            // Adds the press-dimming touch feedback to both buttons in every
                            // status branch, including the ones whose buttons do nothing on tap.
                            bindImageButtonAlpha(videoCallButton);
                            bindImageButtonAlpha(audioCallButton);
                                // Both buttons are hidden first; each status branch below shows
                                // them again with either the active or the disabled image.
                                audioCallButton.setVisibility(View.INVISIBLE);
                                videoCallButton.setVisibility(View.INVISIBLE);
                            // The match ignores case, so "A" also counts as online. A null status
                            // matches none of the literals and falls into the final offline
                            // branch.
                            if ("a".equalsIgnoreCase(fortuneDto.fortuneStatus)) {

                                Bundle bundle = new Bundle();
                                bundle.putString("memberid", memberid);
                                bundle.putString("fortuneid",fortuneDto.fortuneId);
                                mFirebaseAnalytics.logEvent("scr_fortune_online", bundle);

                                Bundle bundleParameter = new Bundle();
                                bundleParameter.putString("screen_name", "screen_fortune_online");
                                mFirebaseAnalytics.logEvent("screenview", bundleParameter);

                                fortuneStatus.setImageResource(R.drawable.online_icn);

                                audioCallButton.setVisibility(View.VISIBLE);
                                audioCallButton.setImageResource(R.drawable.voicecall_button);
                                audioCallButton.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        // A member id of "-1" gets the login dialog instead of a
                                        // call request. setCancelable(false) means the dialog
                                        // closes only through one of its two buttons.
                                        if(memberid.equalsIgnoreCase("-1")) {
                                            new AlertDialog.Builder(CallPrepareActivity.this)
                                                    .setCancelable(false)
                                                    .setTitle("Warning")
                                                    .setMessage(R.string.call_login_require_title)
                                                    .setIcon(android.R.drawable.ic_menu_call)

                                                    .setPositiveButton(R.string.call_login_require_go, new DialogInterface.OnClickListener() {

                                                        public void onClick(DialogInterface dialog, int whichButton) {

                                                            // LoginActivity is opened without finishing this
                                                            // screen, so the user comes back here after logging
                                                            // in; the member id is only read again if onCreate
                                                            // runs again.
                                                            Intent intent = new Intent(getApplication(), LoginActivity.class);
                                                            startActivity(intent);

                                                        }
                                                    })
                                                    .setNegativeButton(R.string.call_login_require_dismiss, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                        }
                                                    })
                                                    .show()
                                            ;

                                        } else {
                                            // The request carries the entry's session id. The call
                                            // type and entry recorded after it are what
                                            // callConfirmCallBack forwards to
                                            // CustomerCallActivity.
                                            callServiceClient.requestCallConfirm(callbackCustomerCall, memberid, fortuneDto.sessionId);
                                            calltype = "audio";
                                            selectedFortuneDto = fortuneDto;
                                        }
                                    }
                                });

                                videoCallButton.setVisibility(View.VISIBLE);
                                videoCallButton.setImageResource(R.drawable.vdocall_button);
                                videoCallButton.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        // Same login check and dialog as the audio button; only
                                        // the recorded call type differs.
                                        if(memberid.equalsIgnoreCase("-1")) {
                                            new AlertDialog.Builder(CallPrepareActivity.this)
                                                    .setCancelable(false)
                                                    .setTitle("Warning")
                                                    .setMessage(R.string.call_login_require_title)
                                                    .setIcon(android.R.drawable.ic_menu_call)

                                                    .setPositiveButton(R.string.call_login_require_go, new DialogInterface.OnClickListener() {

                                                        public void onClick(DialogInterface dialog, int whichButton) {

                                                            Intent intent = new Intent(getApplication(), LoginActivity.class);
                                                            startActivity(intent);

                                                        }
                                                    })
                                                    .setNegativeButton(R.string.call_login_require_dismiss, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                        }
                                                    })
                                                    .show()
                                            ;

                                        } else {
                                            // Identical request to the audio button; only calltype
                                            // is "video", which CustomerCallActivity receives as
                                            // its "calltype" extra.
                                            callServiceClient.requestCallConfirm(callbackCustomerCall, memberid, fortuneDto.sessionId);
                                            calltype = "video";
                                            selectedFortuneDto = fortuneDto;
                                        }
                                    }
                                });

                            } else if ("w".equalsIgnoreCase(fortuneDto.fortuneStatus) ||
                                    "b".equalsIgnoreCase(fortuneDto.fortuneStatus)) {

                                Bundle bundle = new Bundle();
                                bundle.putString("memberid", memberid);
                                bundle.putString("fortuneid",fortuneDto.fortuneId);
                                mFirebaseAnalytics.logEvent("screen_fortune_busy", bundle);

                                fortuneStatus.setImageResource(R.drawable.busy_icn);

                                videoCallButton.setImageResource(R.drawable.vdocall_button_disable);
                                audioCallButton.setImageResource(R.drawable.voicecall_button_disable);
                                audioCallButton.setVisibility(View.VISIBLE);
                                videoCallButton.setVisibility(View.VISIBLE);

                            } else {

                                // Any other status, including null, is handled as offline: offline
                                // icon, disabled images and no click listeners.
                                Bundle bundle = new Bundle();
                                bundle.putString("memberid", memberid);
                                bundle.putString("fortuneid",fortuneDto.fortuneId);
                                mFirebaseAnalytics.logEvent("scr_fortune_offline", bundle);

                                Bundle bundleParameter = new Bundle();
                                bundleParameter.putString("screen_name", "screen_fortune_offline");
                                mFirebaseAnalytics.logEvent("screenview", bundleParameter);

                                fortuneStatus.setImageResource(R.drawable.offline_icn);
                                videoCallButton.setImageResource(R.drawable.vdocall_button_disable);
                                audioCallButton.setImageResource(R.drawable.voicecall_button_disable);
                                audioCallButton.setVisibility(View.VISIBLE);
                                videoCallButton.setVisibility(View.VISIBLE);
                            }
                            // The status icon stays hidden until a response has been parsed,
                            // whatever the status turns out to be.
                            fortuneStatus.setVisibility(View.VISIBLE);
                        }

                    } catch (Exception ex) {
                        // Covers parse errors and any runtime error while applying the entry, such
                        // as an empty fortunes list; the message text is shown to the user as is.
                        Toast.makeText(getApplication(), "ERROR :" + ex.getMessage(), Toast.LENGTH_LONG).show();
                    }

                } else {

                    Toast.makeText(getApplication(), "ERROR statuscode is " + statusCode, Toast.LENGTH_LONG).show();

                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Network errors and non-2xx HTTP replies end up here; the screen keeps the
                // placeholder rate line and the hidden status icon.
                Toast.makeText(getApplication(), "Failure to communicate with server", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onRetry(int retryNo) {
            }

        });
    }

    /**
     * Dims an image button while it is pressed: ACTION_DOWN sets alpha to 0.5 and ACTION_UP sets
     * it back to 1.0. A null view is ignored.
     */
    private void bindImageButtonAlpha(final ImageButton view) {
        if (view != null) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // PRESSED
                        Log.d("Pressed", "Button pressed");
                        view.setAlpha(new Float("0.5"));
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // RELEASED
                        Log.d("Released", "Button released");
                        view.setAlpha(new Float("1.0"));
                    }
                    // Returning false leaves the event unconsumed, so the button's own click
                    // handling still runs after the alpha change.
                    return false;
                }
            });
        }
    }

    /**
     * This and the following CallbackCustomerCall methods have empty bodies here; the only
     * callback that does anything on this screen is callConfirmCallBack.
     */
    @Override
    public void acceptCallCallBack(HoroSession horoSession) {

    }
    @Override
    public void rejectCallCallBack(HoroSession horoSession) {

    }
    @Override
    public void ackRingingCallBack(HoroSession horoSession) {

    }
    @Override
    public void sessionViewCallBack(HoroSession horoSession) {

    }

    @Override
    public void makeCallCallBack(HoroSession horoSession) {

    }

    @Override
    public void interimCallBack(HoroSession horoSession) {

    }

    @Override
    public void connectCallCallBack(HoroSession horoSession) {

    }

    @Override
    public void hangupCallCallBack(HoroSession horoSession) {

    }

    @Override
    public void listCdrByCustomerCallBack(CdrList cdrList) {

    }

    @Override
    public void listCdrByFortuneCallBack(CdrList cdrList) {

    }

    @Override
    public void ringingCallCallBack(HoroSession horoSession) {

    }

    @Override
    public void ratingCallCallBack(HoroSession horoSession) {

    }

    /**
     * Handles the reply to requestCallConfirm, using the calltype and selectedFortuneDto recorded
     * by the tapped button. A null session, or any status code other than 0, 1003 and -2006, only
     * gets the log line or nothing at all.
     */
    @Override
    public void callConfirmCallBack(HoroSession horoSession) {
        if (horoSession != null) {
            Log.v(TAG, "statuscode [" + horoSession.statusCode + "]");
            // Status 0 opens the call screen with the recorded entry and call type, and finishes
            // this screen so Back does not return to it.
            if (horoSession.statusCode == 0) {
                Intent intent = new Intent(getApplication(), CustomerCallActivity.class);
                intent.putExtra("fortune", selectedFortuneDto);
                intent.putExtra("calltype", calltype);
                startActivity(intent);
                finish();
            } else if (horoSession.statusCode == 1003) {
                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle("Warning")
                        .setMessage(horoSession.description)
                        .setIcon(android.R.drawable.ic_menu_call)

                        .setPositiveButton(R.string.call_prepare_alert_buy_title, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Bundle bundle = new Bundle();
                                bundle.putString("memberid", memberid);
                                bundle.putString("fortuneid",selectedFortuneDto.fortuneId);
                                mFirebaseAnalytics.logEvent("event_balance_notenough_purchase", bundle);

                                // The buy choice goes to MainActivity with the "buyPackage" flag,
                                // just like the buy package button.
                                Intent intent = new Intent(getApplication(), MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("buyPackage", true);
                                startActivity(intent);
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.call_prepare_alert_ignore_title, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Bundle bundle = new Bundle();
                                bundle.putString("memberid", memberid);
                                bundle.putString("fortuneid",selectedFortuneDto.fortuneId);
                                mFirebaseAnalytics.logEvent("event_balance_not_enough_discard", bundle);

                                // The ignore choice still opens the call screen with the recorded
                                // entry and call type, the same as status 0.
                                Intent intent = new Intent(getApplication(), CustomerCallActivity.class);
                                intent.putExtra("fortune", selectedFortuneDto);
                                intent.putExtra("calltype", calltype);
                                startActivity(intent);
                                finish();
                            }
                        })
                        .show()
                ;
            } else if (horoSession.statusCode == -2006) {

                Bundle bundle = new Bundle();
                bundle.putString("memberid", memberid);
                bundle.putString("fortuneid",selectedFortuneDto.fortuneId);
                mFirebaseAnalytics.logEvent("evt_no_credit_pop", bundle);

                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle("Warning")
                        .setMessage(horoSession.description)
                        .setIcon(android.R.drawable.ic_menu_call)

                        .setPositiveButton(R.string.call_prepare_alert_buy_title, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Bundle bundle = new Bundle();
                                bundle.putString("memberid", memberid);
                                bundle.putString("fortuneid",selectedFortuneDto.fortuneId);
                                mFirebaseAnalytics.logEvent("evt_no_credit_pop_go_purchase", bundle);

                                // Buying leads to the same MainActivity purchase route as for
                                // status 1003.
                                Intent intent = new Intent(getApplication(), MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("buyPackage", true);
                                startActivity(intent);
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.call_prepare_alert_ignore_title, new DialogInterface.OnClickListener() {
                            // Unlike status 1003, ignoring here only logs the choice and stays on
                            // this screen, so no call is started.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Bundle bundle = new Bundle();
                                bundle.putString("memberid", memberid);
                                bundle.putString("fortuneid",selectedFortuneDto.fortuneId);
                                mFirebaseAnalytics.logEvent("evt_no_credit_pop_go_discard", bundle);

                            }
                        })
                        .show();
            }


        }
    }
}
