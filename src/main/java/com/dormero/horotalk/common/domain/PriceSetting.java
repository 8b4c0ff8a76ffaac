/*
 * Gson mapping of a price setting response: status, description, effective date, and PriceDto
 * entries holding the minimum, maximum, step, rate and set rate.
 */
package com.dormero.horotalk.common.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class PriceSetting {

    @SerializedName("statuscode")
    public int statusCode;

    @SerializedName("description")
    public String description;

    @SerializedName("date_effective")
    public String dateEffective;

    /**
     * The price list is filled from the JSON key member_id, so changing this annotation changes
     * which key supplies prices.
     */
    @SerializedName("member_id")
    public List<PriceDto> prices;

    public class PriceDto implements Serializable {

        @SerializedName("fortune_min")
        public Integer fortuneMin;

        @SerializedName("fortune_max")
        public Integer fortuneMax;

        @SerializedName("fortune_step")
        public Integer fortuneStep;

        @SerializedName("fortune_rate")
        public Integer fortuneRate;

        @SerializedName("fortune_set_rate")
        public Integer fortuneSetRate;

        @SerializedName("description")
        public String description;

        @SerializedName("statuscode")
        public int statusCode;

        @SerializedName("update_set_rate")
        public String updateSetRate;
    }

}
