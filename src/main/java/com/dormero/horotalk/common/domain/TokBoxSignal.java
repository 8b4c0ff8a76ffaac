/*
 * Gson-mapped signal with a call type plus toid and fromid strings.
 */
package com.dormero.horotalk.common.domain;

import com.google.gson.annotations.SerializedName;

public class TokBoxSignal {

    @SerializedName("calltype")
    public String calltype;

    @SerializedName("toid")
    public String toid;

    @SerializedName("fromid")
    public String fromid;

}
