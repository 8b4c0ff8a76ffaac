/*
 * Shows one fortune teller's profile. onCreate asks FortuneServiceClient.requestFortuneList for
 * the intent's fortuneid and passes this activity as the CallbackFortune. listFortuneCallBack then
 * fills the picture, name, topic, detail and rate views from the first fortune in the reply. A
 * missing or empty list ends with a toast of the reply's status text instead.
 */
package com.dormero.horotalk.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dormero.horotalk.R;
import com.dormero.horotalk.common.application.CommonUtility;
import com.dormero.horotalk.common.callback.CallbackFortune;
import com.dormero.horotalk.common.domain.FortuneList;
import com.dormero.horotalk.common.domain.HoroSession;
import com.dormero.horotalk.common.service.FortuneServiceClient;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * One fortune teller's profile (extra fortuneid) from FortuneServiceClient.requestFortuneList:
 * picture, name, topic, detail and rate.
 */
public class FortuneDetailActivity extends AppCompatActivity implements CallbackFortune {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fortune_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.fortune_detail_title);

        new FortuneServiceClient().requestFortuneList(this, getIntent().getStringExtra("fortuneid"));
    }

    @Override
    public void listFortuneCallBack(FortuneList fortuneList) {
        if (fortuneList == null || fortuneList.fortunes == null || fortuneList.fortunes.isEmpty()) {
            CommonUtility.toast(this, fortuneList == null ? null : fortuneList.statusDesc);
            return;
        }
        // Only the first entry is shown, even if the list holds more. Its rate replaces the
        // {{rate}} placeholder in fortune_rate_text, so a rate of 4.5 shows that text with 4.5 in
        // its place.
        FortuneList.FortuneDto fortune = fortuneList.fortunes.get(0);
        // Glide loads the thumbnail into the image view itself, so no bitmap is handled here.
        Glide.with(this).load(fortune.fortuneThumbnail).into((ImageView) findViewById(R.id.fortuneImage));
        ((TextView) findViewById(R.id.fortuneName)).setText(fortune.fortuneName);
        ((TextView) findViewById(R.id.fortuneTopic)).setText(fortune.fortuneTopic);
        ((TextView) findViewById(R.id.fortuneDetail)).setText(fortune.fortuneDetail);
        ((TextView) findViewById(R.id.fortuneRate)).setText(
                getString(R.string.fortune_rate_text).replace("{{rate}}", String.valueOf(fortune.fortuneRate)));
    }

    /**
     * Required by CallbackFortune; this screen never asks for a status change, so there is nothing
     * to handle.
     */
    @Override
    public void toggleStatusCallBack(HoroSession horoSession) {
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
