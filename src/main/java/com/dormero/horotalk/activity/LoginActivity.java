/*
 * Signs a member in. attemptLogin checks the two fields and posts the username, the password and,
 * when one can be had, the push token to /member/login. A reply with statusCode 0 and a member
 * goes straight to saveLoginAndOpenMain. A fortune-type member first goes through loadFortuneData,
 * which fetches that member's /fortune/list entry. Each failure path ends in failed(), which
 * enables the login button again, while success replaces the task with MainActivity.
 */
package com.dormero.horotalk.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.iid.InstanceID;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dormero.horotalk.R;
import com.dormero.horotalk.common.application.CommonUtility;
import com.dormero.horotalk.common.constant.HoroTalkConstant;
import com.dormero.horotalk.common.domain.FortuneList;
import com.dormero.horotalk.common.domain.Login;

import cz.msebera.android.httpclient.Header;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Logs a member in with username and password. On success the member is stored in LoginPref
 * (for a FORTUNE member also "fortuneData", the /fortune/list reply for its id, which
 * FortuneStatusFragment shows first) and the hub opens in a new task.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Shared with the other screens that read memberId from this file.
     */
    public static final String PREFS_NAME = "LoginPref";
    private static final String TAG = "LoginActivity";

    private EditText usernameView;
    private EditText passwordView;
    private Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.login_title);
        setSupportActionBar(toolbar);

        usernameView = (EditText) findViewById(R.id.username);
        passwordView = (EditText) findViewById(R.id.password);
        loginButton = (Button) findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
    }

    private void attemptLogin() {
        // Old error marks are cleared first, so a corrected field no longer shows one.
        usernameView.setError(null);
        passwordView.setError(null);
        // The username is trimmed, but the password is sent exactly as typed, so spaces in it
        // count.
        String username = usernameView.getText().toString().trim();
        String password = passwordView.getText().toString();
        // Only the first missing field is marked and focused; the password is checked only once
        // the username is filled.
        if (username.isEmpty()) {
            usernameView.setError(getString(R.string.login_error_required));
            usernameView.requestFocus();
            return;
        }
        if (password.isEmpty()) {
            passwordView.setError(getString(R.string.login_error_required));
            passwordView.requestFocus();
            return;
        }

        RequestParams paramReq = new RequestParams();
        paramReq.add("username", username);
        paramReq.add("password", password);
        // A null token only leaves devicetoken out; the login still goes ahead.
        String token = getToken();
        if (token != null) {
            paramReq.add("devicetoken", token);
        }
        // The button stays disabled through this request and, for a fortune teller, through the
        // /fortune/list request too; only failed() turns it back on.
        loginButton.setEnabled(false);
        new AsyncHttpClient().post(HoroTalkConstant.API_URL + HoroTalkConstant.API_URL_SUFFIX + "/member/login",
                paramReq, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        Log.v(TAG, "login response :: " + new String(response));
                        Login login = null;
                        // Gson throws on malformed JSON. The exception is caught so that such a
                        // body falls into the null branch below, the same as an empty body.
                        try {
                            login = new Gson().fromJson(new String(response), Login.class);
                        } catch (Exception e) {
                            Log.e(TAG, "", e);
                        }
                        // A zero status without a member object also counts as a failure, since
                        // the save step needs the member's fields.
                        if (login == null) {
                            failed(getString(R.string.server_unreachable));
                        } else if (login.statusCode != 0 || login.member == null) {
                            // e.g. a wrong password: the server's own description
                            failed(login.statusDesc);
                        } else if (HoroTalkConstant.MEMBER_TYPE_FORTUNE.equalsIgnoreCase(login.member.memberType)) {
                            // Taken when memberType matches MEMBER_TYPE_FORTUNE in any letter
                            // case.
                            loadFortuneData(login.member);
                        } else {
                            saveLoginAndOpenMain(login.member, null);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        Log.e(TAG, "login failed :: " + statusCode, e);
                        failed(getString(R.string.server_unreachable));
                    }
                });
    }

    /** A fortune teller's own /fortune/list entry, kept as "fortuneData" for its status screen. */
    private void loadFortuneData(final Login.Member member) {
        RequestParams paramReq = new RequestParams();
        // The member's own id is sent as the fortuneid.
        paramReq.add("fortuneid", member.memberId);
        new AsyncHttpClient().post(HoroTalkConstant.API_URL + HoroTalkConstant.API_URL_SUFFIX + "/fortune/list",
                paramReq, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        // The raw reply text is what gets stored, so readers of fortuneData parse
                        // it themselves.
                        String fortuneData = new String(response);
                        FortuneList fortuneList = null;
                        try {
                            fortuneList = new Gson().fromJson(fortuneData, FortuneList.class);
                        } catch (Exception e) {
                            Log.e(TAG, "", e);
                        }
                        // An empty fortunes array passes. A missing array, a nonzero status or an
                        // unparsable reply fails the whole login, and then nothing is saved.
                        if (fortuneList == null || fortuneList.statusCode != 0 || fortuneList.fortunes == null) {
                            failed(fortuneList == null ? getString(R.string.server_unreachable) : fortuneList.statusDesc);
                        } else {
                            saveLoginAndOpenMain(member, fortuneData);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        Log.e(TAG, "fortune list failed :: " + statusCode, e);
                        failed(getString(R.string.server_unreachable));
                    }
                });
    }

    private void saveLoginAndOpenMain(Login.Member member, String fortuneData) {
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, 0).edit();
        editor.putString("memberId", member.memberId);
        // Falls back to the typed, trimmed username when the reply has none.
        editor.putString("username", member.memberUsername != null ? member.memberUsername
                : usernameView.getText().toString().trim());
        editor.putString("memberType", member.memberType);
        editor.putString("loginType", "member");
        editor.putString("image", member.memberImage);
        // Removing the key for other members keeps an earlier fortune teller's data from surviving
        // a login by someone else on the same device.
        if (fortuneData != null) {
            editor.putString("fortuneData", fortuneData);
        } else {
            editor.remove("fortuneData");
        }
        // commit writes synchronously, so MainActivity, started right after, reads the new values.
        editor.commit();

        Intent intent = new Intent(this, MainActivity.class);
        // These two flags replace the whole task with MainActivity, so Back cannot return to this
        // login screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void failed(String message) {
        // Enabling the button again here is what makes a retry possible after any error path.
        loginButton.setEnabled(true);
        CommonUtility.toast(getApplicationContext(), message);
    }

    /** The push token as the other screens read it: the stored "devicetoken", else InstanceID's. */
    private String getToken() {
        // Any exception, including one from the InstanceID call, yields null, and the login goes
        // on without a token.
        try {
            // Read from the default preferences, not from LoginPref.
            String token = PreferenceManager.getDefaultSharedPreferences(this).getString("devicetoken", null);
            if (token == null) {
                token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
            }
            return token;
        } catch (Exception e) {
            Log.d(TAG, "Failed to get the device token", e);
            return null;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
