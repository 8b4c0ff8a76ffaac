/*
 * Gson mapping of a status plus a nested HoroPromotion whose single field holds the web_sharing
 * value. horoPromotion is null when its key is absent.
 */
package com.dormero.horotalk.common.domain;

import com.google.gson.annotations.SerializedName;

public class WebInvitation {

    @SerializedName("statuscode")
    public int statusCode;

    @SerializedName("description")
    public String statusDesc;

    @SerializedName("horo_promotion")
    public HoroPromotion horoPromotion;

    public class HoroPromotion {

        @SerializedName("web_sharing")
        public String webSharing;

    }

}
