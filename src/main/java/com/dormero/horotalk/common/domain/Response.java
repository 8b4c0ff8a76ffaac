/*
 * Minimal Gson mapping of a reply that holds only a status code and status text.
 */
package com.dormero.horotalk.common.domain;

import com.google.gson.annotations.SerializedName;

public class Response {

    @SerializedName("statuscode")
    public int statusCode;

    @SerializedName("statusdesc")
    public String statusDesc;

}
