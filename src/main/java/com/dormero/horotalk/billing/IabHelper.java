/*
 * Wraps the Play billing service so callers follow one order. startSetup binds the service and
 * sets mSetupDone; launchPurchaseFlow opens Play's purchase screen; the activity forwards its
 * result to handleActivityResult, which parses and verifies the purchase; consumeAsync then
 * consumes it on a worker thread. Purchase and consume share one busy flag, mAsyncOperation, so
 * only one runs at a time and a second start throws IabAsyncInProgressException. Every outcome
 * reaches listeners as an IabResult, with Play's codes passed through and negative codes for
 * failures found here. dispose unbinds the service and makes any later start throw.
 */
package com.dormero.horotalk.billing;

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
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;

/**
 * The app's helper around Google Play's in-app billing service (API v3): binds the service,
 * starts a purchase, checks the purchase that Play sends back and consumes it.
 * Every purchase is checked against the app's base64 RSA public key (X.509 encoded) with
 * SHA1withRSA; with an empty or invalid key no purchase passes.
 */
public class IabHelper {

    private static final String TAG = IabHelper.class.getName();

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * The helper's own error codes are negative so they never collide with Play's non-negative
     * response codes.
     */
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    private static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final int IABHELPER_MISSING_TOKEN = -1007;

    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Version 3 is passed to every service call, and isBillingSupported must accept it for setup
     * to succeed.
     */
    private static final int API_VERSION = 3;
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String PLAY_PACKAGE = "com.android.vending";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Thrown when an operation starts while another (purchase or consume) is still running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * consumeAsync uses this to bring results from its worker thread back to the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    private boolean mSetupDone = false;
    private boolean mDisposed = false;
    /**
     * Name of the running purchase or consume, or null when idle; it is only read and written
     * inside the synchronized flag methods.
     */
    private String mAsyncOperation = null;
    /**
     * Request code of the running purchase flow; handleActivityResult ignores results that carry
     * any other code.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * @param base64PublicKey the app's licence key from the Play console (base64, X.509); purchases
     *                        are only accepted when Play's signature checks out against it.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept so the bound service is not tied to the activity that
        // created the helper.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Binds Play's billing service and checks that in-app items are supported; the listener gets
     * the outcome on the main thread.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Setup runs at most once per helper, and a disposed helper cannot be set up again.
        if (mSetupDone || mDisposed) {
            throw new IllegalStateException("IabHelper is already set up or disposed.");
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The connection can arrive after dispose; it is then ignored and the listener is
                // not called.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                if (mService == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device.");
                } else {
                    try {
                        int response = mService.isBillingSupported(API_VERSION,
                                mContext.getPackageName(), ITEM_TYPE_INAPP);
                        if (response == BILLING_RESPONSE_RESULT_OK) {
                            // mSetupDone turns true only here, after Play accepts API version 3
                            // for in-app items. Any non-zero answer is passed on as the result
                            // code.
                            mSetupDone = true;
                            result = new IabResult(response, "Setup successful.");
                        } else {
                            result = new IabResult(response, "In-app billing v3 not supported.");
                        }
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up.");
                    }
                }
                if (listener != null) listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // A dropped connection clears setup, so later purchases and consumes report
                // billing as unavailable.
                mService = null;
                mSetupDone = false;
            }
        };
        Intent serviceIntent = new Intent(BIND_ACTION);
        // Setting the package limits the bind to Play's own billing service.
        serviceIntent.setPackage(PLAY_PACKAGE);
        boolean bound = false;
        try {
            bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.e(TAG, "Billing service bind refused", e);
        }
        // When binding fails, the listener is called synchronously, before startSetup returns,
        // with BILLING_UNAVAILABLE (3).
        if (!bound) {
            mServiceConn = null;
            if (listener != null) {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                        "Billing service unavailable on device."));
            }
        }
    }

    /**
     * Asks Play for the purchase screen of the sku and starts it; the outcome comes through
     * handleActivityResult (called by the activity) to the listener.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // The busy flag is taken first, so every early exit below must release it with
        // flagEndAsync before reporting.
        flagStartAsync("launchPurchaseFlow");
        if (!mSetupDone || mService == null) {
            flagEndAsync();
            finishPurchase(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing is not set up."), null);
            return;
        }
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(),
                    sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            PendingIntent pendingIntent = buyIntentBundle == null ? null
                    : (PendingIntent) buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // An OK code without a buy intent is still a failure. It is reported as
            // IABHELPER_BAD_RESPONSE (-1002) rather than 0, so the listener never sees success
            // from this path.
            if (response != BILLING_RESPONSE_RESULT_OK || pendingIntent == null) {
                flagEndAsync();
                finishPurchase(listener, new IabResult(response == BILLING_RESPONSE_RESULT_OK
                        ? IABHELPER_BAD_RESPONSE : response, "Unable to buy item."), null);
                return;
            }
            // On this path the busy flag stays set until handleActivityResult runs. The activity
            // must therefore forward its onActivityResult, or every later purchase or consume
            // throws IabAsyncInProgressException.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                    new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            mPurchaseListener = null;
            finishPurchase(listener, new IabResult(IABHELPER_SEND_INTENT_FAILED,
                    "Failed to send intent."), null);
        } catch (RemoteException e) {
            flagEndAsync();
            mPurchaseListener = null;
            finishPurchase(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow."), null);
        }
    }

    /**
     * Handles the purchase screen's result. Returns false when the request code is not the one of
     * the running purchase flow. A purchase reaches the listener only when its signature checks
     * out against the app's public key.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Before any purchase flow mPurchaseListener is null, so every result is returned as not
        // handled.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is cleared and the flag released before reporting. A repeated result is
        // then ignored, and the listener can start a new operation from its own callback.
        mPurchaseListener = null;
        flagEndAsync();

        if (data == null) {
            finishPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        int responseCode = getResponseCode(data.getExtras());
        // Success needs both the activity result OK and Play's code 0; a missing RESPONSE_CODE
        // counts as 0.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (purchaseData == null || dataSignature == null) {
                finishPurchase(listener, new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                        "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                purchase = new Purchase(purchaseData, dataSignature);
            } catch (JSONException e) {
                finishPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE,
                        "Failed to parse purchase data."), null);
                return true;
            }
            // The signature is checked over the exact JSON string Play returned, because any
            // change in its bytes fails verification.
            if (!verifyPurchase(mSignatureBase64, purchase.getOriginalJson(), purchase.getSignature())) {
                Log.e(TAG, "Purchase signature verification FAILED for sku " + purchase.getSku());
                finishPurchase(listener, new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), null);
                return true;
            }
            finishPurchase(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            finishPurchase(listener, new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancel that carries a Play error code keeps that code; a plain cancel with code 0
            // becomes IABHELPER_USER_CANCELLED (-1005).
            finishPurchase(listener, new IabResult(responseCode != BILLING_RESPONSE_RESULT_OK
                    ? responseCode : IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            finishPurchase(listener, new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Consumes the purchase on a worker thread; the listener is called on the main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        // Throws before the thread starts if a purchase or consume is already running or the
        // helper is disposed.
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final IabResult result = consume(purchase);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is released on the main thread before the listener runs, so the
                        // listener may start another operation. After dispose the listener is
                        // skipped, but the flag is still cleared.
                        flagEndAsync();
                        if (!mDisposed && listener != null) listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }, "IabHelper consume").start();
    }

    /** Unbinds the billing service; the helper is unusable afterwards. */
    public void dispose() {
        mSetupDone = false;
        if (mServiceConn != null) {
            try {
                mContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Billing service was not bound", e);
            }
        }
        // Once this is set, flagStartAsync throws IllegalStateException for any new purchase or
        // consume.
        mDisposed = true;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    private IabResult consume(Purchase purchase) {
        // The local copy keeps one service reference for the whole call even if dispose clears
        // mService while this runs on the worker thread.
        IInAppBillingService service = mService;
        if (!mSetupDone || service == null) {
            return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up.");
        }
        String token = purchase == null ? null : purchase.getToken();
        // Purchase reads missing fields as empty strings, so a purchase without a purchaseToken
        // ends here with IABHELPER_MISSING_TOKEN (-1007).
        if (TextUtils.isEmpty(token)) {
            return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: "
                    + (purchase == null ? null : purchase.getSku()));
        }
        try {
            int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Successful consume of sku " + purchase.getSku());
            }
            return new IabResult(response, "Error consuming sku " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while consuming sku " + purchase.getSku());
        }
    }

