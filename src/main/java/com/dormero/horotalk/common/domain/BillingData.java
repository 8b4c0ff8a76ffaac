/*
 * Gson-mapped billing record that pairs a member, a SKU and a purchase token with the server's
 * status and remaining minutes.
 */
package com.dormero.horotalk.common.domain;

import com.google.gson.annotations.SerializedName;

public class BillingData {

    @SerializedName("customer_id")
    public String memberId;

    @SerializedName("sku_id")
    public String skuId;

    /**
     * Read and written under the JSON key payment_id.
     */
    @SerializedName("payment_id")
    public String purchaseToken;

    @SerializedName("statuscode")
    public int statusCode;

    @SerializedName("description")
    public String statusDesc;

    @SerializedName("minute_remain")
    public int minuteRemain;

}
