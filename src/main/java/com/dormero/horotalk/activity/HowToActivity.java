/*
 * Shows the how-to steps of activity_how_to under a titled toolbar; its close button finishes the
 * activity, which returns the user to the screen below it in the back stack.
 */
package com.dormero.horotalk.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import com.dormero.horotalk.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * "How to use" from the settings menu: the how-to steps and a button that closes the screen.
 */
public class HowToActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.how_to_title);

        Button closeBtn = (Button) findViewById(R.id.howToCloseBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No result is sent back; finishing is all the button does.
                finish();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
