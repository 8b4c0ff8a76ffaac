/*
 * Shows the contact text of activity_contact_us under a toolbar titled contact_us_title, with
 * nothing beyond that setup.
 */
package com.dormero.horotalk.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.dormero.horotalk.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * "Contact us" from the settings menu: the service's contact text.
 */
public class ContactUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.contact_us_title);
    }

    /**
     * Wrapped so that Calligraphy's fonts reach the inflated views.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
