/*
 * Runs the in-app credit purchase screen, talking to a backend over HTTP POST and to Play billing
 * through IabHelper. On creation it fetches the product list, sorts it by price and shows it in a
 * one-column grid, and it shows the remaining credit. Tapping a product asks the backend for an
 * invoice, stores that invoice's data in PurchasePref, and starts the billing flow with the
 * invoice token as payload. A failed purchase is reported to the payment endpoint as FAIL; a
 * successful one is consumed first and then reported as OK. Reporting OK also adds the stored
 * credit to the local creditRemain before the remaining time is reloaded.
 */
package com.dormero.horotalk.ui.fragment;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dormero.horotalk.R;
import com.dormero.horotalk.activity.MainActivity;
import com.dormero.horotalk.billing.IabHelper;
import com.dormero.horotalk.billing.IabResult;
import com.dormero.horotalk.billing.Purchase;
import com.dormero.horotalk.common.application.CommonUtility;
import com.dormero.horotalk.common.callback.CallbackListSelected;
import com.dormero.horotalk.common.domain.BillingData;
import com.dormero.horotalk.common.domain.ProductList;
import com.dormero.horotalk.ui.adapter.ProductsAdapter;
import com.dormero.horotalk.ui.adapter.PurchaseAdapter;
import com.dormero.horotalk.ui.pojo.Product;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Receives product taps from PurchaseAdapter through CallbackListSelected.onItemSelected, which
 * starts the invoice-then-billing sequence.
 */
public class PurchaseFragment extends Fragment implements CallbackListSelected {


    /**
     * Shared-preferences file for purchase state. It holds invoiceId, minute and credit for the
     * pending purchase, and creditRemain for the running local balance.
     */
    private static final String PREFS_NAME = "PurchasePref";
    RecyclerView productListView;
    /**
     * Backing list shared with the adapter. It is cleared and refilled in place, so the adapter
     * keeps the same reference and only needs notifyDataSetChanged.
     */
    List<Product> productsList = new ArrayList<Product>();
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = PurchaseFragment.class.getName();
    /**
     * Billing helper used to launch and consume purchases. The purchase and consume listeners
     * return early when it is null.
     */
    private IabHelper mHelper;
    static final int RC_REQUEST = 10001; // arbitrary value to identify in-app purchase request
    TextView remainMinuteTextView;
    private String mParam1;
    private String mParam2;
    PurchaseAdapter adapter;
    ProgressBar purchaseProgressBar;

    ProductsAdapter listAdapter;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The SKU and invoice token of the purchase in progress. The failure listener reports with
     * these values instead of fields from the Purchase object, then resets both to empty strings.
     */
    private String selectSkuId;
    private String selectedOrderId;

    public void setmHelper(IabHelper mHelper) {
        this.mHelper = mHelper;
    }

    public IabHelper getmHelper() {
        return mHelper;
    }

    /**
     * The helper set here is replaced in onCreate by the one MainActivity exposes, so the argument
     * only matters until onCreate runs.
     */
    public static PurchaseFragment newInstance(String param1, String param2, IabHelper mHelper) {
        PurchaseFragment fragment = new PurchaseFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        fragment.setmHelper(mHelper);
        Log.v(TAG, "start on item selected ");
        return fragment;
    }

