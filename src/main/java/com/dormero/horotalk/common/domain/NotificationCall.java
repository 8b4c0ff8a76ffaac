/*
 * Gson mapping of a call notification payload naming the session, teller, customer, teller token,
 * customer name, API key and call type.
 */
package com.dormero.horotalk.common.domain;

import com.google.gson.annotations.SerializedName;

public class NotificationCall {

    @SerializedName("sessionid")
    public String sessionid;

    @SerializedName("fortuneid")
    public String fortuneid;

    @SerializedName("customerid")
    public String customerid;

    @SerializedName("fortunetoken")
    public String fortunetoken;

    @SerializedName("customername")
    public String customername;

    @SerializedName("apikey")
    public String apikey;

    @SerializedName("calltype")
    public String calltype;

    /**
     * The two keys ringign and ringing are separate, and each fills its own field.
     */
    @SerializedName("ringign")
    public String ringign;

    @SerializedName("ringing")
    public String ringing;

}
