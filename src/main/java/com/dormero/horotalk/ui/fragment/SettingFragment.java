/*
 * Builds the settings menu for the logged-in user from the "LoginPref" preferences, showing or
 * hiding rows by the stored member type. "FORTUNE" users get fortune info, price and schedule
 * rows. "MEMBER" users get profile, notification, contact, suggestion, registration, how-to,
 * purchase-history and promotion rows, and an asynchronous request fills in their remaining
 * credit. The password, usage-history and logout rows are wired for every type, and most row
 * clicks log Firebase Analytics events before opening an activity. A background thread fetches the
 * device token into a shared field, which the logout confirmation sends to the server before it
 * resets the preferences to a guest account and restarts MainActivity.
 */
package com.dormero.horotalk.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.google.android.gms.iid.InstanceID;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dormero.horotalk.R;
import com.dormero.horotalk.activity.CdrHistoryActivity;
import com.dormero.horotalk.activity.ChangePasswordActivity;
import com.dormero.horotalk.activity.ContactUsActivity;
import com.dormero.horotalk.activity.FortuneDetailActivity;
import com.dormero.horotalk.activity.FortuneRegisterActivity;
import com.dormero.horotalk.activity.HowToActivity;
import com.dormero.horotalk.activity.MainActivity;
import com.dormero.horotalk.activity.MemberModifyActivity;
import com.dormero.horotalk.activity.NotifyConfigActivity;
import com.dormero.horotalk.activity.PriceSettingActivity;
import com.dormero.horotalk.activity.PromotionActivity;
import com.dormero.horotalk.activity.PurchaseHistActivity;
import com.dormero.horotalk.activity.ScheduleSettingActivity;
import com.dormero.horotalk.activity.SuggestUsActivity;
import com.dormero.horotalk.common.service.MemberServiceClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * {@link Fragment} subclass showing the settings menu.
 * Use the {@link SettingFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SettingFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * Argument keys shared by newInstance, which writes them into the bundle, and onCreate, which
     * reads them back.
     */
    private static final String ARG_PARAM2 = "param2";

    /**
     * Copied from the argument bundle in onCreate; both stay null when the fragment was built with
     * the bare constructor.
     */
    private String mParam1;
    private String mParam2;
    /**
     * Written by the background thread started in onCreateView and read on the main thread when
     * logout is confirmed; volatile makes that write visible across threads. It is null until the
     * thread finishes, or for good if getToken failed.
     */
    private volatile String deviceToken;
    /**
     * Kept as fields so that loadRemainingTime and its HTTP callback can update the credit row
     * after onCreateView has returned.
     */
    private TextView remainMinuteTextView;
    private View remainMinuteLayout;
    private View mainView;

    /**
     * Android recreates fragments through this public no-argument constructor, so data must go
     * through newInstance and its argument bundle, not through constructor parameters.
     */
    public SettingFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SettingFragment.
     */
    public static SettingFragment newInstance(String param1, String param2) {
        // Values are stored with setArguments rather than in fields, so they survive when the
        // system destroys and recreates the fragment.
        SettingFragment fragment = new SettingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Assigned in onCreate, which the fragment lifecycle runs before onCreateView; every click
     * listener built there depends on this already being set.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments returns null when the fragment was created without newInstance, so the
        // parameters are left null in that case.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.getContext());

    }

    /**
     * Preferences file that holds the login state; the logout handler writes the same name as a
     * literal "LoginPref", so both must change together.
     */
    public static final String PREFS_NAME = "LoginPref";
    private final static String TAG = SettingFragment.class.getName();

    /**
     * Reads the login state, inflates the layout, then configures rows in three stages: the "-1"
     * guest check, the per-type branch, and the listeners shared by all types.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, 0);
        // Each value is read once per view creation and is null when its key is absent. The click
        // listeners capture these finals, so a preference change made while the view exists is not
        // seen until the view is rebuilt.
        final String memberId = settings.getString("memberId", null);
        final String memberName = settings.getString("username", null);
        final String memberType = settings.getString("memberType", null);
        final String memberImage = settings.getString("image", null);
        final String loginType = settings.getString("loginType", null);

        // This local shadows the field of the same name and is the view returned at the end.
        View mainView = inflater.inflate(R.layout.fragment_setting, container, false);
        remainMinuteLayout = mainView.findViewById(R.id.remainMinuteLayout);
        remainMinuteTextView = (TextView) mainView.findViewById(R.id.remainMinute);
        // "-1" is the guest id that the logout handler writes, so guests never see the
        // remaining-minutes row. A null id compares false here and leaves the row visible.
        if ("-1".equalsIgnoreCase(memberId)) {
            remainMinuteLayout.setVisibility(View.GONE);
        }


        // Divider images are hidden together with the rows they separate, so no stray lines remain
        // when a row is removed.
        ImageView editPersonalImgLine = (ImageView) mainView.findViewById(R.id.editPersonalImgLine);
        ImageView changePasswordImgLine = (ImageView) mainView.findViewById(R.id.changePasswordImgLine);
        ImageView notifyImgLine = (ImageView) mainView.findViewById(R.id.notifyImgLine);
        ImageView contactUsImgLine = (ImageView) mainView.findViewById(R.id.contactUsImgLine);
        ImageView suggestUsImgLine = (ImageView) mainView.findViewById(R.id.suggestUsImgLine);
        ImageView howToUseImgLine = (ImageView) mainView.findViewById(R.id.howToUseImgLine);
        ImageView historyUsageImgLine = (ImageView) mainView.findViewById(R.id.historyUsageImgLine);
        ImageView historyPurchaseImgLine = (ImageView) mainView.findViewById(R.id.historyPurchaseImgLine);
        ImageView priceSettingLine = (ImageView) mainView.findViewById(R.id.priceSettingLine);
        ImageView scheduleSettingLine = (ImageView) mainView.findViewById(R.id.scheduleSettingLine);
        ImageView fortuneRegisterImgLine = (ImageView) mainView.findViewById(R.id.fortuneRegisterImgLine);

        View editPersonal = mainView.findViewById(R.id.editPersonal);
        View changePwdView = mainView.findViewById(R.id.changePassword);
        View notifyConfigView = mainView.findViewById(R.id.notify);
        View contactUs = mainView.findViewById(R.id.contactUs);
        View suggestUs = mainView.findViewById(R.id.suggestUs);
        View fortuneRegister = mainView.findViewById(R.id.fortuneRegister);
        View howToUse = mainView.findViewById(R.id.howToUse);
        View buttonLogout = mainView.findViewById(R.id.logout);
        View historyPurchase = mainView.findViewById(R.id.historyPurchase);
        View historyUsage = mainView.findViewById(R.id.historyUsage);
        View fortuneInfo = mainView.findViewById(R.id.fortuneInfo);
        View promotionText = mainView.findViewById(R.id.promotionText);
        View priceSetting = mainView.findViewById(R.id.priceSetting);
        View scheduleSetting = mainView.findViewById(R.id.scheduleSetting);
        ImageView fortuneInfoLine = (ImageView) mainView.findViewById(R.id.fortuneInfoLine);

        // The token is read once, when the view is created, off the main thread since InstanceID
        // may ask the network, and the logout dialog sends this captured value; it is null if
        // getToken failed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                deviceToken = getToken();
            }
        }).start();

        // The comparison is exact and case-sensitive. A null or unknown type skips both branches,
        // leaves the layout's default visibility, and wires only the shared rows below.
        if ("FORTUNE".equals(memberType)) {
            remainMinuteLayout.setVisibility(View.GONE);
            editPersonalImgLine.setVisibility(View.GONE);
            notifyImgLine.setVisibility(View.GONE);
            contactUsImgLine.setVisibility(View.GONE);
            suggestUsImgLine.setVisibility(View.GONE);
            howToUseImgLine.setVisibility(View.GONE);
            historyPurchaseImgLine.setVisibility(View.GONE);
            editPersonal.setVisibility(View.GONE);
            notifyConfigView.setVisibility(View.GONE);
            contactUs.setVisibility(View.GONE);
            suggestUs.setVisibility(View.GONE);
            fortuneRegisterImgLine.setVisibility(View.GONE);
            fortuneRegister.setVisibility(View.GONE);
            howToUse.setVisibility(View.GONE);
            historyPurchase.setVisibility(View.GONE);
            // These rows and their dividers are switched on only for fortune users; the member
            // branch hides them.
            fortuneInfo.setVisibility(View.VISIBLE);
            fortuneInfoLine.setVisibility(View.VISIBLE);
            promotionText.setVisibility(View.GONE);
            priceSetting.setVisibility(View.VISIBLE);
            priceSettingLine.setVisibility(View.VISIBLE);

            scheduleSetting.setVisibility(View.VISIBLE);
            scheduleSettingLine.setVisibility(View.VISIBLE);

            fortuneInfo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // FLAG_ACTIVITY_CLEAR_TOP reuses an instance of the target activity that is
                    // already in the task, closing the activities above it, instead of stacking a
                    // duplicate. The user's own memberId is sent under the "fortuneid" key.
                    Intent intent = new Intent(SettingFragment.this.getContext(), FortuneDetailActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("fortuneid", memberId);
                    startActivity(intent);
                }
            });
            priceSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same launch pattern as fortune info, opening price settings for this user's
                    // id.
                    Intent intent = new Intent(SettingFragment.this.getContext(), PriceSettingActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("fortuneid", memberId);
                    startActivity(intent);
                }
            });


            scheduleSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same launch pattern, opening schedule settings for this user's id.
                    Intent intent = new Intent(SettingFragment.this.getContext(), ScheduleSettingActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("fortuneid", memberId);
                    startActivity(intent);
                }
            });

        } else if ("MEMBER".equals(memberType)) {
            // Members never see the fortune-only rows or their dividers.
            fortuneInfo.setVisibility(View.GONE);
            fortuneInfoLine.setVisibility(View.GONE);
            scheduleSetting.setVisibility(View.GONE);
            scheduleSettingLine.setVisibility(View.GONE);

            // Sets a placeholder and starts the credit request. It writes to remainMinuteTextView,
            // so it must run after that view is looked up above.
            loadRemainingTime();
            final TextView toolbarTitle = (TextView) getActivity().findViewById(R.id.toolbar_title);

            editPersonal.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("memberid", memberId);
                    mFirebaseAnalytics.logEvent("event_user_modify_profile", bundle);
                    Intent memberModifyIntent = new Intent(getActivity(), MemberModifyActivity.class);
                    memberModifyIntent.putExtra("memberId", memberId);
                    // Launched for a result with request code 1, so the result callback can tell
                    // this launch apart from others.
                    startActivityForResult(memberModifyIntent, 1);
                }
            });

            // Facebook logins have no local password, so the change-password row and its divider
            // are hidden. The shared listener below is still attached but cannot be reached.
            if ("facebook".equalsIgnoreCase(loginType)) {
                changePwdView.setVisibility(View.GONE);
                changePasswordImgLine.setVisibility(View.GONE);
            }

            notifyConfigView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Two events are logged: an action event tagged with the member id, then a
                    // generic "screenview" carrying the screen name. The contact, suggestion,
                    // registration, how-to, purchase and promotion rows below repeat this pattern
                    // with their own names.
                    Bundle bundle = new Bundle();
                    bundle.putString("memberid", memberId);
                    mFirebaseAnalytics.logEvent("evt_user_view_notify_setting", bundle);


                    Bundle bundle2 = new Bundle();
                    bundle2.putString("screen_name", "NotificationSetting");
                    mFirebaseAnalytics.logEvent("screenview", bundle2);
                    Intent notifyConfigIntent = new Intent(getActivity(), NotifyConfigActivity.class);
                    startActivity(notifyConfigIntent);
                }
            });

            contactUs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("memberid", memberId);
                    mFirebaseAnalytics.logEvent("evt_user_view_contact_us", bundle);

                    Bundle bundle2 = new Bundle();
                    bundle2.putString("screen_name", "ContactUs");
                    mFirebaseAnalytics.logEvent("screenview", bundle2);
                    Intent contactUsIntent = new Intent(getActivity(), ContactUsActivity.class);
                    startActivity(contactUsIntent);
                }
            });

            suggestUs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("memberid", memberId);
                    mFirebaseAnalytics.logEvent("evt_user_view_suggestion_form", bundle);

                    Bundle bundle2 = new Bundle();
                    bundle2.putString("screen_name", "SuggestionForm");
                    mFirebaseAnalytics.logEvent("screenview", bundle2);
                    Intent suggestUsIntent = new Intent(getActivity(), SuggestUsActivity.class);
                    startActivity(suggestUsIntent);
                }
            });

            // Opens the registration form for members who want to offer fortune services, logged
            // as the "ApplyHoroForm" screen.
            fortuneRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Bundle bundle = new Bundle();
                    bundle.putString("memberid", memberId);
                    mFirebaseAnalytics.logEvent("evt_user_view_applyhoro_form", bundle);

                    Bundle bundle2 = new Bundle();
                    bundle2.putString("screen_name", "ApplyHoroForm");
                    mFirebaseAnalytics.logEvent("screenview", bundle2);
                    Intent fortuneRegIntent = new Intent(getActivity(), FortuneRegisterActivity.class);
                    startActivity(fortuneRegIntent);
                }
            });

            howToUse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("memberid", memberId);
                    mFirebaseAnalytics.logEvent("evt_user_view_howto", bundle);

                    Bundle bundle2 = new Bundle();
                    bundle2.putString("screen_name", "Howto");
                    mFirebaseAnalytics.logEvent("screenview", bundle2);
                    Intent howToUseIntent = new Intent(getActivity(), HowToActivity.class);
                    startActivity(howToUseIntent);
                }
            });

            historyPurchase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Bundle bundle = new Bundle();
                    bundle.putString("memberid", memberId);
                    mFirebaseAnalytics.logEvent("evt_user_view_purchase_history", bundle);

                    Bundle bundle2 = new Bundle();
                    bundle2.putString("screen_name", "PurchaseHistory");
                    mFirebaseAnalytics.logEvent("screenview", bundle2);
                    Intent purchaseIntent = new Intent(getActivity(), PurchaseHistActivity.class);
                    startActivity(purchaseIntent);
                }
            });

            promotionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("memberid", memberId);
                    mFirebaseAnalytics.logEvent("evt_user_view_promotion", bundle);

                    Bundle bundle2 = new Bundle();
                    bundle2.putString("screen_name", "Promotion");
                    mFirebaseAnalytics.logEvent("screenview", bundle2);
                    Intent promotionIntent = new Intent(getActivity(), PromotionActivity.class);
                    startActivity(promotionIntent);
                }
            });

            // Price settings belong only to fortune users, so members lose that row and its
            // divider.
            priceSetting.setVisibility(View.GONE);
            priceSettingLine.setVisibility(View.GONE);

        }

        // Attached after the branch, so this listener exists for every member type, including
        // hidden rows and an unknown type.
        changePwdView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Bundle bundle = new Bundle();
                bundle.putString("memberid", memberId);
                mFirebaseAnalytics.logEvent("evt_user_change_password", bundle);

                Bundle bundle2 = new Bundle();
                bundle2.putString("screen_name", "ChangePassword");
                mFirebaseAnalytics.logEvent("screenview", bundle2);
                Intent changePwdIntent = new Intent(getActivity(), ChangePasswordActivity.class);
                startActivity(changePwdIntent);
            }

        });

        // Usage history is wired for all types and logs the same two-event pattern before opening
        // the call history screen.
        historyUsage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("memberid", memberId);
                mFirebaseAnalytics.logEvent("evt_user_view_usage_history", bundle);

                Bundle bundle2 = new Bundle();
                bundle2.putString("screen_name", "UsageHistory");
                mFirebaseAnalytics.logEvent("screenview", bundle2);
                Intent cdrHistIntent = new Intent(getActivity(), CdrHistoryActivity.class);
                startActivity(cdrHistIntent);
            }

        });

        // Logs the logout event at once, even though the user may still cancel in the dialog that
        // follows.
        buttonLogout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("memberid", memberId);
                mFirebaseAnalytics.logEvent("evt_user_logout", bundle);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

                alertDialogBuilder.setTitle(R.string.CALL_LOGOUT_TITLE);

                // setCancelable(false) stops back-press and outside taps from dismissing the
                // dialog, so the user must choose yes or no.
                alertDialogBuilder
                        .setMessage(R.string.CALL_LOGOUT_DETAIL)
                        .setCancelable(false)
                        .setPositiveButton(R.string.CALL_LOGOUT_CHOICE_YES, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // log out from Facebook as well
                                try {
                                    // Any Throwable from the Facebook SDK is caught and logged so
                                    // the local logout always continues, including for users who
                                    // never signed in with Facebook.
                                    LoginManager.getInstance().logOut();
                                } catch (Throwable t) {
                                    Log.e(TAG, "", t);
                                }

                                // notify the server of the logout
                                MemberServiceClient memberServiceClient = new MemberServiceClient();
                                // deviceToken may still be null if the token thread has not
                                // finished or failed, and the server then receives that null.
                                memberServiceClient.logout(memberId, deviceToken);

                                SharedPreferences settings = getActivity().getSharedPreferences("LoginPref", 0);
                                SharedPreferences.Editor editor = settings.edit();
                                // Wipes every stored key, then seeds the guest account whose "-1"
                                // id the view checks for. commit writes synchronously, so
                                // MainActivity, started next, already reads the guest values.
                                editor.clear();
                                // default guest user
                                editor.putString("memberId", "-1");
                                editor.putString("username", "annonymus");
                                editor.putString("loginType", "member");
                                editor.putString("showHowTo", "Y");
                                editor.commit();

                                // Restarts the main screen as the guest and finishes the host
                                // activity, so the logged-in screen cannot be reached again with
                                // the back button.
                                Intent mainIntent = new Intent(getActivity(), MainActivity.class);
                                startActivity(mainIntent);
                                getActivity().finish();
                            }
                        })
                        .setNegativeButton(R.string.CALL_LOGOUT_CHOICE_NO, new DialogInterface.OnClickListener() {
                            // Does nothing; the dialog dismisses itself on any button press and
                            // the user stays logged in.
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();
            }

        });

        return mainView;
    }

    private void makeErrorDialog(final int code, final String logMsg) {
    }

    /**
     * Shows the summary text with "..." in place of the number, then posts the stored member id to
     * the member-detail endpoint. When a 200 reply arrives, it puts the returned credit into the
     * same format string.
     */
    private void loadRemainingTime() {
        String tmpTxt = String
                .format(getResources().getString(R.string.call_summary_customer_min_text),
                        "...");
        remainMinuteTextView.setText(tmpTxt);
        // The application context outlives the fragment, so the toasts in the callbacks still work
        // after the fragment detaches and getActivity would return null.
        final Context appContext = getActivity().getApplicationContext();
        AsyncHttpClient client = new AsyncHttpClient();
        String targetUrl = "https://api.app-backend.example/member/detail";
        Log.v(TAG, "URL = " + targetUrl);

        SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, 0);
        // Reads the member id again here rather than taking it from onCreateView, so the request
        // uses whatever is stored at the moment it is made.
        final String memberId = settings.getString("memberId", null);

        RequestParams paramReq = new RequestParams();
        paramReq.add("memberid", memberId);
        Log.v(TAG, "Http Param :: " + paramReq.toString());

        client.post(targetUrl, paramReq, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The user may have left the tab before the reply: nothing is left to update then.
                if (!isAdded()) {
                    return;
                }
                Log.v(TAG, "response :: " + new String(response));
                // Only an exact 200 is parsed; any other status that reaches onSuccess shows the
                // generic server-error toast.
                if (statusCode == 200) {
                    try {
                        JSONObject responseObj = new JSONObject(
                                new String(response));

                        // Both keys must be present: a missing "balance" or a non-integer "credit"
                        // throws, falls to the catch and shows the load-failure toast. For
                        // example, {"balance":"x","credit":45} puts 45 into the summary text, and
                        // balance is not displayed.
                        String balance = responseObj.getString("balance");
                        int credit = responseObj.getInt("credit");

                        String tmpTxt = String
                                .format(getResources()
                                                .getString(
                                                        R.string.call_summary_customer_min_text),
                                        "" + credit);
                        remainMinuteTextView.setText(tmpTxt);
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                        Toast.makeText(
                                appContext,
                                "Fail to load information",
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(appContext,
                            "SERVER ERROR",
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Unlike onSuccess, there is no isAdded check here; the failure path uses only
                // appContext and Log, which do not need an attached fragment.
                Log.e(TAG, "Http retuen :: " + statusCode, e);
                Toast.makeText(
                        appContext,
                        "Can't connect to server. Please try again",
                        Toast.LENGTH_LONG).show();

                onFinish();
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

        });

    }


    /**
     * Forwards the URI to mListener and does nothing while mListener is null.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }


    private OnFragmentInteractionListener mListener;

    /**
     * Prefers a token saved under "devicetoken" in the default preferences and asks InstanceID
     * only when none is saved. The InstanceID call can block, which is why onCreateView runs this
     * method on a worker thread. Any exception is logged and turns the result into null.
     */
    private String getToken() {
        String token = null;
        try {
            SharedPreferences sharedPreferences
                    = PreferenceManager.getDefaultSharedPreferences(getContext());
            token = sharedPreferences.getString("devicetoken", null);
            // Logs only whether a token exists, never the token itself.
            Log.i(TAG, "GCM Registration Token present: " + (token != null));
            if (token == null) {
                InstanceID instanceID = InstanceID.getInstance(getContext());
                // Requests a token for the sender id from resources with the "GCM" scope; the new
                // token is returned but not written back to preferences.
                token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                        "GCM", null);
            }

        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            token = null;
        }
        return token;
    }

    /**
     * Callback that a host can implement to receive the URIs passed to onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