    public PurchaseFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Takes the activity-wide helper, so every billing call in this fragment goes through the
        // activity's instance.
        mHelper = MainActivity.getmHelper();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_shopping, container, false);

        RecyclerView recyclerView = (RecyclerView) mainView.findViewById(R.id.products_list);

        remainMinuteTextView = (TextView) mainView.findViewById(R.id.remainMinute);

        // Passes this fragment as the selection callback, so taps come back to onItemSelected.
        adapter = new PurchaseAdapter(getContext(), productsList, this);
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getContext(), 1);
        recyclerView.setLayoutManager(mLayoutManager);
        // With a span count of 1 and 0 dp spacing, every offset works out to 0, so the decoration
        // adds no gaps in this layout.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(1, dpToPx(0), true));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setAdapter(adapter);
        // Starts filling the remaining-credit label. remainMinuteTextView must be bound before
        // this call because both branches of loadRemainingTime write to it.
        loadRemainingTime();
        mSwipeRefreshLayout = (SwipeRefreshLayout) mainView.findViewById(R.id.activity_purchase_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                preparePurchaseItems();
            }
        });

        // Fetches only when the list is empty. A view recreated while the fragment instance keeps
        // its list reuses the loaded items, and pull-to-refresh can still reload them.
        if (productsList.size() == 0) {
            preparePurchaseItems();
        }

        return mainView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Delegates to the host activity, so it needs the fragment to be attached; getActivity()
     * returns null otherwise.
     */
    private SharedPreferences getSharedPreferences(String prefsName, int mode) {
        return getActivity().getSharedPreferences(prefsName, mode);
    }

    /**
     * Posts customerid, os and appver to the product-list endpoint and rebuilds productsList from
     * the Gson-parsed reply. The swipe spinner runs from onStart until success or onFinish.
     */
    private void preparePurchaseItems() {

        final String targetUrl = "https://api2.vendor.example/purchase/listproduct";
        Log.v(TAG, "URL = " + targetUrl);

        SharedPreferences settings = getSharedPreferences("LoginPref", 0);
        String memberId = settings.getString("memberId", null);
        // A missing login is sent as "-1", the same value the other methods treat as not logged
        // in.
        if (memberId == null) {
            memberId = "-1";
        }
        final RequestParams paramReq = new RequestParams();
        paramReq.add("customerid", memberId);
        paramReq.add("os", "android");
        paramReq.add("appver", "1.3");
        AsyncHttpClient client = new AsyncHttpClient();

        Log.v(TAG, "targetUrl = " + targetUrl);
        client.post(targetUrl, paramReq, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // Shows the spinner for both the first load and pull-to-refresh, because both go
                // through this method.
                mSwipeRefreshLayout.setRefreshing(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                Log.v(TAG, "index=" + new String(response));

                if (statusCode == 200) {
                    try {
                        Gson gson = new Gson();
                        // The whole body is parsed into ProductList. A malformed body throws into
                        // the catch below, which logs it and shows an ERROR toast without touching
                        // the current list.
                        ProductList productDtoList = gson.fromJson(new String(response), ProductList.class);
                        if (productDtoList != null) {
                            productsList.clear();
                            List<ProductList.ProductDto> productT = productDtoList.products;
                            // Sorts the response's own list in place by ascending price before
                            // converting, so the adapter shows the cheapest product first.
                            Collections.sort(productT, new Comparator<ProductList.ProductDto>() {
                                @Override
                                public int compare(ProductList.ProductDto object1, ProductList.ProductDto object2) {
                                    return object1.price.compareTo(object2.price);

                                }
                            });
                            for (ProductList.ProductDto product : productT) {
                                Log.v(TAG, "Product :: " + gson.toJson(product));

                                // Maps each DTO to a Product, keeping productId as the package id
                                // that the invoice request sends later.
                                Product item = new Product(product.skuid, product.productName, product.productDesc);
                                item.setPackageId(product.productId);
                                item.setPriceTxt(product.price + " บาท");
                                // Each item stores the full response body, not just its own
                                // product's JSON.
                                item.setJsonData(new String(response));
                                // Goes through string concatenation, so any price type whose text
                                // form parses as a double works; text that cannot parse throws
                                // into the catch.
                                item.setPriceValue(Double.parseDouble("" + product.price));
                                item.setPeriod(product.period);
                                item.setCredit(product.credit);
                                // Google Play test SKUs are not listed
                                if (!"android.test.purchased".equals(product.skuid)
                                        && !"android.test.canceled".equals(product.skuid)) {
                                    // Only items that pass the test-SKU filter are marked
                                    // available and added. A null SKU still passes the filter and
                                    // is added.
                                    item.setAvailable(true);
                                    if (product.skuid != null) {
                                        Log.v(TAG, "Product sku[" + product.skuid + "]");


                                    }
                                    productsList.add(item);
                                }

                            }

                            // Refreshes once after the whole list is rebuilt, not per item.
                            adapter.notifyDataSetChanged();
                            if (mSwipeRefreshLayout.isRefreshing())
                                mSwipeRefreshLayout.setRefreshing(false);
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                        // Any parse or mapping error lands here. A non-200 status goes to the else
                        // branch and shows the same toast.
                        Toast.makeText(getContext(), "ERROR", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getContext(), "ERROR", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Log.e(TAG, "", e);
                Toast.makeText(getContext(), "Can't connect to server. Please try again", Toast.LENGTH_LONG).show();
                // Calls onFinish directly so the spinner is stopped as soon as the failure is
                // handled.
                onFinish();
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Stops the spinner after every request, success or failure.
                mSwipeRefreshLayout.setRefreshing(false);

            }
        });
    }

    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void onItemSelected(Object itemSelected) {
        Log.v(TAG, "start on item selected ");
        SharedPreferences settings = getSharedPreferences("LoginPref", 0);
        String memberId = settings.getString("memberId", null);
        String anonymousId = settings.getString("anonymousId", null);
        if (anonymousId == null) {
            anonymousId = UUID.randomUUID().toString();
        }
        // commit() writes synchronously, so the id is stored before setPayment reads it again.
        SharedPreferences.Editor editor5 = settings.edit();
        editor5.putString("anonymousId", anonymousId);
        editor5.commit();
        try {
            final Product productObj = (Product) itemSelected;
            final String packageId = productObj.getPackageId();
            final String skuId = productObj.getSku();

            AsyncHttpClient client = new AsyncHttpClient();
            String targetUrl = "https://api2.vendor.example/purchase/invoice";
            Log.v(TAG, "Create invoice from " + targetUrl);
            RequestParams paramReq = new RequestParams();

            // A real member id is sent with anonymous=0. A null or "-1" member falls back to the
            // persisted anonymous id with anonymous=1, the same rule setPayment uses.
            if (memberId != null && !"-1".equalsIgnoreCase(memberId)) {
                paramReq.add("customerid", memberId);
                paramReq.add("anonymous", "0");
            } else {
                paramReq.add("customerid", anonymousId);
                paramReq.add("anonymous", "1");
            }
            paramReq.add("packageid", packageId);
            paramReq.add("sku_id", skuId);
            paramReq.add("os", "android");

            Log.v(TAG, "Request Param :: " + paramReq.toString());
            Log.d(TAG, "Launching purchase flow for gas subscription.");
            Log.v(TAG, "++++++++++++ mHelper:" + mHelper);

            // The network call runs asynchronously; the outer catch covers only errors raised
            // while building the request, such as a failed Product cast.
            client.post(targetUrl, paramReq, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    Log.v(TAG, "index=" + new String(response));
                    if (statusCode == 200) {
                        try {
                            Gson gson = new Gson();
                            BillingData billingData = gson.fromJson(new String(response), BillingData.class);

                            // statusCode 0 from the backend means the invoice was created; any
                            // other value only shows a toast and does not start billing.
                            if (billingData.statusCode == 0) {
                                billingData.skuId = skuId;
                                // Saves the invoice token and the product's period and credit
                                // before billing starts, because setPayment later reads credit
                                // from PurchasePref to update creditRemain.
                                SharedPreferences settingsP = getSharedPreferences(PREFS_NAME, 0);
                                SharedPreferences.Editor editorP = settingsP.edit();
                                editorP.putString("invoiceId", billingData.purchaseToken);
                                editorP.putString("minute", "" + productObj.getPeriod());
                                editorP.putString("credit", "" + productObj.getCredit());
                                editorP.commit();
                                // Kept for the failure listener, which reports with these values.
                                selectSkuId = billingData.skuId;
                                selectedOrderId = billingData.purchaseToken;
                                try {
                                    // The invoice token is passed as the developer payload, so on
                                    // success purchase.getDeveloperPayload() returns it and
                                    // setPayment sends it as paymentid.
                                    mHelper.launchPurchaseFlow(getActivity(), skuId, RC_REQUEST,
                                            mPurchaseFinishedListener, billingData.purchaseToken);
                                } catch (IabHelper.IabAsyncInProgressException e) {
                                    Log.e(TAG, "Error launching purchase flow. Another async operation in progress.");
                                }
                            } else {
                                // A non-zero backend status leaves the stored invoice data
                                // untouched and shows a toast.
                                CommonUtility.toast(PurchaseFragment.this, "Invoice could not start.");
                            }

                        } catch (Exception e) {
                            Log.e(TAG, "", e);
                            CommonUtility.toast(PurchaseFragment.this, "Invalid invoice data");
                        }
                    } else {
                        CommonUtility.toast(PurchaseFragment.this, "SERVER ERROR");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    Log.e(TAG, "", e);
                    CommonUtility.toast(PurchaseFragment.this, "Can't connect to server. Please try again");
                }

                @Override
                public void onRetry(int retryNo) {
                    // called when request is retried
                }
            });

        } catch (Exception ce) {
            CommonUtility.toast(this, "Error to Start Google Play");
            Log.e(TAG, "", ce);
        }
    }

    /**
     * Converts dp to pixels with the display density and rounds, e.g. 8 dp at density 2.0 becomes
     * 16 px.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }


    /**
     * Computes per-item offsets for a grid so columns get equal spacing. includeEdge decides
     * whether the outer edges also get spacing.
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Column is the adapter position modulo the span count. For spanCount 3, position 4
            // lies in column 1.
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                // Integer division applies after multiplying. For spanCount 3, spacing 30 and
                // column 1: left = 30 - 30/3 = 20 and right = 60/3 = 20, so each cell keeps a 40
                // px share.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // Only the first row gets top spacing here; every row gets bottom spacing, so rows
                // are separated by exactly one spacing.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Without edges, the same example gives left = 30/3 = 10 and right = 30 - 60/3 =
                // 10, and the outer columns end up flush with the parent.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                // Every row after the first gets top spacing, so spacing sits only between rows.
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }


    }

    /**
     * Logged-in members get their credit from the member-detail endpoint. Anyone else sees the
     * locally kept creditRemain, which is 0 when it is absent. Any exception, such as an
     * unparsable stored value, is logged and leaves the label unchanged.
     */
    private void loadRemainingTime() {

        try {
            SharedPreferences settings = getSharedPreferences("LoginPref", 0);
            String memberId = settings.getString("memberId", null);

            // Same login rule as elsewhere: null or "-1" uses the local balance.
            if (memberId != null && !"-1".equalsIgnoreCase(memberId)) {
                // Shows a placeholder label until the response fills in the number.
                remainMinuteTextView.setText("เวลาคงเหลือของคุณ ... เครดิต");
                getActivity().getApplicationContext();
                AsyncHttpClient client = new AsyncHttpClient();
                String targetUrl = "https://api2.vendor.example/member/detail";
                Log.v(TAG, "URL = " + targetUrl);
                RequestParams paramReq = new RequestParams();
                paramReq.add("memberid", memberId);

                Log.v(TAG, "Http Param :: " + paramReq.toString());

                client.post(targetUrl, paramReq, new AsyncHttpResponseHandler() {

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                        Log.v(TAG, "response :: " + new String(response));
                        if (statusCode == 200) {
                            try {
                                JSONObject responseObj = new JSONObject(new String(response));
                                // Both fields are read with getInt, so a body missing either
                                // "balance" or "credit" throws and the label keeps its placeholder
                                // text.
                                responseObj.getInt("balance");
                                int credit = responseObj.getInt("credit");
                                remainMinuteTextView.setText("เวลาคงเหลือของคุณ " + credit + " เครดิต");
                            } catch (Exception e) {
                                Log.e(TAG, "", e);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        Log.e(TAG, "Http retuen :: " + statusCode, e);

                    }

                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {
                        super.onProgress(bytesWritten, totalSize);

                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
            } else {
                // The anonymous balance exists only in PurchasePref and grows only through
                // setPayment's OK branch.
                int minute = 0;

                SharedPreferences settingsP = getSharedPreferences(PREFS_NAME, 0);
                if (settingsP.getString("creditRemain", null) != null) {
                    minute = Integer.parseInt(settingsP.getString("creditRemain", null));
                }
                remainMinuteTextView.setText("เวลาคงเหลือของคุณ " + minute + " เครดิต");
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    /**
     * Receives the outcome of launchPurchaseFlow. A failure is reported immediately, while a
     * success is consumed so that setPayment runs from the consume callback.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            // The response code is mapped through inAppDesc so the backend gets its own reason
            // code; the transaction id and date are sent as null.
            if (result.isFailure()) {

                final Date d;
                try {
                    d = new Date(purchase.getPurchaseTime());
                    SimpleDateFormat f = new SimpleDateFormat("yyyyMMddhhmmss");
                    f.format(d);

                } catch (Exception e) {
                }

                // The pending SKU and invoice token come from the fields set when billing
                // launched.
                setPayment(selectSkuId, selectedOrderId, "FAIL",
                        inAppDesc(result.getResponse()), null, null);
                // Cleared after reporting so a later failure does not resend this invoice's
                // values.
                selectSkuId = "";
                selectedOrderId = "";
                return;
            }

            Log.d(TAG, "Purchase successful.");
            try {
                // Consuming the purchase is what leads to the OK report. If another async billing
                // call is in progress, nothing is reported and an alert is shown.
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                complain("Error consuming gas. Another async operation in progress.");
                return;
            }
        }
    };

    /**
     * Handles the end of consumption. On success it reports the payment as OK with the payload,
     * order id and formatted purchase time, then refreshes the remaining credit.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // If formatting throws, purchaseTime stays an empty string. The pattern uses hh, a
            // 12-hour clock, so 15:05:09 is written as "030509" with no AM/PM marker.
            final Date d;
            String purchaseTime = "";
            try {
                d = new Date(purchase.getPurchaseTime());
                SimpleDateFormat f = new SimpleDateFormat("yyyyMMddhhmmss");
                purchaseTime = f.format(d);

            } catch (Exception e) {
            }

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;
            // A failed consume is only logged; setPayment is not called, so neither the backend
            // nor creditRemain changes.
            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");
                setPayment(purchase.getSku(), purchase.getDeveloperPayload(), "OK", inAppDesc(result.getResponse()), purchase.getOrderId(), purchaseTime);
                Log.d(TAG, "You filled 1/4 tank. Your tank is now full!");

                // Called right after setPayment starts its request, so it can run before the
                // server answers; setPayment's onFinish reloads it again.
                loadRemainingTime();
            } else {
                Log.e(TAG, "Error while consuming: " + result);
            }
            Log.d(TAG, "End consumption flow.");
        }
    };

    /**
     * Logs the message and shows it in a dialog, prefixed with "Error: ".
     */
    void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }

    /**
     * Needs an attached context; the OK button just dismisses the dialog.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(getContext());
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }


    /**
     * Posts the purchase outcome to the payment endpoint, choosing member or anonymous identity by
     * the same rule as invoice creation. For status "ok" in any letter case it first adds the
     * stored credit to creditRemain, so the local balance changes whatever the server replies.
     */
    private void setPayment(final String skuId, final String purchaseToken, final String status, final String reason, final String orderId, final String ondate) {
        AsyncHttpClient client = new AsyncHttpClient();
        String targetUrl = "https://api2.vendor.example/purchase/payment";
        Log.v(TAG, "Submit payment to " + targetUrl);
        SharedPreferences settings = getSharedPreferences("LoginPref", 0);
        String memberId = settings.getString("memberId", null);
        String anonymousId = settings.getString("anonymousId", null);
        // Reuses or creates the anonymous id and persists it, so invoice and payment calls send
        // the same customerid.
        if (anonymousId == null) {
            anonymousId = UUID.randomUUID().toString();
        }
        SharedPreferences.Editor editor5 = settings.edit();
        editor5.putString("anonymousId", anonymousId);
        editor5.commit();

        final RequestParams paramReq = new RequestParams();
        paramReq.add("transactionid", orderId);
        paramReq.add("transactiondate", ondate);
        if (memberId == null || "-1".equalsIgnoreCase(memberId)) {
            paramReq.add("customerid", anonymousId);
            paramReq.add("anonymous", "1");
        } else {
            paramReq.add("customerid", memberId);
            paramReq.add("anonymous", "0");
        }
        paramReq.add("os", "android");
        // paymentid carries the invoice token, taken from the developer payload on success or from
        // selectedOrderId on failure.
        paramReq.add("paymentid", purchaseToken);
        paramReq.add("paymentsuccess", status);
        paramReq.add("reason", reason);

        SharedPreferences settingsP2 = getSharedPreferences(PREFS_NAME, 0);
        settingsP2.getString("minute", null);
        settingsP2.getString("minuteRemain", null);
        if ("ok".equalsIgnoreCase(status)) {

            SharedPreferences settingsP = getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editorP = settingsP.edit();

            // add the purchased credit to the locally stored remainder
            String credit = settingsP.getString("credit", null);
            // Worked case: credit "50" with creditRemain "120" stores "170". If creditRemain is
            // absent it starts from 0, so the result is "50".
            if (credit != null) {
                int cre = 0;
                int remain = 0;
                if (credit != null) {
                    cre = Integer.parseInt(credit);
                }
                if (settingsP.getString("creditRemain", null) != null) {
                    remain = Integer.parseInt(settingsP.getString("creditRemain", null));
                }
                remain = remain + cre;

                editorP.putString("creditRemain", remain + "");
                // credit is blanked so a later OK without a new invoice does not add the same
                // credit again; an empty value then fails Integer.parseInt.
                editorP.putString("credit", "");
            }
            editorP.commit();
        }

        settingsP2.getString("credit", null);
        settingsP2.getString("creditRemain", null);
        Log.v(TAG, "httpParam :: " + paramReq.toString());
        // Only non-zero backend statusCodes or transport errors produce toasts; success is silent
        // apart from the reload in onFinish.
        client.post(targetUrl, paramReq, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                Log.v(TAG, "index=" + new String(response));
                if (statusCode == 200) {
                    try {
                        Gson gson = new Gson();
                        BillingData billingData = gson.fromJson(new String(response), BillingData.class);

                        if (billingData.statusCode != 0) {
                            CommonUtility.toast(PurchaseFragment.this, "Unable to update to server");
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                        CommonUtility.toast(PurchaseFragment.this, "Invalid invoice data");
                    }
                } else {
                    CommonUtility.toast(PurchaseFragment.this, "SERVER ERROR");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Log.e(TAG, "", e);
                CommonUtility.toast(PurchaseFragment.this, "Can't connect to server. Please try again");
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }

            @Override
            public void onFinish() {
                // Reloads the credit label after the server replies, whatever the outcome.
                loadRemainingTime();
            }
        });
    }

    /**
     * Translates the billing response code into the backend's reason string by exact match.
     */
    private String inAppDesc(final int inappBillingResponse) {
        String reasonPayment;
        // 0 maps to "0"; for example, a response of 2 yields "-3006".
        if (0 == inappBillingResponse) {
            reasonPayment = "0";
        } else if (1 == inappBillingResponse || -1005 == inappBillingResponse) {
            reasonPayment = "-3003";
        } else if (2 == inappBillingResponse) {
            reasonPayment = "-3006";
        } else if (3 == inappBillingResponse) {
            reasonPayment = "-3005";
        } else if (4 == inappBillingResponse) {
            reasonPayment = "-3004";
        } else if (5 == inappBillingResponse) {
            reasonPayment = "-3007";
        } else if (6 == inappBillingResponse) {
            reasonPayment = "-3008";
        } else if (7 == inappBillingResponse) {
            reasonPayment = "-3009";
        } else if (8 == inappBillingResponse) {
            reasonPayment = "-3010";
        } else {
            // Any code not listed, such as 9 or -1008, becomes "-3001".
            reasonPayment = "-3001";
        }
        return reasonPayment;
    }
}
