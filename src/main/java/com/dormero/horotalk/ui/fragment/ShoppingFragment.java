/*
 * Shows a list of purchasable products and runs an in-app purchase from invoice to payment report.
 * prepareBillingItem posts to the catalog endpoint and fills billingCatalog with one Product per
 * SKU, then binds a BillingServiceConnection. onBillingCallback copies the catalog into
 * productsList, sorted by price, for the adapter. A tap reaches onItemSelected, which requests an
 * invoice, saves invoiceId and minute in the PurchasePref preferences, and calls processBuy.
 * onActivityResult then consumes the purchase and reports it through setPayment, which adds the
 * bought minutes to minuteRemain and refreshes the remaining-time label. Member and anonymous ids
 * are shared through the LoginPref preferences.
 */
package com.dormero.horotalk.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.RemoteException;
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

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dormero.horotalk.R;
import com.dormero.horotalk.common.application.CommonUtility;
import com.dormero.horotalk.common.callback.CallbackBillingService;
import com.dormero.horotalk.common.callback.CallbackListSelected;
import com.dormero.horotalk.common.domain.BillingCatalogItem;
import com.dormero.horotalk.common.domain.BillingData;
import com.dormero.horotalk.common.domain.ProductList;
import com.dormero.horotalk.service.BillingServiceConnection;
import com.dormero.horotalk.ui.adapter.ProductsAdapter;
import com.dormero.horotalk.ui.pojo.Product;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Registers itself as the billing callback on each BillingServiceConnection it creates, and as the
 * selection callback it passes to ProductsAdapter.
 */
public class ShoppingFragment extends Fragment implements FragmentWithIabHelper, CallbackBillingService, CallbackListSelected {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * Bundle keys that newInstance writes and onCreate reads back for the two string arguments.
     */
    private static final String ARG_PARAM2 = "param2";

    private static final String TAG = ShoppingFragment.class.getName();
    /**
     * Preferences file that holds invoiceId, minute, minuteRemain and the pendingPurchase* keys
     * used by the purchase steps below.
     */
    private static final String PREFS_NAME = "PurchasePref";

    RecyclerView productListView;
    ProgressBar purchaseProgressBar;
    TextView remainMinuteTextView;

    /**
     * Built in onCreateView around productsList, so it shows that list's current contents once
     * notifyDataSetChanged is called.
     */
    ProductsAdapter listAdapter;
    /**
     * Null until the first prepareBillingItem, and replaced on every refresh; onDestroyView
     * unbinds whichever connection is current.
     */
    BillingServiceConnection billingSrvConn = null;
    /**
     * Keyed by store SKU. prepareBillingItem fills it from the server catalog, and
     * onBillingCallback looks store results up in it by productId. Products are stored as values,
     * so Product must be assignable to BillingCatalogItem.
     */
    HashMap<String, BillingCatalogItem> billingCatalog = new HashMap<String, BillingCatalogItem>();

    private String mParam1;
    private String mParam2;

    /**
     * Never reassigned, because the adapter keeps this same list; it is cleared and refilled in
     * place.
     */
    List<Product> productsList = new ArrayList<Product>();

    SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ShoppingFragment.
     */
    public static ShoppingFragment newInstance(String param1, String param2) {
        ShoppingFragment fragment = new ShoppingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // The arguments bundle survives fragment recreation, so onCreate can read the parameters
        // from it again.
        fragment.setArguments(args);
        Log.v(TAG, "start on item selected ");

        return fragment;
    }

