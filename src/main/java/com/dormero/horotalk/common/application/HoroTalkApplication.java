package com.dormero.horotalk.common.application;

import android.app.Application;

import com.facebook.FacebookSdk;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * The app's Application (android:name in the manifest): sets Calligraphy's default font for the
 * screens that wrap their context with CalligraphyContextWrapper, and starts the Facebook SDK,
 * which SplashScreenActivity's AccessToken refresh and the logout's LoginManager need.
 */
public class HoroTalkApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The font path is relative to the app's assets folder.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/RSU_Regular.ttf")
                .build());
        // Must run before any Facebook SDK call such as AccessToken or LoginManager;
        // Application.onCreate runs before any activity is created.
        FacebookSdk.sdkInitialize(getApplicationContext());
    }
}
