/*
 * Lets a fortune teller view and change their rate. Both requests go through post: onCreate asks
 * /fortune/pricesetting for the current setting, and the save button sends the rate chosen in the
 * spinner to /fortune/setprice. Each answer is a PriceSetting whose first price entry fills the
 * two labels and rebuilds rates, the list the spinner shows, so a save answer that includes prices
 * refreshes the screen as well. fortuneid comes from the intent extra and is sent with both
 * requests.
 */
package com.dormero.horotalk.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dormero.horotalk.R;
import com.dormero.horotalk.common.application.CommonUtility;
import com.dormero.horotalk.common.constant.HoroTalkConstant;
import com.dormero.horotalk.common.domain.PriceSetting;

import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * A fortune teller's rate: shows the current rate and since when it holds, offers the allowed
 * rates (fortune_min to fortune_max by fortune_step) and saves the chosen one.
 */
public class PriceSettingActivity extends AppCompatActivity {

    private static final String TAG = PriceSettingActivity.class.getSimpleName();

    private String fortuneid;
    private TextView priceCurrent, priceEffective;
    private Spinner priceSpinner;
    /**
     * Backs the spinner's adapter and maps a spinner position to the rate sent on save; showPrice
     * rebuilds it on each answer.
     */
    private final List<Integer> rates = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_price_setting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.price_setting_title);

        fortuneid = getIntent().getStringExtra("fortuneid");
        priceCurrent = (TextView) findViewById(R.id.priceCurrent);
        priceEffective = (TextView) findViewById(R.id.priceEffective);
        priceSpinner = (Spinner) findViewById(R.id.priceSpinner);

        Button saveBtn = (Button) findViewById(R.id.priceSaveBtn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With an empty rates list the spinner has no selection and returns a negative
                // position, so the bounds check sends nothing.
                int position = priceSpinner.getSelectedItemPosition();
                if (position >= 0 && position < rates.size()) {
                    RequestParams paramReq = new RequestParams();
                    paramReq.add("fortuneid", fortuneid);
                    paramReq.add("rate", String.valueOf(rates.get(position)));
                    // Passing true makes post show the server's description even on success, so
                    // the user sees the save confirmed.
                    post("/fortune/setprice", paramReq, true);
                }
            }
        });

        RequestParams paramReq = new RequestParams();
        paramReq.add("fortuneid", fortuneid);
        // The initial load is quiet: its description appears only when statusCode is nonzero.
        post("/fortune/pricesetting", paramReq, false);
    }

    /** Posts to the price path and shows the PriceSetting it answers (and its description if asked). */
    private void post(String path, RequestParams paramReq, final boolean showResult) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(HoroTalkConstant.API_URL + HoroTalkConstant.API_URL_SUFFIX + path, paramReq,
                new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String json = new String(response);
                Log.v(TAG, "index=" + json);
                PriceSetting priceSetting = new Gson().fromJson(json, PriceSetting.class);
                // A null parse, as from an empty body, ends here with no toast and no change to
                // the screen.
                if (priceSetting == null) {
                    return;
                }
                if (showResult || priceSetting.statusCode != 0) {
                    CommonUtility.toast(PriceSettingActivity.this, priceSetting.description);
                }
                // Only the first entry of prices is used; an empty or missing list leaves the
                // labels and the spinner as they were.
                if (priceSetting.prices != null && !priceSetting.prices.isEmpty()) {
                    showPrice(priceSetting.prices.get(0), priceSetting.dateEffective);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Log.e(TAG, errorResponse != null ? new String(errorResponse) : "", e);
                CommonUtility.toast(PriceSettingActivity.this, getString(R.string.server_unreachable));
            }
        });
    }

    private void showPrice(PriceSetting.PriceDto price, String dateEffective) {
        priceCurrent.setText(getString(R.string.price_setting_current, price.fortuneRate));
        priceEffective.setText(getString(R.string.price_setting_effective, dateEffective));

        rates.clear();
        // All three bounds must be present and the step positive, or the loop could not advance;
        // when any check fails the spinner is left empty. For example, min 100, max 300 and step
        // 50 give 100, 150, 200, 250, 300, while step 80 gives 100, 180, 260 and stops before 340.
        if (price.fortuneMin != null && price.fortuneMax != null && price.fortuneStep != null
                && price.fortuneStep > 0) {
            for (int rate = price.fortuneMin; rate <= price.fortuneMax; rate += price.fortuneStep) {
                rates.add(rate);
            }
        }
        ArrayAdapter<Integer> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, rates);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        priceSpinner.setAdapter(adapter);
        // The current rate is preselected only when it is one of the generated steps, compared by
        // Integer value. With rate 120 and the step-50 list, the spinner stays on its first item,
        // 100.
        if (price.fortuneRate != null && rates.contains(price.fortuneRate)) {
            priceSpinner.setSelection(rates.indexOf(price.fortuneRate));
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