    private void finishPurchase(OnIabPurchaseFinishedListener listener, IabResult result, Purchase purchase) {
        Log.d(TAG, "Purchase finished: " + result);
        if (listener != null) listener.onIabPurchaseFinished(result, purchase);
    }

    /**
     * Synchronized together with flagEndAsync so the check and the set of mAsyncOperation happen
     * as one step.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of.");
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
    }

    private synchronized void flagEndAsync() {
        mAsyncOperation = null;
    }

    /** RESPONSE_CODE of a Play reply; a missing code means OK (older Play versions). */
    private static int getResponseCode(Bundle b) {
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        // Play may send the code as Integer or Long, and Number covers both.
        if (o instanceof Number) return ((Number) o).intValue();
        Log.e(TAG, "Unexpected type for RESPONSE_CODE: " + o.getClass().getName());
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * True only when signature is a valid SHA1withRSA signature of signedData under the app's
     * base64 public key. An empty or invalid key fails every purchase.
     */
    private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Any empty input fails at once, so no purchase passes without a key, data and signature.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData)
                || TextUtils.isEmpty(signature)) {
            Log.e(TAG, "Purchase verification failed: missing key, data or signature.");
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            // The key must be an X.509-encoded RSA public key; anything else throws and the check
            // returns false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Purchase verification failed.", e);
            return false;
        }
    }
}
