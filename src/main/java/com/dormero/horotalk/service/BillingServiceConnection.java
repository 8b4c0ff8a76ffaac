/*
 * bindService stores the activity and starts the binding. onServiceConnected collects the skus
 * from the callback's catalog and queries Play on a worker thread. deliverDetails posts whatever
 * came back to the main thread. processBuy and consumePurchase use the same stored activity and
 * service, so they only work after bindService has run and the service has connected.
 * unbindService releases the binding and drops the service, after which both throw
 * RemoteException.
 */
package com.dormero.horotalk.service;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.dormero.horotalk.common.callback.CallbackBillingService;
import com.dormero.horotalk.common.domain.BillingCatalogItem;

import java.util.ArrayList;

/**
 * Connection to Google Play's in-app billing service for a screen: once bound it asks Play for
 * the details of the screen's catalog (CallbackBillingService.getBillingCatalog) and hands them to
 * onBillingCallback; processBuy starts Play's purchase screen, whose result reaches the activity's
 * onActivityResult with request code BUY_REQUEST_CODE.
 */
public class BillingServiceConnection implements ServiceConnection {

    private static final String TAG = BillingServiceConnection.class.getName();

    /**
     * Private, so an activity telling this purchase result apart in onActivityResult has to match
     * the value 1001 itself.
     */
    private static final int BUY_REQUEST_CODE = 1001;

    /**
     * Billing API level passed to every Play call here: getSkuDetails, getBuyIntent and
     * consumePurchase.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Skus sent per getSkuDetails query. For 45 skus, the loop asks for 0 to 19, then 20 to 39,
     * then 40 to 44.
     */
    private static final int SKU_DETAILS_BATCH = 20;

    private IInAppBillingService mService;
    private CallbackBillingService billingCallBack;
    private Activity activity;
    /**
     * True only while a binding made by bindService is held. unbindService checks it because
     * unbinding a connection that was never bound throws IllegalArgumentException.
     */
    private boolean bound = false;
    /**
     * Bound to the main looper, so deliverDetails reaches the callback on the main thread whether
     * it is called from bindService or from the worker thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void setBillingCallBack(CallbackBillingService billingCallBack) {
        this.billingCallBack = billingCallBack;
    }

    /**
     * Binds Play's billing service from the activity; the catalog details follow through the
     * callback once it is connected (an empty list when billing is unavailable).
     */
    public void bindService(Activity activity) {
        this.activity = activity;
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        try {
            // Returns false when no matching service exists, for example when the Play Store is
            // absent; a SecurityException is treated the same way.
            bound = activity.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.e(TAG, "Billing service bind refused", e);
            bound = false;
        }
        // The screen still gets its one callback, with an empty list, so it does not wait for
        // details that will never come.
        if (!bound) {
            deliverDetails(new ArrayList<String>());
        }
    }

    public void unbindService() {
        if (bound && activity != null) {
            activity.unbindService(this);
        }
        // Reset even when nothing was bound, so a repeated call is harmless and later purchases
        // fail fast on the null service.
        bound = false;
        mService = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = IInAppBillingService.Stub.asInterface(service);
        // A final local copy for the worker thread, which keeps using this interface even if
        // onServiceDisconnected or unbindService nulls mService meanwhile.
        final IInAppBillingService billing = mService;
        if (billing == null || billingCallBack == null) {
            deliverDetails(new ArrayList<String>());
            return;
        }
        final ArrayList<String> skus = new ArrayList<String>();
        // Items with no sku are left out of the query, so Play is never asked about them.
        for (BillingCatalogItem item : billingCallBack.getBillingCatalog().values()) {
            if (item != null && item.getSku() != null) {
                skus.add(item.getSku());
            }
        }
        // Read here, before the thread starts, so the worker never touches the activity.
        final String packageName = activity.getPackageName();
        // Play answers getSkuDetails over the network: ask off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> details = new ArrayList<String>();
                try {
                    for (int from = 0; from < skus.size(); from += SKU_DETAILS_BATCH) {
                        Bundle query = new Bundle();
                        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(
                                skus.subList(from, Math.min(skus.size(), from + SKU_DETAILS_BATCH))));
                        Bundle reply = billing.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
                        // A missing reply or reply code counts as -1. A failed batch is logged and
                        // skipped while the others continue, so the delivered list may be partial.
                        int response = reply == null ? -1 : reply.getInt("RESPONSE_CODE", -1);
                        ArrayList<String> list = reply == null ? null : reply.getStringArrayList("DETAILS_LIST");
                        if (response != 0 || list == null) {
                            Log.e(TAG, "getSkuDetails failed, response " + response);
                            continue;
                        }
                        details.addAll(list);
                    }
                } catch (RemoteException e) {
                    // A RemoteException stops the remaining batches, but the details gathered so
                    // far are still delivered below.
                    Log.e(TAG, "getSkuDetails failed", e);
                }
                // Reached on every path of the thread, so each connection yields exactly one
                // callback.
                deliverDetails(details);
            }
        }, "BillingServiceConnection skus").start();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the service is dropped; bound stays true, so a later unbindService still releases
        // the binding.
        mService = null;
    }

    /**
     * Consumes the purchase with this token so it can be bought again. Returns Play's response
     * code (0 when consumed); throws RemoteException when the service is not connected.
     */
    public int consumePurchase(String purchaseToken) throws RemoteException {
        if (mService == null) {
            throw new RemoteException("Billing service not connected");
        }
        int response = mService.consumePurchase(API_VERSION, activity.getPackageName(), purchaseToken);
        Log.v(TAG, "consumePurchase response " + response);
        return response;
    }

    /**
     * Starts Play's purchase screen for the sku, with the invoice id as developer payload.
     */
    public void processBuy(String skuId, String developerPayload)
            throws RemoteException, IntentSender.SendIntentException {
        if (mService == null) {
            throw new RemoteException("Billing service not connected");
        }
        Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, activity.getPackageName(), skuId,
                ITEM_TYPE_INAPP, developerPayload);
        // -1 when Play left out the code. Any non-zero code, or a missing intent, is reported as a
        // SendIntentException instead of opening the purchase screen.
        int response = buyIntentBundle.getInt("RESPONSE_CODE", -1);
        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        if (response != 0 || pendingIntent == null) {
            throw new IntentSender.SendIntentException("getBuyIntent failed, response " + response);
        }
        // The empty Intent and zero flag values add nothing to Play's purchase intent.
        activity.startIntentSenderForResult(pendingIntent.getIntentSender(), BUY_REQUEST_CODE,
                new Intent(), 0, 0, 0);
    }

    private void deliverDetails(final ArrayList<String> details) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the post runs, not when it was queued, so clearing the callback
                // first suppresses a pending delivery.
                if (billingCallBack != null) {
                    billingCallBack.onBillingCallback(details);
                }
            }
        });
    }
}
