/*
 * Gson mapping of a status code and text plus HoroDailyDto entries, each with a subject, detail,
 * thumbnail, file link, status and type.
 */
package com.dormero.horotalk.common.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Daily horoscope content.
 */
public class HoroDailyList {

    @SerializedName("statuscode")
    public int statusCode;

    @SerializedName("description")
    public String statusDesc;

    @SerializedName("horo_daily")
    public List<HoroDailyDto> horoDailies;

    public class HoroDailyDto implements Serializable {

        @SerializedName("subject")
        public String subject;

        @SerializedName("detail")
        public String detail;

        /**
         * The JSON key image fills imageThunbnail and file fills contentUrl, so the Java names
         * differ from the wire names.
         */
        @SerializedName("image")
        public String imageThunbnail;

        @SerializedName("file")
        public String contentUrl;

        @SerializedName("content_status")
        public String contentStatus;

        @SerializedName("content_type")
        public String contentType;

    }

}
