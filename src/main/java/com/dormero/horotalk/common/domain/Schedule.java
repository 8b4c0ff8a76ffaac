/*
 * Gson mapping of a status code, a description and a list of weekly schedules. Each ScheduleDto
 * holds one string per weekday, from Monday to Sunday.
 */
package com.dormero.horotalk.common.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Schedule {

    @SerializedName("statuscode")
    public int statusCode;

    @SerializedName("description")
    public String description;

    @SerializedName("schedule")
    public List<ScheduleDto> schedules;

    /**
     * Shares its simple name with ScheduleSetting.ScheduleDto, so code that uses both must qualify
     * each by its outer class.
     */
    public class ScheduleDto implements Serializable {

        @SerializedName("mon")
        public String mon;

        @SerializedName("tue")
        public String tue;

        @SerializedName("wed")
        public String wed;

        @SerializedName("thu")
        public String thu;

        @SerializedName("fri")
        public String fri;

        @SerializedName("sat")
        public String sat;

        @SerializedName("sun")
        public String sun;

    }

}
