/*
 * Holds a Gson-deserialized reply whose snake_case JSON keys land in camelCase public fields. As
 * an AbstractResponse subclass, it can be queued through HoroResponseQueue.
 */
package com.dormero.horotalk.common.queue.response;

import com.google.gson.annotations.SerializedName;

public class CallRingingResponse extends AbstractResponse {

    @SerializedName("api_key")
    public String apiKey;

    @SerializedName("balance")
    public int balance;

    @SerializedName("customer_id")
    public String customerId;

    @SerializedName("customer_image")
    public String customerImage;

    @SerializedName("customer_token")
    public String customerToken;

    @SerializedName("description")
    public String description;

    @SerializedName("fortune_token")
    public String fortuneToken;

    @SerializedName("session_id")
    public String sessionId;

    @SerializedName("session_status")
    public String sessionStatus;

    /**
     * This field is an int, so a missing "statuscode" reads as 0 rather than null.
     */
    @SerializedName("statuscode")
    public int statusCode;

    @SerializedName("statusdesc")
    public String statusDesc;

}
