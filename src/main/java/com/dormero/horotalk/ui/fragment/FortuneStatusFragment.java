/*
 * Shows the signed-in member's availability screen and lets them switch between online and
 * offline. When the view is built, it paints the name, picture and status from a cached JSON list
 * in the "LoginPref" preferences. It then asks FortuneServiceClient for a fresh list, and also
 * posts to a list endpoint to compare the session's device token with this device's, asking before
 * going online when they differ. The two image buttons send "A" or "I" toggle requests, and the
 * replies come back through the CallbackFortune methods, which repaint the buttons, labels and
 * status line. The static onProgress flag makes button taps do nothing while a reply is awaited,
 * and onlineStatus holds the state last shown.
 */
package com.dormero.horotalk.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dormero.horotalk.R;
import com.dormero.horotalk.activity.FortuneDetailActivity;
import com.dormero.horotalk.common.callback.CallbackFortune;
import com.dormero.horotalk.common.domain.FortuneList;
import com.dormero.horotalk.common.domain.HoroSession;
import com.dormero.horotalk.common.service.FortuneServiceClient;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements CallbackFortune so it can hand itself (through callbackFortune) to
 * FortuneServiceClient and receive both list and toggle replies.
 */
public class FortuneStatusFragment extends Fragment implements CallbackFortune {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Preference file holding memberId and the cached fortuneData JSON, both read in onCreateView.
     */
    private static final String PREFS_NAME = "LoginPref";

    private static final String LOG_TAG = FortuneStatusFragment.class.getSimpleName();

    private String mParam1;
    private String mParam2;
    /**
     * Static, so every instance of this fragment shares it. True while a list or toggle reply is
     * awaited, and the on and off click handlers do nothing until a callback clears it. It is also
     * set true before the first request, so taps are ignored until that reply arrives.
     */
    private static boolean onProgress = true;
    /**
     * True when the screen last showed online. The on button sends a request only when this is
     * false and the off button only when it is true, so tapping the state already shown sends
     * nothing.
     */
    private static boolean onlineStatus = false;
    /**
     * Set from the second argument. Only "YES" (case ignored) triggers an automatic request to go
     * online in onCreateView, and a null argument leaves it off. It is used once: the retained
     * instance builds its view again on rotation and must not ask again.
     */
    private String changeFortuneStatus = "NO";
    /**
     * Created in onCreateView. The click handlers read it only when tapped, and by then it is set.
     */
    private FortuneServiceClient fortuneServiceClient;
    private CallbackFortune callbackFortune;
    private String memberId;
    /**
     * Taken from getToken once per instance in onCreate and sent with every toggle request. It may
     * be null if getToken failed.
     */
    private String refreshedToken;

    private View rootView;

    /**
     * onButtonPressed forwards to it only when it is not null, and onDetach clears it.
     */
    private HomeFragment.OnFragmentInteractionListener mListener;
    private ImageButton statusOn;
    private ImageButton statusOff;
    private TextView status;
    private TextView fortuneName;
    private TextView fortuneHistory;
    private ImageView fortuneImage;
    private TextView onlineStatusText;
    private TextView offlineStatusText;

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * param2 becomes changeFortuneStatus in onCreate. For example, newInstance(a, "yes") sends one
     * go-online request when the view is first built, while newInstance(a, null) or newInstance(a,
     * "NO") sends none.
     */
    public static FortuneStatusFragment newInstance(String param1, String param2) {
        FortuneStatusFragment fragment = new FortuneStatusFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public FortuneStatusFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes. onCreate, and with it the argument
        // parsing and token lookup, runs once, while onCreateView runs again for every new view.
        setRetainInstance(true);

        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);

