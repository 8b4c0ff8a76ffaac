/*
 * Gson mapping of a status code, a description and a list of notification entries. Each entry
 * pairs a notify id, value, status and OS with the member's id, first name, token, status and
 * image.
 */
package com.dormero.horotalk.common.domain;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NotifyConfig {

    @SerializedName("statuscode")
    public int statusCode;

    @SerializedName("description")
    public String statusDesc;

    @SerializedName("notify_list")
    public List<NotifyConfigItem> notifyList;

    /**
     * Every field is a String, so a key absent from an entry leaves its field null.
     */
    public class NotifyConfigItem {

        @SerializedName("notify_id")
        public String notifyId;

        @SerializedName("notify_value")
        public String notifyValue;

        @SerializedName("notify_status")
        public String notifyStatus;

        @SerializedName("notify_os")
        public String notifyOs;

        @SerializedName("member_id")
        public String memberId;

        @SerializedName("member_firstname")
        public String memberFirstname;

        @SerializedName("member_token")
        public String memberToken;

        @SerializedName("member_status")
        public String memberStatus;

        @SerializedName("member_image")
        public String memberImage;

    }

}
