/*
 * Picks the first screen at launch from the stored login preferences. On the very first run it
 * marks the how-to screen as shown and opens HowToStartActivity; otherwise it ends in MainActivity
 * through validateLogin. When a Facebook id is stored, the Facebook access token is refreshed
 * first, and a failed refresh wipes all stored preferences and continues as an anonymous user.
 */
package com.dormero.horotalk.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.dormero.horotalk.common.application.CommonUtility;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SplashScreenActivity extends AppCompatActivity {

    public static final String PREFS_NAME = "LoginPref";
    private static final String TAG = "SplashScreenActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        final String username = settings.getString("username", null);
        final String fbId = settings.getString("fbId", null);
        final String showHowTo = settings.getString("showHowTo", null);

        // A missing flag means a first run. The flag is written before leaving, so the how-to
        // screen shows once per fresh preference file, and no anonymous defaults are stored on
        // this run.
        if (showHowTo==null) {
            // show how to start screen
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("showHowTo","Y");
            editor.commit();
            Intent intent = new Intent(this, HowToStartActivity.class);
            startActivity(intent);
            finish();
        }
        else if (fbId!=null){
            AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
                @Override
                public void OnTokenRefreshed(AccessToken accessToken) {
                    validateLogin(username);
                }

                @Override
                public void OnTokenRefreshFailed(FacebookException exception) {
                    // token could not be refreshed: clear stored login
                    CommonUtility.toast(getApplicationContext(),"Facebook login expired");
                    SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                    SharedPreferences.Editor editor = settings.edit();
                    // clear removes every key, including showHowTo, so the next launch shows the
                    // how-to screen again.
                    editor.clear();
                    editor.commit();
                    validateLogin(null);
                }
            });
        }
        else {
            validateLogin(username);
        }

    }

    /**
     * With no username, it stores anonymous defaults (memberId "-1") before opening MainActivity.
     * Both paths finish the splash screen so Back does not return to it.
     */
    void validateLogin(String username) {

        if (username==null){
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("memberId","-1");
            editor.putString("username","annonymus");
            editor.putString("loginType","member");
            editor.commit();

            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
        else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the Calligraphy font library's wrapper so its fonts apply to
        // this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
