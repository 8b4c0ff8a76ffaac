/*
 * PurchaseData is a serializable row of purchase history: ids, transaction date and time, channel,
 * product, price, minutes, credit, status and type, plus two display flags and preformatted
 * display date and time strings. Most members are plain properties. The exception is
 * setReasonPaymentJsonString, which parses a JSON payment result and, as a side effect, derives
 * the readable reasonPayment label from it.
 */
package com.dormero.horotalk.ui.pojo;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class PurchaseData implements Serializable {

    public String reasonPayment;
    public String paymentId;
    public String packageId;
    public String inAppResult;
    public String invoidId;
    public String transactionId;
    public String transactionDate;
    public String purchaseTime;
    public String channel;
    public Integer minute;
    public Integer price;
    public String productName;
    public String status;
    public String type;
    public Integer credit;
    private String reasonPaymentJsonString;
    private String purchaseDisplayDate;
    private String purchaseDisplayTime;
    /**
     * showHeader and showBody start false in the constructor. They change only through their
     * setters or by direct assignment.
     */
    public boolean showHeader;
    public boolean showBody;
    private String jsonData = "";
    /**
     * The log tag is the fully qualified class name. It is used only when a payment JSON string
     * fails to parse.
     */
    private static final String TAG = PurchaseData.class.getName();


    public PurchaseData() {
        this.showHeader = false;
        this.showBody = false;

    }

    public String getPurchaseDisplayDate() {
        return purchaseDisplayDate;
    }

    public void setPurchaseDisplayDate(String purchaseDisplayDate) {
        this.purchaseDisplayDate = purchaseDisplayDate;
    }

    public String getPurchaseDisplayTime() {
        return purchaseDisplayTime;
    }

    public void setPurchaseDisplayTime(String purchaseDisplayTime) {
        this.purchaseDisplayTime = purchaseDisplayTime;
    }

    public boolean isShowBody() {
        return showBody;
    }

    public void setShowBody(boolean showBody) {
        this.showBody = showBody;
    }

    public boolean isShowHeader() {
        return showHeader;
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    public String getReasonPaymentJsonString() {
        return reasonPaymentJsonString;
    }

    /**
     * Both keys must be present as ints. A missing key, malformed JSON or any other exception is
     * caught and logged, and it yields the pending label set in the catch block. intent_response
     * is checked first and takes precedence: any value other than -1 gives the first label
     * whatever inapp_response holds. For example, {"inapp_response":0,"intent_response":5} gives
     * that first label.
     */
    public void setReasonPaymentJsonString(String reasonPaymentJsonString) {
        try {
            JSONObject jsonObj = new JSONObject(reasonPaymentJsonString);
            int inappResponse = jsonObj.getInt("inapp_response");
            int intentResponse = jsonObj.getInt("intent_response");
            if(intentResponse != -1){
                reasonPayment = "ยกเลิกการสั่งซื้อ";
            }else {
                // This branch is reached only when intent_response is -1. Codes 0 and 1 each get
                // their own label. Codes 2 and 4 through 8, and every other value such as 3 or -1,
                // all give the same failure label; for example,
                // {"inapp_response":3,"intent_response":-1} lands in the final else.
                if( inappResponse == 0) {
                    reasonPayment = "รายการสำเร็จ";
                }else if( 1 == inappResponse){
                    reasonPayment = "ยกเลิกการชำระ";
                }else if ( 2 == inappResponse){
                    reasonPayment = "รายการไม่สำเร็จ";
                }else if ( 4 == inappResponse){
                    reasonPayment = "รายการไม่สำเร็จ";
                }else if ( 5 == inappResponse){
                    reasonPayment = "รายการไม่สำเร็จ";
                }else if ( 6 == inappResponse){
                    reasonPayment = "รายการไม่สำเร็จ";
                }else if ( 7 == inappResponse){
                    reasonPayment = "รายการไม่สำเร็จ";
                }else if ( 8 == inappResponse){
                    reasonPayment = "รายการไม่สำเร็จ";
                }else {
                    reasonPayment = "รายการไม่สำเร็จ";
                }
            }
        } catch (Exception e) {
            Log.e(TAG,"",e);
            reasonPayment = "รอการชำระ";
        }
        // The assignment runs after the try block, so the raw string is kept whether or not
        // parsing succeeded.
        this.reasonPaymentJsonString = reasonPaymentJsonString;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public String getInvoidId() {
        return invoidId;
    }

    public void setInvoidId(String invoidId) {
        this.invoidId = invoidId;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getInAppResult() {
        return inAppResult;
    }

    public void setInAppResult(String inAppResult) {
        this.inAppResult = inAppResult;
    }

    public String getReasonPayment() {
        return reasonPayment;
    }

    /**
     * This overwrites the label derived by setReasonPaymentJsonString. Whichever of the two
     * setters runs last decides what getReasonPayment returns.
     */
    public void setReasonPayment(String reasonPayment) {
        this.reasonPayment = reasonPayment;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public Integer getMinute() {
        return minute;
    }

    public void setMinute(Integer minute) {
        this.minute = minute;
    }

    public Integer getPrice() {
        return price;
    }

    public void setPrice(Integer price) {
        this.price = price;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getPurchaseTime() {
        return purchaseTime;
    }

    public void setPurchaseTime(String purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getCredit() {
        return credit;
    }

    public void setCredit(Integer credit) {
        this.credit = credit;
    }


}
