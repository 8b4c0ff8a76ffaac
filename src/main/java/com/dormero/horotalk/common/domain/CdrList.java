/*
 * Gson-mapped response holding a status code, status text and a list of call records, with one
 * CdrDto per call session.
 */
package com.dormero.horotalk.common.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class CdrList {

    @SerializedName("statuscode")
    public int statusCode;

    @SerializedName("statusdesc")
    public String statusDesc;

    @SerializedName("cdr_list")
    public List<CdrDto> cdrs;

    /**
     * Every field is a String, so times and usage stay as raw server text, and a key absent from
     * an entry leaves its field null.
     */
    public class CdrDto implements Serializable {
        @SerializedName("session_id")
        public String sessionId;

        @SerializedName("createtime")
        public String createTime;

        @SerializedName("calltype")
        public String callType;

        @SerializedName("usage")
        public String usage;

        @SerializedName("starttime")
        public String startTime;

        @SerializedName("endtime")
        public String endTime;

        @SerializedName("status")
        public String status;

        @SerializedName("name")
        public String name;

    }

}
