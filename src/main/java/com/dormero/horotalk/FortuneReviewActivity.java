/*
 * Shows one fortune teller's reviews in a RecyclerView. onCreate reads the teller's id, name and
 * picture from the intent, builds the adapter over the reviews list, then posts the id to
 * /fortune/review. A reply with statusCode 0 refills the list in place with a summary row followed
 * by one row per returned review, and the adapter is told to redraw. Any other reply, or a failed
 * request, shows a toast and leaves the list as it was.
 */
package com.dormero.horotalk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dormero.horotalk.common.application.CommonUtility;
import com.dormero.horotalk.common.constant.HoroTalkConstant;
import com.dormero.horotalk.common.domain.FortuneReviewList;
import com.dormero.horotalk.ui.adapter.FortuneReviewAdapter;
import com.dormero.horotalk.ui.pojo.FortuneReview;

import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The reviews of a fortune teller (extras fortuneid, fortunename, fortuneimage): row 0 is the
 * summary (picture, name, average, number of reviews), then one row per review.
 */
public class FortuneReviewActivity extends AppCompatActivity {

    private static final String TAG = FortuneReviewActivity.class.getSimpleName();
    /**
     * The same preferences file LoginActivity writes the member into; only memberId is read here.
     */
    public static final String PREFS_NAME = "LoginPref";

    /**
     * Handed to the adapter once and afterwards only cleared and refilled, never reassigned; each
     * refill ends with notifyDataSetChanged.
     */
    private final List<FortuneReview> reviews = new ArrayList<>();
    private FortuneReviewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fortune_review);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.fortune_review_title);

        final String fortuneid = getIntent().getStringExtra("fortuneid");
        final String fortunename = getIntent().getStringExtra("fortunename");
        final String fortuneimage = getIntent().getStringExtra("fortuneimage");
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);

        // memberId is null when no member has been stored.
        adapter = new FortuneReviewAdapter(this, reviews, getResources().getDisplayMetrics().widthPixels,
                settings.getString("memberId", null), fortuneid, fortunename);
        RecyclerView reviewList = (RecyclerView) findViewById(R.id.reviewList);
        reviewList.setLayoutManager(new LinearLayoutManager(this));
        reviewList.setAdapter(adapter);

        RequestParams paramReq = new RequestParams();
        paramReq.add("fortuneid", fortuneid);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(HoroTalkConstant.API_URL + HoroTalkConstant.API_URL_SUFFIX + "/fortune/review", paramReq,
                new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String json = new String(response);
                Log.v(TAG, "index=" + json);
                // Gson returns null for an empty body, which is handled below the same way as an
                // error status.
                FortuneReviewList reviewList = new Gson().fromJson(json, FortuneReviewList.class);
                if (reviewList == null || reviewList.statusCode != 0) {
                    CommonUtility.toast(FortuneReviewActivity.this, reviewList == null ? null : reviewList.statusDesc);
                    return;
                }
                // A reply without a fortuneReviews array counts as zero reviews, so the summary
                // row still appears, with a count of 0.
                List<FortuneReviewList.FortuneReviewDto> dtos = reviewList.fortuneReviews != null
                        ? reviewList.fortuneReviews : new ArrayList<FortuneReviewList.FortuneReviewDto>();

                // the summary row: name and picture, the average in reviewDate, the count in detail
                reviews.clear();
                // The list is cleared just above, so the summary is always row 0 and a second
                // reply replaces the rows instead of appending to them.
                FortuneReview summary = new FortuneReview();
                summary.firstName = fortunename;
                summary.image = fortuneimage;
                summary.reviewDate = reviewList.average;
                // With five review entries the count shown is "5": it counts the rows built below,
                // not a number sent by the server.
                summary.detail = String.valueOf(dtos.size());
                reviews.add(summary);

                for (FortuneReviewList.FortuneReviewDto dto : dtos) {
                    FortuneReview review = new FortuneReview();
                    review.firstName = dto.firstName;
                    review.reviewDate = dto.reviewDate;
                    review.detail = dto.detail;
                    // A review without a rating is shown with 0.
                    review.rating = dto.rating != null ? dto.rating : 0;
                    review.image = dto.image;
                    reviews.add(review);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Nothing is added on failure, so the list stays empty, without even the summary
                // row.
                Log.e(TAG, errorResponse != null ? new String(errorResponse) : "", e);
                CommonUtility.toast(FortuneReviewActivity.this, getString(R.string.server_unreachable));
            }
        });
    }

    /**
     * Wrapping the base context lets Calligraphy apply its fonts to the views this activity
     * inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
