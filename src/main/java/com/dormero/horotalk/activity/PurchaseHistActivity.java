/*
 * Shows the logged-in member's payment history as a list grouped by date. onCreate wires the
 * bottom bar and calls drawScreen, which attaches listAdapter to the RecyclerView and, while
 * purchaseList is empty, starts loadPurchaseHistory; a swipe-to-refresh gesture runs the load
 * again. listAdapter wraps purchaseList, the same instance the load refills in place, so the
 * adapter is created before drawScreen. Each load posts the member id, sorts payments newest
 * first, rebuilds the list with a header row before each new display date, and then notifies the
 * adapter.
 */
package com.dormero.horotalk.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;
import com.dormero.horotalk.R;
import com.dormero.horotalk.common.domain.BillingCatalogItem;
import com.dormero.horotalk.common.domain.PurchaseHistList;
import com.dormero.horotalk.service.BillingServiceConnection;
import com.dormero.horotalk.ui.adapter.PurchaseHistAdapter;
import com.dormero.horotalk.ui.fragment.FortuneListFragment;
import com.dormero.horotalk.ui.pojo.PurchaseData;

import cz.msebera.android.httpclient.Header;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PurchaseHistActivity extends AppCompatActivity {

    private final static String TAG = PurchaseHistActivity.class.getName();
    private final static String PREFS_NAME = "PurchasePref";
    private BottomBar mBottomBar;

    /**
     * Unbound in onDestroy only when it has been set.
     */
    BillingServiceConnection billingSrvConn = null;
    /**
     * Cleared at the start of every successful parse.
     */
    HashMap<String, BillingCatalogItem> billingCatalog = new HashMap<>();
    /**
     * Backing list of the adapter; it mixes header rows (showHeader true, showBody false) with
     * payment rows (the opposite flags).
     */
    List<PurchaseData> purchaseList = new ArrayList<>();

    PurchaseHistAdapter listAdapter;

    ProgressBar purchaseProgressBar;


    private FortuneListFragment.OnFragmentInteractionListener mListener;

    private View contentView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    RecyclerView productListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_purchase_hist);
        // Created before drawScreen because drawScreen attaches it and the load mutates the list
        // it wraps.
        listAdapter = new PurchaseHistAdapter(getBaseContext(),purchaseList,null);

        //Bottom Bar
        mBottomBar = (BottomBar) findViewById(R.id.main_customer_bottom_tab);
        mBottomBar.setVisibility(View.VISIBLE);
        mBottomBar.setDefaultTab(R.id.tab_customer_more);

        // Same navigation as the other "more"-tab screens: each handled tab opens MainActivity and
        // finishes this one, with CLEAR_TOP and a boolean extra for news and shopping.
        mBottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {

                if (tabId == R.id.tab_customer_live) {

                    Intent horoTalkIntent = new Intent(getApplication(), MainActivity.class);
                    startActivity(horoTalkIntent);
                    finish();

                }
                if (tabId == R.id.tab_customer_news) {

                    Intent intent = new Intent(getApplication(), MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("horoLive", true);
                    startActivity(intent);

                    finish();
                }
                if (tabId == R.id.tab_customer_shopping) {

                    Intent intent = new Intent(getApplication(), MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("buyPackage", true);
                    startActivity(intent);

                    finish();

                }

            }
        });

        mBottomBar.onSaveInstanceState();

        drawScreen();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(billingSrvConn!=null) {
            billingSrvConn.unbindService();
        }

    }
    private void drawScreen(){

        productListView = (RecyclerView) findViewById(R.id.products_list);
        // A span count of 1 makes the grid a single-column list.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getBaseContext(), 1);

        productListView.setLayoutManager(mLayoutManager);
        productListView.setItemAnimator(new DefaultItemAnimator());
        productListView.setAdapter(listAdapter);


        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_purchase_swipe_refresh_layout);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPurchaseHistory();
            }
        });

        // purchaseList is a new empty list on each onCreate, so first display always starts a
        // load; the spinner shown here is cleared in onFinish.
        if (purchaseList.size() == 0) {
            mSwipeRefreshLayout.setRefreshing(true);
            loadPurchaseHistory();
        }

    }

    /**
     * Load list from server and setup table for purchase
     */
    private void loadPurchaseHistory(){
        AsyncHttpClient client = new AsyncHttpClient();
        String targetUrl = "https://service.example/purchase/listpayment";
        Log.v(TAG,"URL = "+targetUrl);

        // Read on each load, so a change of login between refreshes is picked up.
        final String memberId = getSharedPreferences("LoginPref", 0).getString("memberId", null);

        RequestParams paramReq = new RequestParams();
        paramReq.add("customerid",memberId);
        paramReq.add("os","android");

        client.post(targetUrl,paramReq,new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                Log.v(TAG, "index=" + new String(response));
                if (statusCode == 200) {
                    try {
                        Gson gson = new Gson();
                        PurchaseHistList purchaseDtoList = gson.fromJson(new String(response), PurchaseHistList.class);

                        if (purchaseDtoList != null) {
                            // Cleared only after a non-null parse, so a reply that cannot be used
                            // leaves the previous rows on screen.
                            purchaseList.clear();
                            billingCatalog.clear();

                            // Holds the date of the last header added; it starts with no date, so
                            // the first payment always opens a header.
                            String prevDate = "";

                            SimpleDateFormat sdfFromJson = new SimpleDateFormat("yyyyMMddHHmmss");
                            SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd");
                            SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
                            // Thai locale gives full weekday and month names for the header text
                            // and for the per-date comparison below.
                            Format formatter = new SimpleDateFormat("EEEE dd MMMM yyyy", new Locale("th", "TH"));

                            // Sorts the payments in place, newest first, because date2 is compared
                            // to date1. A pair with an unparseable createdate compares as equal
                            // and keeps its relative position.
                            Collections.sort(purchaseDtoList.payments, new Comparator<PurchaseHistList.PaymentDto>() {
                                @Override
                                public int compare(PurchaseHistList.PaymentDto paymentDto1, PurchaseHistList.PaymentDto paymentDto2) {
                                    SimpleDateFormat sdfFromJson = new SimpleDateFormat("yyyyMMddHHmmss");

                                    int comparatorRes = 0;
                                    try {
                                        Date date1 = sdfFromJson.parse(paymentDto1.createdate);
                                        Date date2 = sdfFromJson.parse(paymentDto2.createdate);

                                        comparatorRes = date2.compareTo(date1);

                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    return comparatorRes;
                                }
                            });

                            for (PurchaseHistList.PaymentDto purchaseDto : purchaseDtoList.payments) {
                                Log.v(TAG, "Product :: " + gson.toJson(purchaseDto));

                                PurchaseData purchaseData = new PurchaseData();
                                purchaseData.setProductName(purchaseDto.productName);
                                purchaseData.setPurchaseTime(purchaseDto.createdate);
                                purchaseData.setStatus(purchaseDto.status);
                                purchaseData.setReasonPayment(purchaseDto.reasonPayment);

                                purchaseData.setShowHeader(false);
                                purchaseData.setShowBody(true);

                                purchaseData.setType(purchaseDto.type);
                                purchaseData.setCredit(purchaseDto.credit);
                                purchaseData.setPrice(purchaseDto.price);

                                // An unparseable createdate throws here; the outer catch shows the
                                // load-failure toast and the adapter is not notified about rows
                                // already added.
                                Date tmpDate = sdfFromJson.parse(purchaseDto.createdate);

                                purchaseData.setPurchaseDisplayDate(formatter.format(tmpDate));
                                purchaseData.setPurchaseDisplayTime(sdfTime.format(tmpDate));

                                // Relies on the newest-first sort: payments on days A, A, B give
                                // header A, row, row, header B, row.
                                if (!prevDate.equals(purchaseData.getPurchaseDisplayDate())) {
                                    prevDate = purchaseData.getPurchaseDisplayDate();

                                    PurchaseData header = new PurchaseData();
                                    header.setPurchaseDisplayDate(formatter.format(tmpDate));
                                    header.setShowHeader(true);
                                    header.setShowBody(false);

                                    purchaseList.add(header);
                                }

                                purchaseList.add(purchaseData);

                            }

                            // Called once after the whole list is rebuilt rather than per row.
                            listAdapter.notifyDataSetChanged();

                        }

                    }catch (Exception ex){
                        Log.e(TAG,"",ex);
                        Toast.makeText(getApplicationContext(),"Fail to load catalog",Toast.LENGTH_LONG).show();
                    }
                } else {
                    // has error
                    Toast.makeText(getApplicationContext(),"SERVER ERROR",Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Log.e(TAG,"",e);
                Toast.makeText(getApplicationContext(),"Can't connect to server. Please try again",Toast.LENGTH_LONG).show();

                onFinish();
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onFinish() {
                super.onFinish();

                // loopj calls onFinish after both success and failure, so the refresh spinner
                // stops in every case.
                mSwipeRefreshLayout.setRefreshing(false);

            }
        });
    }

    /**
     * Converts density-independent pixels to pixels and rounds; for example 16 dp at density 2.0
     * gives 32 px.
     */
    protected int dpToPx(int dp) {
        Resources r = getResources();
        return  Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so Calligraphy fonts apply to this activity's inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


}
