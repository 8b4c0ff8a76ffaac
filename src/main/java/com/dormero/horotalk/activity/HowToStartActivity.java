package com.dormero.horotalk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.dormero.horotalk.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The how-to steps on the first launch. SplashScreenActivity has already stored "showHowTo", so
 * opening it again from the start button goes on into the app.
 */
public class HowToStartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_start);

        Button startBtn = (Button) findViewById(R.id.howToStartBtn);
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes back through SplashScreenActivity, which decides where to go next; since
                // "showHowTo" is already stored, it does not return here.
                Intent intent = new Intent(HowToStartActivity.this, SplashScreenActivity.class);
                startActivity(intent);
                // Finished so Back does not reopen the how-to steps.
                finish();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
