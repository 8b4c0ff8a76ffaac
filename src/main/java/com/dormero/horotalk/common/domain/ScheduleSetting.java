/*
 * Gson mapping of a status code, a description and a list of teller schedule rows, each giving a
 * teller id with a work day, work hours and work status.
 */
package com.dormero.horotalk.common.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ScheduleSetting {

    @SerializedName("statuscode")
    public int statusCode;

    @SerializedName("description")
    public String description;

    @SerializedName("fortune_schedule")
    public List<ScheduleDto> schedules;

    public class ScheduleDto implements Serializable {

        /**
         * An int, so a missing fortune_id reads as 0.
         */
        @SerializedName("fortune_id")
        public int fortuneid;

        @SerializedName("work_day")
        public String workday;

        @SerializedName("work_hour")
        public String workhour;

        @SerializedName("work_status")
        public String workstatus;

    }

}
