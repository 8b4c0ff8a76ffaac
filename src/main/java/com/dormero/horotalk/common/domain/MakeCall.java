/*
 * Gson-mapped reply for a new call: the server's status plus the session id, teller and customer
 * tokens, customer id, API key and session status.
 */
package com.dormero.horotalk.common.domain;

import com.google.gson.annotations.SerializedName;

public class MakeCall {

    @SerializedName("statuscode")
    public int statusCode;

    @SerializedName("statusdesc")
    public String statusDesc;

    @SerializedName("session_id")
    public String sessionId;

    @SerializedName("fortune_token")
    public String fortuneToken;

    @SerializedName("customer_token")
    public String customerToken;

    @SerializedName("customer_id")
    public String customerId;

    @SerializedName("api_key")
    public String apiKey;

    @SerializedName("session_status")
    public String sessionStatus;

}