    public ShoppingFragment() {
        // Required empty public constructor

    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment built with the empty constructor has no arguments, so both fields stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mainView = inflater.inflate(R.layout.fragment_shopping, container, false);

        // Passing this as the listener routes product taps to onItemSelected.
        listAdapter = new ProductsAdapter(getContext(), productsList, this);


        productListView = (RecyclerView) mainView.findViewById(R.id.products_list);
        purchaseProgressBar = (ProgressBar) mainView.findViewById(R.id.purchase_progress);
        remainMinuteTextView = (TextView) mainView.findViewById(R.id.remainMinute);

        // A span count of 1 gives a single column. With the decoration below and 10dp, column 0
        // gets left = 10 - 0 = 10dp and right = 1 * 10 / 1 = 10dp, so every card has equal side
        // margins.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getContext(), 1);
        productListView.setLayoutManager(mLayoutManager);
        productListView.addItemDecoration(new GridSpacingItemDecoration(1, dpToPx(10), true));
        productListView.setItemAnimator(new DefaultItemAnimator());
        productListView.setAdapter(listAdapter);


        mSwipeRefreshLayout = (SwipeRefreshLayout) mainView.findViewById(R.id.activity_purchase_swipe_refresh_layout);
        // Pull-to-refresh rebuilds the catalog and the billing connection from scratch.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                prepareBillingItem();
            }
        });
        // productsList is a field and outlives the view, so the catalog is fetched only when the
        // list is empty. The spinner started here is stopped in onBillingCallback.
        if(productsList.size() == 0) {
            mSwipeRefreshLayout.setRefreshing(true);
            prepareBillingItem();
        }

        // Both branches do the same thing; loadRemainingTime makes its own member-versus-anonymous
        // check.
        String memberId = getSharedPreferences("LoginPref", 0).getString("memberId", null);
        if (memberId == null || "-1".equalsIgnoreCase(memberId)) {
            loadRemainingTime();

        } else {
            loadRemainingTime();
        }
        return mainView;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Unbinds the connection that the last prepareBillingItem created, if any.
        if(billingSrvConn != null){
            billingSrvConn.unbindService();
        }
    }

    /**
     * Creates a fresh connection on every call and sets this fragment as its callback; binding
     * happens later, once the catalog is ready.
     */
    private void initBillingService(){
        billingSrvConn = new BillingServiceConnection();
        billingSrvConn.setBillingCallBack(this);
    }
    /**
     * Order matters: a new connection is needed before the catalog response calls bindService, and
     * any stored pending payment is re-sent before the catalog request.
     */
    private void prepareBillingItem(){

        initBillingService();
        validatePendingConsume();


        AsyncHttpClient client = new AsyncHttpClient();
        String targetUrl = "https://api2.vendor.example/purchase/listproduct";

        Log.v(TAG, "URL = " + targetUrl);

        // A missing login is sent to the catalog endpoint as customer "-1".
        String memberId = getSharedPreferences("LoginPref", 0).getString("memberId", null);
        if (memberId == null) {
            memberId = "-1";
        }

        RequestParams paramReq = new RequestParams();
        paramReq.add("customerid", memberId);
        paramReq.add("os", "android");

        client.post(targetUrl, paramReq, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                Log.v(TAG, "index=" + new String(response));

                // Only status 200 is parsed; any other success status just shows the server-error
                // toast.
                if (statusCode == 200) {
                    try {

                        Gson gson = new Gson();
                        // Any parse or later exception in this block is caught below and shown as
                        // the catalog-load toast.
                        ProductList productDtoList = gson.fromJson(new String(response), ProductList.class);

                        if (productDtoList != null) {
                            // Both collections are emptied before the rebuild. productsList itself
                            // is refilled only in onBillingCallback.
                            productsList.clear();
                            billingCatalog.clear();

                            List<ProductList.ProductDto> productT = productDtoList.products;
                            // Sorts by price, highest first, because the comparator compares
                            // object2 to object1. For example, prices 100, 300 and 50 become 300,
                            // 100, 50.
                            Collections.sort(productT, new Comparator<ProductList.ProductDto>() {
                                @Override
                                public int compare(ProductList.ProductDto object1, ProductList.ProductDto object2) {
                                    return object2.price.compareTo(object1.price);
                                }
                            });

                            for (ProductList.ProductDto product : productT) {
                                Log.v(TAG, "Product :: " + gson.toJson(product));

                                Product productItem = new Product(product.skuid, product.productName, product.productDesc);
                                productItem.setPackageId(product.productId);
                                productItem.setPriceTxt(product.price + " บาท");
                                // Starts as the whole catalog response; onBillingCallback replaces
                                // it with the store's JSON for that SKU.
                                productItem.setJsonData(new String(response));
                                // Parses the price's string form. A non-numeric price throws,
                                // which aborts the loop and shows the catalog-load toast.
                                productItem.setPriceValue(Double.parseDouble("" + product.price))  ;
                                productItem.setPeriod(product.period);

                                // The two test SKUs are left out of billingCatalog, and so are
                                // products with a null SKU, so none of them reach productsList.
                                if (!"android.test.purchased".equals(product.skuid) && !"android.test.canceled".equals(product.skuid)) {
                                    productItem.setAvailable(true);
                                    if (product.skuid != null) {
                                        Log.v(TAG, "Product sku[" + product.skuid + "]");
                                        billingCatalog.put(product.skuid, productItem);
                                    }
                                }


                            }


                            // Binding comes only after billingCatalog is filled, because
                            // onBillingCallback looks each returned productId up in it.
                            billingSrvConn.bindService(getActivity());
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                        CommonUtility.toast(ShoppingFragment.this, "Fail to load catalog");
                    }
                } else {
                    CommonUtility.toast(ShoppingFragment.this, "SERVER ERROR");
                }
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Log.e(TAG, "", e);
                CommonUtility.toast(ShoppingFragment.this, "Can't connect to server. Please try again");
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });

    }
    /**
     * Gets the activity's SharedPreferences file with the given name.
     */
    private SharedPreferences getSharedPreferences(String prefsName, int mode){
        return getActivity().getSharedPreferences(prefsName, mode);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Set to true only when consumePurchase was issued without a RemoteException. The progress
        // bar then stays visible until setPayment's onFinish hides it.
        boolean asyncBusy = false;
        // Results with any other request code skip all handling; the progress bar is hidden and
        // the result goes to super.
        if (requestCode == 1001) {

            // A missing RESPONSE_CODE extra reads as 0, the same value as a success.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            String horoTalkPurchaseId = data.getStringExtra("horoTalkPurchaseId");
            String horoTalkSkuId = data.getStringExtra("horoTalkSkuId");
            // invoiceId was saved by onItemSelected when the server created the invoice; it is
            // sent to setPayment as the payment id.
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
            String invoiceId = settings.getString("invoiceId", null);
            String minute = settings.getString("minute", null);
            Log.d(TAG, "SharedPref [invoiceId] = " + invoiceId);

            Log.d(TAG, "Intent Result Extra keys: " + data.getExtras().keySet());
            Log.d(TAG, "In-APP Response Code : " + responseCode);
            Log.d(TAG, "Purchase Data present : " + (purchaseData != null));
            Log.d(TAG, "Purchase Signature : " + dataSignature);
            Log.d(TAG, "horoTalkPurchaseId : " + horoTalkPurchaseId);
            Log.d(TAG, "horoTalkSkuId : " + horoTalkSkuId);

            String sku = "";
            String purchaseToken = "";
            String orderId = "";
            String purchaseTime = "";
            if (purchaseData != null) {
                try {
                    // Any JSON or number error is swallowed, so the fields not yet read stay as
                    // empty strings. For example, if orderId is missing, both orderId and
                    // purchaseTime are reported as "".
                    JSONObject jo = new JSONObject(purchaseData);

                    // Throws when productId is absent, which skips reading the token, order id and
                    // time.
                    jo.getString("productId");
                    purchaseToken = jo.getString("purchaseToken");
                    orderId = jo.getString("orderId");
                    purchaseTime = jo.getString("purchaseTime");
                    if(purchaseTime != null) {
                        Date purchaseDate = new Date(Long.parseLong(purchaseTime));
                        // Turns the epoch-millisecond purchase time into a 14-digit timestamp. The
                        // hh pattern gives 12-hour clock hours, so 15:30:05 ends in 033005.
                        java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyyMMddhhmmss");
                        purchaseTime = dateFormat.format(purchaseDate);
                    }

                } catch (Exception e) {

                }
            }

            if (resultCode == Activity.RESULT_OK) {



                try {

                    // Response code 0 is the success value, as the mapping in inAppDesc shows.
                    if (responseCode == 0) {
                        try {
                            Log.e(TAG, "Consume purchase");
                            // If consuming throws RemoteException, setPayment is not called. The
                            // purchase details are stored under the pendingPurchase* keys instead,
                            // and the progress bar is hidden at the end.
                            billingSrvConn.consumePurchase(purchaseToken);
                            asyncBusy = true;
                            // inAppDesc(0) yields reason "0"; the invoice id goes in setPayment's
                            // purchaseToken slot, which is sent as paymentid.
                            setPayment(sku, invoiceId, "OK", inAppDesc(responseCode), orderId, purchaseTime);
                        } catch (RemoteException e) {
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("pendingPurchaseSku", sku);
                            editor.putString("pendingPurchaseToken", purchaseToken);
                            editor.putString("pendingPurchaseStatus", "OK");
                            editor.putString("pendingPurchaseNote", "Success");
                            editor.commit();
                            Log.e(TAG, "", e);
                        }
                    } else {
                        // An OK activity result with a non-zero response code is still reported as
                        // FAILED with reason -3003.
                        setPayment(sku, invoiceId, "FAILED", "-3003", orderId, purchaseTime);
                    }


                } catch (Throwable th) {
                    CommonUtility.toast(this, "Failed to parse purchase data.");
                    setPayment(horoTalkSkuId, invoiceId, "FAIL", "-3001", orderId, purchaseTime);
                    Log.e(TAG, "", th);

                }


            } else {

                // A non-OK result is reported as FAILED -3003. If the purchase JSON cannot be
                // parsed, nothing is reported and the error is only logged.
                if (purchaseData != null) {
                    try {
                        JSONObject jo = new JSONObject(purchaseData);

                        sku = jo.getString("productId");
                        setPayment(sku, invoiceId, "FAILED", "-3003", orderId, purchaseTime);


                    } catch (Exception e) {
                        Log.e(TAG, "Unable to update payment status to server", e);

                    }
                } else {
                    setPayment(horoTalkSkuId, invoiceId, "FAILED", "-3003", orderId, purchaseTime);
                }

            }
        }

        // The progress bar is hidden here in every case except a consume that is still in
        // progress.
        if(!asyncBusy) {
            purchaseProgressBar.setVisibility(View.GONE);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Maps a billing response code to the server's reason string. For example, 7 becomes "-3009",
     * and any code outside 0 to 8, such as 9 or -1, becomes "-3001".
     */
    private String inAppDesc(int inappBillingResponse) {
        String reasonPayment = "-3001";
        if (inappBillingResponse == 0) { //BILLING_RESPONSE_RESULT_OK
            reasonPayment = "0";
        } else if (1 == inappBillingResponse) { // BILLING_RESPONSE_RESULT_USER_CANCELED
            reasonPayment = "-3003";
        } else if (2 == inappBillingResponse) { // BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE
            reasonPayment = "-3006";
        } else if (3 == inappBillingResponse) { // BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
            reasonPayment = "-3005";
        } else if (4 == inappBillingResponse) { // BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE
            reasonPayment = "-3004";
        } else if (5 == inappBillingResponse) { //  BILLING_RESPONSE_RESULT_DEVELOPER_ERROR
            reasonPayment = "-3007";
        } else if (6 == inappBillingResponse) { //   BILLING_RESPONSE_RESULT_ERROR
            reasonPayment = "-3008";
        } else if (7 == inappBillingResponse) { //   BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
            reasonPayment = "-3009";
        } else if (8 == inappBillingResponse) { // BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED
            reasonPayment = "-3010";
        } else {
            reasonPayment = "-3001";
        }
        return reasonPayment;
    }
    /**
     * Reports a payment outcome. The purchaseToken parameter is sent as paymentid, and ondate as
     * transactiondate.
     */
    private void setPayment(String skuId, String purchaseToken , String status, String reason, String orderId, String ondate){

        AsyncHttpClient client = new AsyncHttpClient();
        String targetUrl = "https://api2.vendor.example/purchase/payment";

        Log.v(TAG, "Submit payment to " + targetUrl);

        SharedPreferences settings = getSharedPreferences("LoginPref", 0);
        String memberId = settings.getString("memberId", null);
        String anonymousId = settings.getString("anonymousId", null);
        // The anonymous id is created once and saved, so later invoices and payments reuse the
        // same customer id.
        if (anonymousId == null) {
            anonymousId = UUID.randomUUID().toString();
        }
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("anonymousId", anonymousId);
        editor.commit();

        RequestParams paramReq = new RequestParams();
        paramReq.add("transactionid", orderId);
        paramReq.add("transactiondate", ondate);

        // Only the exact string "-1" picks the anonymous id here; a null memberId takes the member
        // branch.
        if ("-1".equalsIgnoreCase(memberId)) {
            paramReq.add("customerid", anonymousId);
            paramReq.add("anonymous", "1");
        } else {
            paramReq.add("customerid", memberId);
            paramReq.add("anonymous", "0");
        }


        paramReq.add("os", "android");
        paramReq.add("paymentid", purchaseToken);
        paramReq.add("paymentsuccess", status);
        paramReq.add("reason", reason);

        final SharedPreferences settingsP = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editorB = settingsP.edit();

        String minute = settingsP.getString("minute", null);
        String minuteRemain = settingsP.getString("minuteRemain", null);

        // The status check ignores case, so "OK" credits minutes but "FAILED" and "FAIL" do not.
        // The credit is written locally before the server replies.
        if ("ok".equalsIgnoreCase(status)) {

            // add the purchased minutes to the locally stored remaining minutes
            final SharedPreferences settingsPn = getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editorPn = settingsPn.edit();
            String minuteN = settingsPn.getString("minute", null);
            if(minuteN != null){
                int minuteNline = minuteN != null? Integer.parseInt(minuteN) : 0;
                int minuteNRemain = settingsPn.getString("minuteRemain", null) != null? Integer.parseInt(settingsPn.getString("minuteRemain", null)) : 0;
                // Adds the bought minutes to the stored balance and blanks minute. For example,
                // minute "30" and minuteRemain "15" become minuteRemain "45" and minute "".
                editorPn.putString("minuteRemain",(minuteNline+minuteNRemain) + "" );
                editorPn.putString("minute","");
            }
            editorPn.commit();

        }

        minute = settingsP.getString("minute", null);
        minuteRemain = settingsP.getString("minuteRemain", null);


        Log.v(TAG, "httpParam :: " + paramReq.toString());

        // On success, the server's JSON statusCode must be 0; any other value shows the
        // unable-to-update toast.
        client.post(targetUrl, paramReq, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // called before request is started

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                Log.v(TAG, "index=" + new String(response));

                if (statusCode == 200) {
                    try {

                        Gson gson = new Gson();
                        BillingData billingData = gson.fromJson(new String(response), BillingData.class);

                        if (billingData.statusCode == 0) {


                        } else {
                            CommonUtility.toast(ShoppingFragment.this, "Unable to update to server");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                        CommonUtility.toast(ShoppingFragment.this, "Invalid invoice data");
                    }
                } else {
                    CommonUtility.toast(ShoppingFragment.this, "SERVER ERROR");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Log.e(TAG, "", e);
                CommonUtility.toast(ShoppingFragment.this, "Can't connect to server. Please try again");
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried

            }

            // Runs after both success and failure. It hides the progress bar and reloads the
            // remaining time, so an anonymous user sees the newly credited minuteRemain.
            @Override
            public void onFinish() {
                purchaseProgressBar.setVisibility(View.GONE);
                loadRemainingTime();
            }
        });
    }

    /**
     * Each entry is one store JSON string for a SKU. A null list is treated as empty, which still
     * publishes the whole catalog.
     */
    @Override
    public void onBillingCallback(ArrayList<String> resultData) {
        if(resultData == null){
            resultData = new ArrayList<String>();
        }
        productsList.clear();
        try {
            ArrayList<String> googlePlayResponseList = resultData;
            for (String thisResponse : googlePlayResponseList) {
                Log.d(TAG, "Billing Data :: " + thisResponse);

                JSONObject object = new JSONObject(thisResponse);

                // getString throws if any of these four keys is missing. The outer catch then
                // stops processing, so the list is left cleared, the adapter is not notified and
                // the spinner keeps running.
                String sku = object.getString("productId");
                String price = object.getString("price");
                String title = object.getString("title");
                String description = object.getString("description");


                // A productId that is not in billingCatalog gives null here. The call below then
                // throws, with the same outcome as a missing key.
                Product tmp = (Product) billingCatalog.get(sku);
                tmp.setAvailable(true);
                Log.v(TAG, "Enabled SKU : " + sku);
                tmp.setJsonData(thisResponse);

            }

            // Every catalog entry is added, not only those the store returned, since
            // prepareBillingItem already marked them available. HashMap iteration order is
            // unspecified, so the sort below sets the final order.
            Iterator<String> i = billingCatalog.keySet().iterator();
            while (i.hasNext()){
                String id = i.next();
                productsList.add((Product) billingCatalog.get(id));
            }

            // Sorts by price, lowest first, on the boxed price values. For example, 300, 50 and
            // 100 become 50, 100, 300.
            Collections.sort(productsList, new Comparator<Product>() {
                @Override
                public int compare(Product object1, Product object2) {
                    return (object1.getPriceValue()).compareTo(object2.getPriceValue());
                }
            });

            Log.v(TAG, "In-App list size :: " + productsList.size());

            listAdapter.notifyDataSetChanged();
            // Stops the spinner that onCreateView or a pull-to-refresh started.
            if(mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

    }

    @Override
    public HashMap<String, BillingCatalogItem> getBillingCatalog() {
        // Returns the field itself, so the caller sees and shares the live map that
        // prepareBillingItem rebuilds.
        return billingCatalog;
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
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("anonymousId", anonymousId);
        editor.commit();

        try {
            // A non-Product selection throws ClassCastException, which the catch below shows as a
            // toast.
            final Product productObj = (Product) itemSelected;


            // Hidden again by onActivityResult or by setPayment's onFinish.
            purchaseProgressBar.setVisibility(View.VISIBLE);
            final String packageId = productObj.getPackageId();
            final String skuId = productObj.getSku();



            AsyncHttpClient client = new AsyncHttpClient();
            String targetUrl = "https://api2.vendor.example/purchase/invoice";

            Log.v(TAG, "Create invoice from " + targetUrl);

            RequestParams paramReq = new RequestParams();
            // Unlike setPayment, a null memberId here also counts as anonymous.
            if (memberId == null || "-1".equalsIgnoreCase(memberId)) {
                paramReq.add("customerid", anonymousId);
                paramReq.add("anonymous", "1");

            } else {
                paramReq.add("customerid", memberId);
                paramReq.add("anonymous", "0");
            }

            paramReq.add("packageid", packageId);
            paramReq.add("sku_id", skuId);
            paramReq.add("os", "android");

            Log.v(TAG, "Request Param :: " + paramReq.toString());
            client.post(targetUrl, paramReq, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    // called before request is started

                }


                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    Log.v(TAG, "index=" + new String(response));

                    if (statusCode == 200) {
                        try {

                            Gson gson = new Gson();
                            BillingData billingData = gson.fromJson(new String(response), BillingData.class);

                            // Saves the invoice id and the product's period before starting the
                            // purchase, because onActivityResult and setPayment read both back
                            // from PurchasePref.
                            if (billingData.statusCode == 0) {
                                billingData.skuId = skuId;

                                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putString("invoiceId", billingData.purchaseToken);
                                editor.putString("minute", productObj.getPeriod() + "");
                                editor.commit();

                                billingSrvConn.processBuy(billingData.skuId, billingData.purchaseToken);

                            } else {
                                CommonUtility.toast(ShoppingFragment.this, "Invoice could not start.");

                            }
                        } catch (Exception e) {
                            Log.e(TAG, "", e);
                            CommonUtility.toast(ShoppingFragment.this, "Invalid invoice data");
                        }
                    } else {
                        CommonUtility.toast(ShoppingFragment.this, "SERVER ERROR");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    Log.e(TAG, "", e);
                    CommonUtility.toast(ShoppingFragment.this, "Can't connect to server. Please try again");
                }

                @Override
                public void onRetry(int retryNo) {
                    // called when request is retried

                }
            });


        } catch (Exception e) {
            CommonUtility.toast(this, "Error to Start Google Play");
            Log.e(TAG, "", e);
        }
    }

    /**
     * Re-sends a stored pending payment when pendingPurchaseSkuId is set. It uses a random UUID as
     * the transaction id and the current time, and returns whether a report was sent.
     */
    private boolean validatePendingConsume() {

        boolean pending = false;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        String invoiceId = settings.getString("invoiceId", null);
        String skuId = settings.getString("pendingPurchaseSkuId", null);
        String purchaseToken = settings.getString("pendingPurchaseToken", null);
        String lastStatus = settings.getString("pendingPurchaseStatus", null);
        String lastNote = settings.getString("pendingPurchaseNote", null);
        if (skuId != null) {
            String uuid = UUID.randomUUID().toString();
            java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyyMMddhhmmss");
            setPayment(skuId, purchaseToken, lastStatus, lastNote, uuid, dateFormat.format(new Date()));

            pending = true;
        }

        return pending;
    }

    /**
     * Anonymous users see the local minuteRemain. Members see a placeholder until the
     * member-detail call returns its balance.
     */
    private void loadRemainingTime(){

        try {
            String memberId = getSharedPreferences("LoginPref", 0).getString("memberId", null);
            if (memberId == null || "-1".equalsIgnoreCase(memberId)) {

                final SharedPreferences settingsP = getSharedPreferences(PREFS_NAME, 0);
                int minuteRemain = 0;
                if (settingsP.getString("minuteRemain", null) != null) {
                    // A value that is not an integer throws; the outer catch only logs it, so the
                    // label keeps its previous text.
                    minuteRemain = Integer.parseInt(settingsP.getString("minuteRemain", null));
                }
                remainMinuteTextView.setText("เวลาคงเหลือของคุณ "+minuteRemain+" นาที");
            } else {



                remainMinuteTextView.setText("เวลาคงเหลือของคุณ ... นาที");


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
                        // called before request is started
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        Log.v(TAG, "response :: " + new String(response));

                        if (statusCode == 200) {
                            try {
                                JSONObject jobj = new JSONObject(new String(response));
                                // A missing or non-integer balance is caught and only logged, so
                                // the placeholder stays shown.
                                int minute = jobj.getInt("balance");

                                remainMinuteTextView.setText("เวลาคงเหลือของคุณ "+minute+" นาที");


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
            }
        }catch (Exception e){
            Log.e(TAG, e.getMessage());
        }
    }

    private int dpToPx(int dp) {
        Resources r = getResources();
        // Converts dp to whole pixels using the display density. For example, 10dp is 20px at
        // density 2.0 and 15px at density 1.5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }
    /**
     * RecyclerView item decoration - give equal margin around grid item
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        /**
         * Spreads the spacing so that neighbouring items share one gap between them, with optional
         * outer edges. Each column's offsets depend only on its column index and the span count.
         */
        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        /**
         * With spanCount 3, spacing 30 and includeEdge, columns 0, 1 and 2 get left/right offsets
         * of 30/10, 20/20 and 10/30. Adjacent gaps then add up to 30 and the outer edges are 30.
         * Without edges the same columns get 0/20, 10/10 and 20/0.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                // Multiplying before the integer division keeps the truncation small: column *
                // spacing is computed first, then divided.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // With edges, only the first row gets a top offset and every item gets a bottom
                // offset. Without edges, every row after the first gets a top offset instead.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }
}
