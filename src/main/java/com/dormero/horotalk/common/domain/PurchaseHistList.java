/*
 * Gson mapping of a payment history: a status code and text plus one PaymentDto per payment,
 * giving credit, minutes, price, channel, transaction and invoid ids, result, dates, package, type
 * and reason.
 */
package com.dormero.horotalk.common.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class PurchaseHistList {

    @SerializedName("statuscode")
    public int statusCode;

    @SerializedName("description")
    public String statusDesc;

    @SerializedName("payment_list")
    public List<PaymentDto> payments;

    public class PaymentDto implements Serializable {

        @SerializedName("payment_id")
        public String paymentId;

        /**
         * Credit, minute and price are Integer, so each stays null when its key is missing.
         */
        @SerializedName("credit")
        public Integer credit;

        @SerializedName("minute")
        public Integer minute;

        @SerializedName("price")
        public Integer price;

        @SerializedName("channel")
        public String channel;

        @SerializedName("transaction_id")
        public String transactionId;

        /**
         * The JSON key result fills inAppResult and package_name fills productName, so these field
         * names do not match the wire names.
         */
        @SerializedName("result")
        public String inAppResult;

        @SerializedName("transaction_date")
        public String transactionDate;

        @SerializedName("package_id")
        public String packageId;

        @SerializedName("package_name")
        public String productName;

        @SerializedName("status")
        public String status;

        @SerializedName("createdate")
        public String createdate;

        @SerializedName("invoid_id")
        public String invoidId;

        @SerializedName("type")
        public String type;

        @SerializedName("reason_payment")
        public String reasonPayment;
    }

}
