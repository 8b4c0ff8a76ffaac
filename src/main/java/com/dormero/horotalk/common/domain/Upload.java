/*
 * Gson mapping of an upload reply: status code, status text, a description and an avatar string.
 */
package com.dormero.horotalk.common.domain;

import com.google.gson.annotations.SerializedName;

public class Upload {

    @SerializedName("statuscode")
    public int statusCode;

    @SerializedName("statusdesc")
    public String statusDesc;

    @SerializedName("description")
    public String description;

    @SerializedName("avatar")
    public String avatar;

}
