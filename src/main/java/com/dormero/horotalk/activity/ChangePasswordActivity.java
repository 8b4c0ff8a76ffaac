/*
 * Lets the logged-in member change the password. The button's handler checks that all three fields
 * are filled and that the new password matches its confirmation. changePassword then posts the
 * stored memberId with the old and new passwords to /member/changepassword. The button stays
 * disabled while the request runs, and both reply paths enable it again. A parsed reply is shown
 * in a dialog whose OK closes the screen only when statusCode was 0, so a rejected change keeps
 * the fields for another try.
 */
package com.dormero.horotalk.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dormero.horotalk.R;
import com.dormero.horotalk.common.application.CommonUtility;
import com.dormero.horotalk.common.constant.HoroTalkConstant;
import com.dormero.horotalk.common.domain.Response;

import cz.msebera.android.httpclient.Header;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Changes the stored member's password. The server checks the old one; its reply is shown in a
 * dialog (success title for statuscode 0, which closes the screen on OK).
 */
public class ChangePasswordActivity extends AppCompatActivity {

    private static final String TAG = "ChangePasswordActivity";
    /**
     * The same file LoginActivity stores memberId in.
     */
    public static final String PREFS_NAME = "LoginPref";

    private EditText oldPassword;
    private EditText newPassword;
    private EditText confirmPassword;
    private Button changePasswordBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.change_password_title);

        oldPassword = (EditText) findViewById(R.id.oldPassword);
        newPassword = (EditText) findViewById(R.id.newPassword);
        confirmPassword = (EditText) findViewById(R.id.confirmPassword);
        changePasswordBtn = (Button) findViewById(R.id.changePasswordBtn);
        changePasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // || stops at the first empty field, so each tap marks only that field with an
                // error; the later fields are checked on a later tap.
                if (isEmpty(oldPassword) || isEmpty(newPassword) || isEmpty(confirmPassword)) {
                    return;
                }
                // Only the new password and its confirmation are compared here; whether the old
                // password is right is left to the server.
                if (!newPassword.getText().toString().equals(confirmPassword.getText().toString())) {
                    confirmPassword.setError(getString(R.string.change_password_not_match));
                    return;
                }
                changePassword(oldPassword.getText().toString(), newPassword.getText().toString());
            }
        });
    }

    /** Marks an empty field. */
    private boolean isEmpty(EditText field) {
        // Text is not trimmed, so a field holding only spaces counts as filled.
        if (field.getText().toString().isEmpty()) {
            field.setError(getString(R.string.change_password_empty));
            return true;
        }
        return false;
    }

    private void changePassword(String oldPwd, String newPwd) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        RequestParams paramReq = new RequestParams();
        // With no stored member the id sent is "-1".
        paramReq.add("memberid", settings.getString("memberId", "-1"));
        paramReq.add("oldpassword", oldPwd);
        paramReq.add("newpassword", newPwd);

        // Disabled before the request so repeated taps cannot send it twice; each callback below
        // enables it again.
        changePasswordBtn.setEnabled(false);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(HoroTalkConstant.API_URL + HoroTalkConstant.API_URL_SUFFIX + "/member/changepassword", paramReq,
                new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                Log.v(TAG, "changepassword=" + new String(response));
                changePasswordBtn.setEnabled(true);
                // Gson returns null for an empty body, and that case is reported as the server
                // being unreachable.
                Response result = new Gson().fromJson(new String(response), Response.class);
                if (result == null) {
                    CommonUtility.toast(getApplicationContext(), getString(R.string.server_unreachable));
                    return;
                }
                // If the user has left the screen in the meantime, no dialog is shown.
                if (isFinishing()) {
                    return;
                }
                // changed is final so the dialog's click listener can read it. On any nonzero
                // status the title is the notice title and OK only dismisses the dialog.
                final boolean changed = result.statusCode == 0;
                new AlertDialog.Builder(ChangePasswordActivity.this)
                        .setTitle(changed ? R.string.POPUP_SUCCESS_TITLE : R.string.CALL_NOTICE_TITLE)
                        .setMessage(result.statusDesc)
                        .setPositiveButton(R.string.change_password_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (changed) {
                                    finish();
                                }
                            }
                        })
                        .show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Log.e(TAG, errorResponse == null ? "" : new String(errorResponse), e);
                changePasswordBtn.setEnabled(true);
                // Uses the application context, so the toast does not depend on this activity
                // still being on screen.
                CommonUtility.toast(getApplicationContext(), getString(R.string.server_unreachable));
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
