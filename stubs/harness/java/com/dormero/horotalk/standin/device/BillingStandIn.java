/*
 * Stand-in for the Google Play store's in-app billing service (IInAppBillingService, API v3) and
 * its purchase screen, which Android would provide and Robolectric does not. It knows skus only by
 * what getSkuDetails is asked, tracks the purchases it sold until they are consumed, and answers a
 * purchase UNPAID (user cancelled) unless a test's own call to setPayWith(KeyPair) makes it pay;
 * it then signs the purchase data with that test's key pair (SHA1withRSA). It makes no key.
 * Test scope; not app code.
 */
package com.dormero.horotalk.standin.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BillingStandIn extends IInAppBillingService.Stub {

    public static final String PLAY_PACKAGE = "com.android.vending";
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    /** Action of the purchase screen intent inside BUY_INTENT (Play's own screen; never launched here). */
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private static BillingStandIn current;

    private final Context context;
    private KeyPair payWith;
    /** Skus of the owned purchases by token. */
    private final Map<String, String> owned = new LinkedHashMap<>();
    private String buySku;
    private String buyPayload;
    private int orderCount;

    private BillingStandIn(Context context) {
        this.context = context;
    }

    /**
     * Makes bindService with Intent(BIND_ACTION).setPackage(PLAY_PACKAGE) reach a new stand-in
     * (onServiceConnected runs when the main looper is idled), and returns it.
     */
    public static BillingStandIn register(Application app) {
        BillingStandIn standIn = new BillingStandIn(app);
        Intent bind = new Intent(BIND_ACTION).setPackage(PLAY_PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(PLAY_PACKAGE, BillingStandIn.class.getName()), standIn);
        current = standIn;
        return standIn;
    }

    /** The stand-in registered last. */
    public static BillingStandIn current() {
        return current;
    }

    /**
     * A test's own call: from now on purchases are paid and signed with this key pair (the app
     * must be given its public key). Null goes back to unpaid.
     */
    public synchronized void setPayWith(KeyPair keyPair) {
        this.payWith = keyPair;
    }

    /** True for the purchase screen intent that BUY_INTENT starts. */
    public static boolean isPurchaseScreen(Intent intent) {
        return intent != null && ACTION_PURCHASE.equals(intent.getAction());
    }

    /**
     * Plays the user on the purchase screen that the activity started with startIntentSenderForResult:
     * builds Play's result and hands it to the activity's onActivityResult. Unpaid by default
     * (RESULT_CANCELED, RESPONSE_CODE 1); after setPayWith, RESULT_OK, RESPONSE_CODE 0 and the
     * signed INAPP_PURCHASE_DATA / INAPP_DATA_SIGNATURE. Returns the result intent.
     */
    public Intent deliverBuyResult(Activity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent data = new Intent();
        int resultCode;
        synchronized (this) {
            if (request == null || buySku == null) {
                throw new IllegalStateException("No purchase screen is open");
            }
            if (payWith == null) {
                resultCode = Activity.RESULT_CANCELED;
                data.putExtra("RESPONSE_CODE", USER_CANCELED);
            } else {
                String token = UUID.randomUUID().toString();
                String json = purchaseJson(buySku, buyPayload, token);
                String signature = sign(json);
                owned.put(token, buySku);
                resultCode = Activity.RESULT_OK;
                data.putExtra("RESPONSE_CODE", OK);
                data.putExtra("INAPP_PURCHASE_DATA", json);
                data.putExtra("INAPP_DATA_SIGNATURE", signature);
            }
            buySku = null;
            buyPayload = null;
        }
        shadowOf(activity).callOnActivityResult(request.requestCode, resultCode, data);
        return data;
    }

    /** Skus of the purchases sold and not yet consumed. */
    public synchronized ArrayList<String> ownedSkus() {
        return new ArrayList<>(owned.values());
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        if (apiVersion < 3 || !("inapp".equals(type) || "subs".equals(type))) {
            return BILLING_UNAVAILABLE;
        }
        return context.getPackageName().equals(packageName) ? OK : DEVELOPER_ERROR;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle reply = new Bundle();
        int support = isBillingSupported(apiVersion, packageName, type);
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (support != OK || skus == null) {
            reply.putInt("RESPONSE_CODE", support != OK ? support : DEVELOPER_ERROR);
            return reply;
        }
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus) {
            try {
                // Every sku asked for gets details here, with an empty price and description. Play
                // lists only the app's own configured items, with their real prices.
                details.add(new JSONObject().put("productId", sku).put("type", type)
                        .put("price", "").put("title", sku).put("description", "").toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        reply.putInt("RESPONSE_CODE", OK);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        Bundle reply = new Bundle();
        int support = isBillingSupported(apiVersion, packageName, type);
        if (support != OK || sku == null) {
            reply.putInt("RESPONSE_CODE", support != OK ? support : DEVELOPER_ERROR);
            return reply;
        }
        if (ownedSkus().contains(sku)) {
            reply.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
            return reply;
        }
        buySku = sku;
        buyPayload = developerPayload;
        Intent screen = new Intent(ACTION_PURCHASE).setPackage(PLAY_PACKAGE)
                .putExtra("packageName", packageName).putExtra("sku", sku)
                .putExtra("developerPayload", developerPayload);
        reply.putInt("RESPONSE_CODE", OK);
        reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return reply;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        int support = isBillingSupported(apiVersion, packageName, "inapp");
        if (support != OK) {
            return support;
        }
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    private String purchaseJson(String sku, String payload, String token) {
        try {
            return new JSONObject()
                    .put("orderId", "GPA.STANDIN-" + (++orderCount))
                    .put("packageName", context.getPackageName())
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", payload == null ? "" : payload)
                    .put("purchaseToken", token)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String sign(String json) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(payWith.getPrivate());
            signature.update(json.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