            changeFortuneStatus = mParam2;
        }

        // Fetched here, before any view exists, so the toggle requests sent from onCreateView
        // already have it.
        refreshedToken = getToken();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(savedInstanceState == null) {
            Log.i(LOG_TAG, "+++++++++++++++++++++++++++++++++++++++++++ onActivityCreated, savedInstanceState["+savedInstanceState+"]");
        }else {
            Log.i(LOG_TAG, "+++++++++++++++++++++++++++++++++++++++++++ onActivityCreated, savedInstanceState["+savedInstanceState+"]");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_fortune_status, container, false);

        statusOn = (ImageButton) rootView.findViewById(R.id.statusOn);
        statusOff = (ImageButton) rootView.findViewById(R.id.statusOff);
        fortuneName = (TextView) rootView.findViewById(R.id.fortuneName);
        fortuneHistory = (TextView) rootView.findViewById(R.id.fortuneHistory);
        fortuneImage = (ImageView) rootView.findViewById(R.id.fortuneImage);
        onlineStatusText = (TextView) rootView.findViewById(R.id.onlineStatusText);
        offlineStatusText = (TextView) rootView.findViewById(R.id.offlineStatusText);

        status = (TextView) rootView.findViewById(R.id.status);
        // Sends status "A" only when no reply is pending and offline is shown. It then sets
        // onProgress so further taps wait for toggleStatusCallBack.
        statusOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!onProgress) {
                    if(!onlineStatus) {
                        Snackbar snackbar = Snackbar.make(getView(), R.string.fortune_status_change_online,
                                Snackbar.LENGTH_SHORT);
                        snackbar.show();
                        fortuneServiceClient.requestToggleStatus(callbackFortune, memberId, "A", refreshedToken);
                        onProgress = true;
                    }
                }
            }
        });
        // Mirror of the on button: sends "I" only when no reply is pending and online is shown.
        statusOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!onProgress) {
                    if(onlineStatus) {
                        Snackbar snackbar = Snackbar.make(getView(), R.string.fortune_status_change_offline,
                                Snackbar.LENGTH_SHORT);
                        snackbar.show();
                        fortuneServiceClient.requestToggleStatus(callbackFortune, memberId, "I", refreshedToken);
                        onProgress = true;
                    }
                }
            }
        });

        // Adds the press-dim effect. The touch listener returns false, so these click listeners
        // still fire.
        bindImageButtonAlpha(statusOn);
        bindImageButtonAlpha(statusOff);

        // The client and the self reference are made here, before bindFortuneData and
        // prepareFortune, which send requests through them.
        fortuneServiceClient = new FortuneServiceClient();
        callbackFortune = this;

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, 0);
        memberId = settings.getString("memberId", null);
        String fortuneData = settings.getString("fortuneData", null);
        Log.i(LOG_TAG, "+++++++++++++++++++++++++++++++++++++++++++ fortuneData["+ fortuneData +"]");
        Gson gson = new Gson();
        // The cached list lets the screen show the last known name, picture and status before any
        // network reply.
        FortuneList fortuneList = gson.fromJson(new String(fortuneData), FortuneList.class);
        // Besides painting, this starts a fresh list request, whose reply arrives in
        // listFortuneCallBack.
        bindFortuneData(fortuneList);

        // Set again because a list request has just started, so the buttons stay inert until a
        // callback clears the flag.
        onProgress = true;
        // The member id is posted under the key "fortuneid".
        prepareFortune(memberId);

        if("YES".equalsIgnoreCase(changeFortuneStatus)) {
            // Uses container, not getView(): getView() returns the view only after onCreateView
            // has returned it, so it is still null here.
            Snackbar snackbar = Snackbar.make(container, R.string.fortune_status_change_online,
                    Snackbar.LENGTH_SHORT);
            snackbar.show();
            fortuneServiceClient.requestToggleStatus(callbackFortune, memberId, "A", refreshedToken);
            onProgress = true;
            changeFortuneStatus = "NO";
        }

        // Opens FortuneDetailActivity with the member id under "fortuneid".
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance in the task to the front by closing
        // the activities above it.
        fortuneHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), FortuneDetailActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("fortuneid", memberId);
                startActivity(intent);
            }
        });

        // Hidden right after its listener is set, so the listener only runs if something later
        // makes the view visible.
        fortuneHistory.setVisibility(View.GONE);

        return rootView;
    }

    /**
     * Gives pressed feedback: alpha drops to 0.5 while the finger is down and returns to 1.0 on
     * release or cancel. A null button gets no listener.
     */
    private void bindImageButtonAlpha(ImageButton view) {
        if(view != null) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Log.d("Pressed", "Button pressed");
                        // Returning false lets the click listener still get the tap. A release or
                        // a cancelled gesture sets the alpha back.
                        view.setAlpha(new Float("0.5"));
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        Log.d("Released", "Button released");
                        view.setAlpha(new Float("1.0"));
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Passes the uri on only when a listener is set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        Log.i(LOG_TAG, "+++++++++++++++++++++++++++++++++++++++++++ onAttachFragment");
        super.onAttachFragment(childFragment);
    }

    @Override
    public void onDetach() {
        Log.i(LOG_TAG, "+++++++++++++++++++++++++++++++++++++++++++ onDetach");
        super.onDetach();
        // Cleared after detaching so nothing forwards to a host that is gone.
        mListener = null;
    }

    @Override
    public void toggleStatusCallBack(HoroSession horoSession) {
        // The reply may come after the user has left this screen: nothing is left to update then.
        if(!isAdded()) {
            return;
        }
        // Only statusCode 0 with session status "a" counts as online, any other status offline. A
        // failure code leaves the shown state as it was.
        if(horoSession.statusCode == 0 && "a".equalsIgnoreCase(horoSession.sessionStatus)) {
            statusOn.setImageResource(R.drawable.ready_enable);
            statusOff.setImageResource(R.drawable.notread_enable);

            // The button for the current state is dimmed to 0.3 and disabled, so only the opposite
            // switch can be tapped. Android calls a touch listener only on an enabled view, so the
            // press effect skips the disabled one.
            statusOn.setAlpha(new Float("0.3"));
            statusOff.setAlpha(new Float("1.0"));

            onlineStatus = true;
            statusOn.setEnabled(false);
            statusOff.setEnabled(true);

            // The snackbar needs a view to attach to, and it is skipped when this fragment has
            // none.
            if(getView()!=null) {
                Snackbar snackbar = Snackbar.make(getView(), R.string.fortune_status_online,
                        Snackbar.LENGTH_SHORT);
                snackbar.show();
            }

            // The word for the current state turns grey and the other one blue, matching the
            // dimmed button.
            onlineStatusText.setTextColor(Color.parseColor("#cccccc"));
            offlineStatusText.setTextColor(Color.parseColor("#0099cc"));

            // The label resource takes two arguments: the state word, and the current device time
            // as day/month/year with 24-hour hours, minutes and seconds in the default time zone.
            String format = String.format(getResources().getString(R.string.fortune_status_label), "ONLINE",
                    new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));

            status.setText(format);
            status.setTextColor(Color.parseColor("#0099cc"));
        }else if(horoSession.statusCode == 0) {
            statusOn.setImageResource(R.drawable.ready_enable);
            statusOff.setImageResource(R.drawable.notread_enable);

            // Offline mirror: the off button is dimmed and disabled, and the on button is enabled.
            statusOn.setAlpha(new Float("1.0"));
            statusOff.setAlpha(new Float("0.3"));

            onlineStatus = false;
            statusOn.setEnabled(true);
            statusOff.setEnabled(false);

            if(getView()!=null) {
                Snackbar snackbar = Snackbar.make(getView(), R.string.fortune_status_offline,
                        Snackbar.LENGTH_SHORT);
                snackbar.show();
            }

            onlineStatusText.setTextColor(Color.parseColor("#0099cc"));
            offlineStatusText.setTextColor(Color.parseColor("#cccccc"));

            String format = String.format(getResources().getString(R.string.fortune_status_label), "OFFLINE",
                    new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));

            status.setText(format);
            // Offline text is red, while online uses the same blue as the active label.
            status.setTextColor(Color.parseColor("#ff3333"));
        }

        // Cleared for every reply the screen takes, success or not, so the buttons respond again.
        onProgress = false;
    }

    /**
     * Paints the screen from the first fortune when statusCode is 0 and the list is not empty.
     * Otherwise it leaves the views as inflated. Unlike toggleStatusCallBack it sets onlineStatus
     * but changes no enabled flags, so both buttons stay tappable. Whatever the list holds, it
     * ends by asking for a fresh list.
     */
    private void  bindFortuneData(FortuneList fortuneList) {
        if(fortuneList.statusCode == 0 && fortuneList.fortunes.size() > 0) {
            FortuneList.FortuneDto fortuneDto = fortuneList.fortunes.get(0);
            // DiskCacheStrategy.SOURCE keeps the original downloaded image on disk, so a later
            // load of the same thumbnail can skip the network.
            Glide.with(getContext())
                    .load(fortuneDto.fortuneThumbnail)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(fortuneImage);
            fortuneName.setText(fortuneDto.fortuneName);
            // Only fortuneStatus "a", in any case, counts as online; null or any other value
            // paints offline.
            if("a".equalsIgnoreCase(fortuneDto.fortuneStatus)) {
                statusOn.setImageResource(R.drawable.ready_enable);
                statusOff.setImageResource(R.drawable.notread_enable);

                statusOn.setAlpha(new Float("0.3"));
                statusOff.setAlpha(new Float("1.0"));

                onlineStatusText.setTextColor(Color.parseColor("#cccccc"));
                offlineStatusText.setTextColor(Color.parseColor("#0099cc"));

                String format = String.format(getResources().getString(R.string.fortune_status_label), "ONLINE",
                        new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));

                status.setText(format);
                status.setTextColor(Color.parseColor("#0099cc"));

                onlineStatus = true;
            }else {
                statusOn.setImageResource(R.drawable.ready_enable);
                statusOff.setImageResource(R.drawable.notread_enable);

                statusOn.setAlpha(new Float("1.0"));
                statusOff.setAlpha(new Float("0.3"));

                onlineStatusText.setTextColor(Color.parseColor("#0099cc"));
                offlineStatusText.setTextColor(Color.parseColor("#cccccc"));

                String format = String.format(getResources().getString(R.string.fortune_status_label), "OFFLINE",
                        new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));

                status.setText(format);
                status.setTextColor(Color.parseColor("#ff3333"));

                onlineStatus = false;
            }
        }

        // The reply arrives in listFortuneCallBack, which clears onProgress.
        fortuneServiceClient.requestFortuneList(callbackFortune, memberId);
    }

    @Override
    public void listFortuneCallBack(FortuneList fortuneList) {
        if(!isAdded()) {
            return;
        }
        if(fortuneList.statusCode == 0 && fortuneList.fortunes.size() > 0) {
            FortuneList.FortuneDto fortuneDto = fortuneList.fortunes.get(0);
            if("a".equalsIgnoreCase(fortuneDto.fortuneStatus)) {
                statusOn.setImageResource(R.drawable.ready_enable);
                statusOff.setImageResource(R.drawable.notread_enable);

                statusOn.setAlpha(new Float("0.3"));
                statusOff.setAlpha(new Float("1.0"));

                onlineStatusText.setTextColor(Color.parseColor("#cccccc"));
                offlineStatusText.setTextColor(Color.parseColor("#0099cc"));

                String format = String.format(getResources().getString(R.string.fortune_status_label), "ONLINE",
                        new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));

                status.setText(format);
                status.setTextColor(Color.parseColor("#0099cc"));

                onlineStatus = true;
            }else {
                statusOn.setImageResource(R.drawable.ready_enable);
                statusOff.setImageResource(R.drawable.notread_enable);

                statusOn.setAlpha(new Float("1.0"));
                statusOff.setAlpha(new Float("0.3"));

                onlineStatusText.setTextColor(Color.parseColor("#0099cc"));
                offlineStatusText.setTextColor(Color.parseColor("#cccccc"));

                String format = String.format(getResources().getString(R.string.fortune_status_label), "OFFLINE",
                        new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));

                status.setText(format);
                status.setTextColor(Color.parseColor("#ff3333"));

                onlineStatus = false;
            }
        }

        onProgress = false;
    }

    /**
     * Posts the member id and checks the first returned fortune's device token against this
     * device's. A non-null token that differs opens a dialog: yes sends the go-online request, no
     * paints offline without any request. A null or matching token shows nothing more. A success
     * call with a code other than 200 shows a toast with that code. The handler is created on the
     * main thread, so its callbacks run there and may touch views.
     */
    private void prepareFortune(String fortuneid){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams paramReq = new RequestParams();
        paramReq.add("fortuneid",fortuneid);
        client.post("https://api2.vendor.example/fortune/list", paramReq, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // rootView must be set before the request starts, so this must only be called
                // after inflation. A screen already left has nothing to show it on.
                if(!isAdded()) {
                    return;
                }
                Snackbar snackbar = Snackbar.make(rootView, R.string.CALL_PREPARE_STATUS_CHECK,
                        Snackbar.LENGTH_SHORT);
                snackbar.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, final byte[] response) {
                // Logs the whole response body at verbose level.
                Log.v(LOG_TAG,"index="+new String(response));
                if(statusCode == 200){
                    try {
                        Gson gson = new Gson();
                        final FortuneList fortuneDtoList = gson.fromJson(new String(response), FortuneList.class);

                        if(fortuneDtoList!=null) {
                            // Only the first fortune in the reply is checked.
                            final FortuneList.FortuneDto fortuneDto = fortuneDtoList.fortunes.get(0);
                            // Ask before going online when the session is bound to another device
                            if(fortuneDto.fortuneTokenDevice!=null){
                                // Compares against a fresh getToken() result, not the
                                // refreshedToken kept since onCreate.
                                if(!fortuneDto.fortuneTokenDevice.equals(getToken())){
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                                    alertDialogBuilder.setTitle(R.string.CALL_PREPARE_TITLE);
                                    // Not cancelable, so back or an outside tap cannot dismiss it;
                                    // the user must choose yes or no.
                                    alertDialogBuilder
                                            .setMessage(getString(R.string.CALL_PREPARE_DETAIL))
                                            .setCancelable(false)
                                            .setPositiveButton(R.string.CALL_PREPARE_CHOICE_YES,new DialogInterface.OnClickListener(){
                                                @Override
                                                public void onClick(DialogInterface dialog,int id) {
                                                    Snackbar snackbar = Snackbar.make(rootView, R.string.fortune_status_change_online,
                                                            Snackbar.LENGTH_SHORT);
                                                    snackbar.show();
                                                    // Uses the token cached in onCreate, as the on
                                                    // button does.
                                                    fortuneServiceClient.requestToggleStatus(callbackFortune, memberId, "A", refreshedToken);
                                                    // Makes the buttons wait until toggleStatusCallBack
                                                    // reports the result.
                                                    onProgress = true;
                                                }
                                            })
                                            .setNegativeButton(R.string.CALL_PREPARE_CHOICE_NO,new DialogInterface.OnClickListener(){
                                                @Override
                                                public void onClick(DialogInterface dialog,int id) {
                                                    // Declining paints the offline state locally and
                                                    // sends nothing. Unlike the offline branch of
                                                    // toggleStatusCallBack, the enabled flags stay as
                                                    // they were.
                                                    statusOn.setImageResource(R.drawable.ready_enable);
                                                    statusOff.setImageResource(R.drawable.notread_enable);

                                                    statusOn.setAlpha(new Float("1.0"));
                                                    statusOff.setAlpha(new Float("0.3"));

                                                    onlineStatusText.setTextColor(Color.parseColor("#0099cc"));
                                                    offlineStatusText.setTextColor(Color.parseColor("#cccccc"));

                                                    String format = String.format(getResources().getString(R.string.fortune_status_label), "OFFLINE",
                                                            new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));

                                                    status.setText(format);
                                                    status.setTextColor(Color.parseColor("#ff3333"));

                                                    onlineStatus = false;
                                                }
                                            });
                                    AlertDialog alertDialog = alertDialogBuilder.create();

                                    alertDialog.show();
                                }
                            }
                        }
                    }catch (Exception e){

                    }
                }
                else{
                    // Shows the numeric HTTP code to the user in a long toast.
                    Toast.makeText(getContext(),"ERROR statuscode is "+statusCode,Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    /**
     * Returns the token saved under "devicetoken" in the default preferences. When none is saved,
     * it asks InstanceID for one with the sender id resource and scope "GCM". Any exception is
     * logged and gives null, and that null is then what the toggle requests send.
     */
    private String getToken() {
        // Get updated InstanceID token.
        String refreshedToken = null;
        try {
            SharedPreferences sharedPreferences
                    = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String token = sharedPreferences.getString("devicetoken", null);
            // Logs only whether a token exists, not its value.
            Log.i(LOG_TAG, "GCM Registration Token present: " + (token != null));

            if(token == null) {
                InstanceID instanceID = InstanceID.getInstance(getActivity());
                token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                        "GCM", null);
            }

            // A token fetched from InstanceID is returned but not written back to the preferences
            // here.
            refreshedToken = token;
        }catch (Exception e) {
            Log.d(LOG_TAG, "Failed to complete token refresh", e);
        }

        return refreshedToken;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
