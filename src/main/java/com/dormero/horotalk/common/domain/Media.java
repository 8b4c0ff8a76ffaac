/*
 * Gson-mapped response carrying a status code, a description and one media string.
 */
package com.dormero.horotalk.common.domain;

import com.google.gson.annotations.SerializedName;

public class Media {

    @SerializedName("statuscode")
    public int statusCode;

    @SerializedName("description")
    public String description;

    @SerializedName("media")
    public String media;

}
