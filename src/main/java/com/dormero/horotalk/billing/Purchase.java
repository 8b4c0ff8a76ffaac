/*
 * Parses Play's purchase JSON once into fields, while keeping the raw JSON and the signature
 * exactly as received for verification and consumption.
 */
package com.dormero.horotalk.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as Google Play reports it: the INAPP_PURCHASE_DATA JSON and its
 * INAPP_DATA_SIGNATURE.
 */
public class Purchase {

    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String sku;
    private final long purchaseTime;
    private final String developerPayload;
    private final String token;

    /**
     * Parses the purchase data; throws JSONException when it is not a JSON object.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        // The raw string is stored as received because IabHelper verifies the signature over
        // exactly these characters.
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        // optString and optLong never throw: a missing key yields an empty string or 0, so only
        // input that is not a JSON object fails the constructor.
        this.orderId = json.optString("orderId");
        this.sku = json.optString("productId");
        this.purchaseTime = json.optLong("purchaseTime");
        this.developerPayload = json.optString("developerPayload");
        // An empty token here makes IabHelper refuse to consume the purchase.
        this.token = json.optString("purchaseToken");
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    /** Milliseconds since the epoch. */
    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase(sku " + sku + ", order " + orderId + "): " + originalJson;
    }
}
