/*
 * Gson-mapped reply holding only a status code and a description.
 */
package com.dormero.horotalk.common.domain;

import com.google.gson.annotations.SerializedName;

public class PromotionAddResponse {

    @SerializedName("statuscode")
    public int statusCode;

    @SerializedName("description")
    public String description;

}
