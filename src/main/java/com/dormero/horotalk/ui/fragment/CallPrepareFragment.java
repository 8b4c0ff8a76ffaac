/*
 * Shows one fortune in a dialog without a title bar, asks a server for that fortune's current
 * status, and then sets up the dialog's buttons to match it. onCreate reads the stored member id
 * and logs analytics. onCreateView fills in the name and thumbnail and calls prepareFortune, whose
 * response handler stores the first returned fortune in selectedFortuneDto and attaches the button
 * listeners. callConfirmCallBack is the only callback with a body. It reads selectedFortuneDto and
 * calltype to open the call screen or show a balance dialog, so it depends on the status reply
 * having been parsed first.
 */
package com.dormero.horotalk.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dormero.horotalk.FortuneScheduleActivity;
import com.dormero.horotalk.R;
import com.dormero.horotalk.activity.CustomerCallActivity;
import com.dormero.horotalk.activity.FortuneDetailActivity;
import com.dormero.horotalk.activity.LoginActivity;
import com.dormero.horotalk.activity.MainActivity;
import com.dormero.horotalk.common.callback.CallbackCustomerCall;
import com.dormero.horotalk.common.domain.CdrList;
import com.dormero.horotalk.common.domain.FortuneList;
import com.dormero.horotalk.common.domain.HoroSession;
import com.dormero.horotalk.common.service.CallServiceClient;
import com.dormero.horotalk.ui.pojo.Fortune;

import cz.msebera.android.httpclient.Header;

public class CallPrepareFragment extends DialogFragment implements CallbackCustomerCall {

    /**
     * Source of the name and thumbnail shown. It is set through setForTune before display or,
     * failing that, taken from the "fortune" argument in onCreateView.
     */
    private Fortune fortune;
    /**
     * Preferences file that holds the stored memberId; it is opened with mode 0, which keeps it
     * private to the app.
     */
    public static final String PREFS_NAME = "LoginPref";
    /**
     * First entry of the status reply, null until a 200 response from prepareFortune is parsed.
     * callConfirmCallBack sends it as an extra of the call screen, and its dialog handlers read
     * its fortuneId.
     */
    private FortuneList.FortuneDto selectedFortuneDto;
    /**
     * Read once in onCreate, so a login made while this dialog stays open is not seen here.
     */
    private String memberid;
    private String calltype;
    private static final String TAG = "CallPrepareFragment";
    private CallServiceClient callServiceClient;
    private CallbackCustomerCall callbackCustomerCall;
    /**
     * Created in onCreate, and every listener below logs through it, so none of them may run
     * before onCreate.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * onCreateView reads this only once, so it must be set before the view is created. A later
     * call changes nothing on screen, but it does change the name the cancel button sends, because
     * that button reads the field at click time.
     */
    public void setForTune(Fortune fortune) {
        this.fortune = fortune;
    }

