/*
 * Gson-mapped list of fortune tellers returned with a status code and text. Each FortuneDto
 * carries a teller's profile, media links, rate, favorite flag, status, session id and device
 * token.
 */
package com.dormero.horotalk.common.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class FortuneList {

    @SerializedName("statuscode")
    public int statusCode;

    @SerializedName("statusdesc")
    public String statusDesc;

    @SerializedName("fortune_list")
    public List<FortuneDto> fortunes;

    public class FortuneDto implements Serializable {

        @SerializedName("fortune_id")
        public String fortuneId;

        @SerializedName("fortune_name")
        public String fortuneName;

        @SerializedName("fortune_topic")
        public String fortuneTopic;

        @SerializedName("fortune_detail")
        public String fortuneDetail;

        @SerializedName("fortune_thumbnail")
        public String fortuneThumbnail;

        @SerializedName("fortune_vdo")
        public String fortuneVdo;

        /**
         * Rate and favorite arrive as strings rather than numbers, so callers must parse them or
         * compare them as text.
         */
        @SerializedName("fortune_rate")
        public String fortuneRate;

        @SerializedName("fortune_favorite")
        public String fortuneFavorite;

        @SerializedName("fortune_status")
        public String fortuneStatus;

        @SerializedName("session_id")
        public String sessionId;

        @SerializedName("fortune_token_device")
        public String fortuneTokenDevice;

        /**
         * Integer rather than int, so a missing est_minute stays null instead of becoming 0.
         */
        @SerializedName("est_minute")
        public Integer estMinute;

    }

}
