/*
 * Gson mapping of a call session: its id, the teller and customer tokens, the customer's id and
 * image, an API key, the balance and the session status, plus the server's status code and two
 * text fields.
 */
package com.dormero.horotalk.common.domain;

import com.google.gson.annotations.SerializedName;

public class HoroSession {

    @SerializedName("session_id")
    public String sessionId;

    @SerializedName("fortune_token")
    public String fortuneToken;

    @SerializedName("customer_token")
    public String customerToken;

    @SerializedName("customer_id")
    public String customerId;

    @SerializedName("customer_image")
    public String customerImage;

    @SerializedName("api_key")
    public String apiKey;

    @SerializedName("statuscode")
    public int statusCode;

    @SerializedName("statusdesc")
    public String statusDesc;

    @SerializedName("description")
    public String description;

    @SerializedName("balance")
    public int balance;

    @SerializedName("session_status")
    public String sessionStatus;

}