    private View mainView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the dialog title; theme 0 keeps the default dialog theme for that style.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        // memberId is null when no login has been stored. The call button handlers compare it
        // null-safely, so a tap then does nothing.
        SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, 0);
        memberid = settings.getString("memberId", null);
        callbackCustomerCall = this;
        callServiceClient = new CallServiceClient();

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.getContext());

        // Logs the profile screen with the member id, then a generic screenview event that carries
        // only the screen name.
        Bundle bundle = new Bundle();
        bundle.putString("memberid", memberid);
        mFirebaseAnalytics.logEvent("scr_fortune_profile", bundle);

        Bundle bundleParameter = new Bundle();
        bundleParameter.putString("screen_name", "FortuneProfile");
        mFirebaseAnalytics.logEvent("screenview", bundleParameter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Two fortunes are in play. The local one from the arguments supplies the id for the
        // request. The field set through setForTune supplies the name and thumbnail; when the
        // system recreated the fragment without the setter, the one from the arguments stands in.
        Fortune fortune = (Fortune) getArguments().getSerializable("fortune");
        if (this.fortune == null) this.fortune = fortune;
        // attachToRoot is false because the fragment framework attaches the returned view, not
        // this method.
        mainView = inflater.inflate(R.layout.fragment_call_prepare, container, false);
        TextView name = (TextView) mainView.findViewById(R.id.fortuneName);
        name.setText(this.fortune.fortuneName);
        ImageView iv = (ImageView) mainView.findViewById(R.id.fortune_image);
        // The thumbnail loads asynchronously into iv, while the name above is set at once.
        Glide.with(this.getContext()).load(this.fortune.getFortuneThumbnail()).into(iv);
        // The id comes from the argument copy even when setForTune supplied a different fortune,
        // so a missing "fortune" argument fails here with a NullPointerException.
        prepareFortune(fortune.getFortuneId());

        return mainView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }


    /**
     * Builds a listener that logs the discard event and then dismisses this dialog.
     */
    private View.OnClickListener onCloseClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("memberid", CallPrepareFragment.this.memberid);
                mFirebaseAnalytics.logEvent("evt_fortune_scr_discard", bundle);

                CallPrepareFragment.this.dismiss();

            }
        };
    }

    /**
     * Builds a listener that shows msg as a short toast and does nothing else.
     */
    private View.OnClickListener onClickListener(final String msg) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Sends fortuneid as a form field in a POST, and the reply drives all of the button setup
     * below. fortuneid is final so that the nested click handlers can capture it.
     */
    private void prepareFortune(final String fortuneid) {

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams paramReq = new RequestParams();
        paramReq.add("fortuneid", fortuneid);
        client.post("https://api2.fortune-app.example/fortune/list", paramReq, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                // Logs the whole body before the status check, whatever the code.
                Log.v(TAG, "index=" + new String(response));

                // Only 200 is parsed; any other status that reaches onSuccess shows a long toast
                // with the code instead.
                if (statusCode == 200) {
                    // An exception anywhere in this block, for instance get(0) on an empty
                    // fortunes list, stops the setup at that point with no message. Views changed
                    // before that point keep their changes.
                    try {
                        Gson gson = new Gson();
                        FortuneList fortuneDtoList = gson.fromJson(new String(response), FortuneList.class);
                        // Gson returns null for an empty body, which leaves the screen as it was
                        // inflated.
                        if (fortuneDtoList != null) {
                            // Only the first entry is used, since the request names a single
                            // fortune id. It is saved for callConfirmCallBack.
                            FortuneList.FortuneDto fortuneDto = fortuneDtoList.fortunes.get(0);
                            selectedFortuneDto = fortuneDto;

                            // Lookups go through mainView, which onCreateView assigns before it
                            // starts the request.
                            ImageView fortuneStatus = (ImageView) mainView.findViewById(R.id.fortuneStatus);
                            ImageButton videoCallButton = (ImageButton) mainView.findViewById(R.id.videoCallButton);
                            ImageButton audioCallButton = (ImageButton) mainView.findViewById(R.id.audioCallButton);
                            ImageButton fortuneHistory = (ImageButton) mainView.findViewById(R.id.fortuneHistory);
                            ImageButton buyPackage = (ImageButton) mainView.findViewById(R.id.buyPackage);
                            // Each button is dimmed while pressed; see bindImageButtonAlpha.
                            bindImageButtonAlpha(videoCallButton);
                            bindImageButtonAlpha(audioCallButton);
                            bindImageButtonAlpha(fortuneHistory);
                            bindImageButtonAlpha(buyPackage);

                            // Both call buttons start hidden, and every status branch below makes
                            // them visible again, so they appear only once a status is known.
                            audioCallButton.setVisibility(ImageButton.INVISIBLE);
                            videoCallButton.setVisibility(ImageButton.INVISIBLE);

                            // Cancel does not dismiss the dialog. It opens the schedule screen in
                            // review mode for this fortune, passing the id and the name current at
                            // click time.
                            Button btn = (Button) mainView.findViewById(R.id.cancelBtn);
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(CallPrepareFragment.this.getContext(), FortuneScheduleActivity.class);
                                    // setFlags replaces any earlier flags. CLEAR_TOP closes the
                                    // activities above an existing instance of the target in the
                                    // task.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("fortuneReview", true);
                                    intent.putExtra("fortuneid", fortuneid);
                                    intent.putExtra("fortunename", CallPrepareFragment.this.fortune.fortuneName);
                                    startActivity(intent);
                                }
                            });

                            // Logs the purchase event, dismisses this dialog, then opens
                            // MainActivity with buyPackage set.
                            buyPackage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("memberid", CallPrepareFragment.this.memberid);
                                    bundle.putString("fortuneid", fortuneid);
                                    mFirebaseAnalytics.logEvent("evt_purchase_from_fortune", bundle);

                                    CallPrepareFragment.this.dismiss();
                                    Intent intent = new Intent(CallPrepareFragment.this.getContext(), MainActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("buyPackage", true);
                                    startActivity(intent);

                                }
                            });

                            // History opens the fortune's detail screen by id and, unlike buy,
                            // leaves this dialog open.
                            fortuneHistory.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("memberid", CallPrepareFragment.this.memberid);
                                    bundle.putString("fortuneid", fortuneid);
                                    mFirebaseAnalytics.logEvent("evt_go_profile_from_fortune_scr", bundle);

                                    Intent intent = new Intent(CallPrepareFragment.this.getContext(), FortuneDetailActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("fortuneid", fortuneid);

                                    startActivity(intent);

                                }
                            });

                            // Status is matched without regard to case. "a" or "A" means online,
                            // "w" or "b" means busy, and anything else falls to offline, null
                            // included, since equalsIgnoreCase(null) is false.
                            if ("a".equalsIgnoreCase(fortuneDto.fortuneStatus)) {//alive
                                Bundle bundle = new Bundle();
                                bundle.putString("memberid", CallPrepareFragment.this.memberid);
                                bundle.putString("fortuneid", fortuneDto.fortuneId);
                                // Online logs its own event plus a screenview carrying the online
                                // screen name.
                                mFirebaseAnalytics.logEvent("scr_fortune_online", bundle);

                                Bundle bundleParameter = new Bundle();
                                bundleParameter.putString("screen_name", "screen_fortune_online");
                                mFirebaseAnalytics.logEvent("screenview", bundleParameter);
                                fortuneStatus.setImageResource(R.drawable.online_icn);

                                // Only this branch attaches click listeners to the call buttons.
                                // In the other two branches the buttons show a disabled image, and
                                // only the touch dimming reacts to them.
                                audioCallButton.setVisibility(ImageButton.VISIBLE);
                                audioCallButton.setImageResource(R.drawable.voicecall_button);
                                audioCallButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Acts only for a stored id of "-1". It shows an alert
                                        // that neither back nor an outside tap can close; its go
                                        // button opens LoginActivity over this dialog, and its
                                        // dismiss button just closes the alert. Any other id
                                        // leaves the tap with no effect here.
                                        if ("-1".equalsIgnoreCase(memberid)) {
                                            new AlertDialog.Builder(getActivity())
                                                    .setCancelable(false)
                                                    .setTitle("Warning")
                                                    .setMessage(R.string.call_login_require_title)
                                                    .setIcon(android.R.drawable.ic_menu_call)
                                                    .setPositiveButton(R.string.call_login_require_go,
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                                                                    startActivity(intent);
                                                                }
                                                            }).setNegativeButton(R.string.call_login_require_dismiss,
                                                    new DialogInterface.OnClickListener() {
                                                        // An AlertDialog button closes its alert by itself,
                                                        // so this handler needs no code.
                                                        public void onClick(DialogInterface dialog, int whichButton) {

                                                        }
                                                    }).show();
                                        }
                                    }
                                });


                                videoCallButton.setVisibility(ImageButton.VISIBLE);

                                videoCallButton.setImageResource(R.drawable.vdocall_button);
                                videoCallButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Same check and login dialog as the audio button above.
                                        if ("-1".equalsIgnoreCase(memberid)) {
                                            new AlertDialog.Builder(getActivity())
                                                    .setCancelable(false)
                                                    .setTitle("Warning")
                                                    .setMessage(R.string.call_login_require_title)
                                                    .setIcon(android.R.drawable.ic_menu_call)
                                                    .setPositiveButton(R.string.call_login_require_go,
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                                                                    startActivity(intent);
                                                                }
                                                            }).setNegativeButton(R.string.call_login_require_dismiss,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {

                                                        }
                                                    }).show();
                                        }
                                    }
                                });


                            } else if ("w".equalsIgnoreCase(fortuneDto.fortuneStatus) || "b".equalsIgnoreCase(fortuneDto.fortuneStatus)) {//wait status
                                // Busy logs its own event but not the screenview event that the
                                // other two branches send.
                                Bundle bundle = new Bundle();
                                bundle.putString("memberid", CallPrepareFragment.this.memberid);
                                bundle.putString("fortuneid", fortuneDto.fortuneId);
                                mFirebaseAnalytics.logEvent("screen_fortune_busy", bundle);
                                fortuneStatus.setImageResource(R.drawable.busy_icn);

                                // Both buttons take the video-call disabled image and then become
                                // visible with no click listener.
                                videoCallButton.setImageResource(R.drawable.vdocall_button_disable);
                                audioCallButton.setImageResource(R.drawable.vdocall_button_disable);
                                audioCallButton.setVisibility(ImageButton.VISIBLE);
                                videoCallButton.setVisibility(ImageButton.VISIBLE);
                            } else {//offline status
                                Bundle bundle = new Bundle();
                                bundle.putString("memberid", CallPrepareFragment.this.memberid);
                                bundle.putString("fortuneid", fortuneDto.fortuneId);
                                mFirebaseAnalytics.logEvent("scr_fortune_offline", bundle);
                                Bundle bundleParameter = new Bundle();
                                bundleParameter.putString("screen_name", "screen_fortune_offline");
                                mFirebaseAnalytics.logEvent("screenview", bundleParameter);
                                // Offline shows the offline icon and the same disabled buttons as
                                // busy.
                                fortuneStatus.setImageResource(R.drawable.offline_icn);

                                videoCallButton.setImageResource(R.drawable.vdocall_button_disable);
                                audioCallButton.setImageResource(R.drawable.vdocall_button_disable);
                                audioCallButton.setVisibility(ImageButton.VISIBLE);
                                videoCallButton.setVisibility(ImageButton.VISIBLE);

                            }
                            // The status icon appears only after one of the branches above has
                            // run, that is, only after a parse that got this far.
                            fortuneStatus.setVisibility(ImageView.VISIBLE);
                        }
                    } catch (Exception e) {

                    }

                } else
                    Toast.makeText(getContext(), "ERROR statuscode is " + statusCode, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onRetry(int retryNo) {

            }

            // Network errors and non-2xx replies end here with no message, leaving the buttons as
            // inflated and selectedFortuneDto unset.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

            }


        });
    }

    /**
     * A null button is skipped, so a missing view does not fail at this point.
     */
    private void bindImageButtonAlpha(final ImageButton view) {
        if (view != null)

            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Log.d("Pressed", "Button pressed");
                        // Alpha 0.5 while pressed, back to 1.0 on release or when the touch is
                        // cancelled.
                        view.setAlpha(new Float("0.5"));
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        Log.d("Released", "Button released");
                        view.setAlpha(new Float("1.0"));
                    }
                    // Returning false leaves the event unconsumed, so the button's click listener
                    // still fires on release.
                    return false;
                }
            });
    }

    /**
     * This and the other empty callbacks ignore their events; only callConfirmCallBack acts on a
     * session.
     */
    @Override
    public void acceptCallCallBack(HoroSession horoSession) {

    }

    @Override
    public void ackRingingCallBack(HoroSession horoSession) {

    }

    @Override
    public void connectCallCallBack(HoroSession horoSession) {

    }

    @Override
    public void hangupCallCallBack(HoroSession horoSession) {

    }

    @Override
    public void makeCallCallBack(HoroSession horoSession) {

    }

    @Override
    public void rejectCallCallBack(HoroSession horoSession) {

    }

    @Override
    public void interimCallBack(HoroSession horoSession) {

    }

    @Override
    public void sessionViewCallBack(HoroSession horoSession) {

    }

    @Override
    public void ringingCallCallBack(HoroSession horoSession) {

    }

    @Override
    public void ratingCallCallBack(HoroSession horoSession) {

    }

    @Override
    public void listCdrByCustomerCallBack(CdrList cdrList) {

    }

    @Override
    public void listCdrByFortuneCallBack(CdrList cdrList) {

    }

    /**
     * Handles the confirm reply by statusCode. 0 opens the call screen; 1003 warns with the
     * server's description and lets the user buy or still call; -2006 warns and lets the user buy
     * or stay. A null session does nothing, and any other code only logs. For example, 1003
     * followed by ignore ends at CustomerCallActivity with the same extras as 0.
     */
    @Override
    public void callConfirmCallBack(HoroSession horoSession) {
        if (horoSession != null) {
            Log.v(TAG, "statuscode [" + horoSession.statusCode + "]");

            if (horoSession.statusCode == 0) {
                // Dismisses this dialog before the call screen starts.
                this.dismiss();

                // selectedFortuneDto (the fortune of the status reply) and calltype are sent as
                // extras; this class never assigns calltype, so it stays null unless set elsewhere.
                Intent intent = new Intent(getActivity(), CustomerCallActivity.class);

                intent.putExtra("fortune", selectedFortuneDto);
                intent.putExtra("calltype", calltype);
                startActivity(intent);


            } else if (horoSession.statusCode == 1003) {

                // The alert cannot be cancelled, so the user has to pick buy or ignore.
                new AlertDialog.Builder(getActivity())
                        .setCancelable(false)
                        .setTitle("Warning")
                        .setMessage(horoSession.description)
                        .setIcon(android.R.drawable.ic_menu_call)
                        .setPositiveButton(R.string.call_prepare_alert_buy_title,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Buy logs its event, dismisses this dialog and opens
                                        // MainActivity with buyPackage set, as the buy button
                                        // does.
                                        Bundle bundle = new Bundle();
                                        bundle.putString("memberid", CallPrepareFragment.this.memberid);
                                        // selectedFortuneDto is the fortune the status reply
                                        // described.
                                        bundle.putString("fortuneid", CallPrepareFragment.this.selectedFortuneDto.fortuneId);
                                        mFirebaseAnalytics.logEvent("event_balance_notenough_purchase", bundle);

                                        CallPrepareFragment.this.dismiss();
                                        Intent intent = new Intent(CallPrepareFragment.this.getContext(), MainActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("buyPackage", true);
                                        startActivity(intent);
                                    }
                                }).setNegativeButton(R.string.call_prepare_alert_ignore_title,
                        new DialogInterface.OnClickListener() {
                            // Ignoring still goes on to the call screen, with the same extras as
                            // status 0.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Bundle bundle = new Bundle();
                                bundle.putString("memberid", CallPrepareFragment.this.memberid);
                                bundle.putString("fortuneid", CallPrepareFragment.this.selectedFortuneDto.fortuneId);
                                mFirebaseAnalytics.logEvent("event_balance_not_enough_discard", bundle);

                                CallPrepareFragment.this.dismiss();

                                Intent intent = new Intent(getActivity(), CustomerCallActivity.class);

                                intent.putExtra("fortune", selectedFortuneDto);
                                intent.putExtra("calltype", calltype);
                                startActivity(intent);

                            }
                        }).show();
            }else if (horoSession.statusCode == -2006){
                // Unlike 1003, this event is logged when the alert appears. selectedFortuneDto
                // must be set by now, or this line throws a NullPointerException.
                Bundle bundle = new Bundle();
                bundle.putString("memberid", memberid);
                bundle.putString("fortuneid", selectedFortuneDto.fortuneId);
                mFirebaseAnalytics.logEvent("evt_no_credit_pop", bundle);

                new AlertDialog.Builder(getActivity())
                        .setCancelable(false)
                        .setTitle("Warning")
                        .setMessage(horoSession.description)
                        .setIcon(android.R.drawable.ic_menu_call)
                        .setPositiveButton(R.string.call_prepare_alert_buy_title,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("memberid", CallPrepareFragment.this.memberid);
                                        bundle.putString("fortuneid", CallPrepareFragment.this.selectedFortuneDto.fortuneId);
                                        mFirebaseAnalytics.logEvent("evt_no_credit_pop_go_purchase", bundle);

                                        CallPrepareFragment.this.dismiss();
                                        Intent intent = new Intent(CallPrepareFragment.this.getContext(), MainActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("buyPackage", true);
                                        startActivity(intent);
                                    }
                                }).setNegativeButton(R.string.call_prepare_alert_ignore_title,
                        new DialogInterface.OnClickListener() {
                            // Ignore only logs here: the alert closes, the fragment stays open,
                            // and no call is started.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Bundle bundle = new Bundle();
                                bundle.putString("memberid", CallPrepareFragment.this.memberid);
                                bundle.putString("fortuneid", CallPrepareFragment.this.selectedFortuneDto.fortuneId);
                                mFirebaseAnalytics.logEvent("evt_no_credit_pop_go_discard", bundle);
                            }
                        }).show();
            }
        }

    }
}
