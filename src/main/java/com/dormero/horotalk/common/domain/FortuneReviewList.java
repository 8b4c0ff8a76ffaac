/*
 * Gson-mapped list of reviews with an overall status, an average score held as text, and one
 * FortuneReviewDto per review.
 */
package com.dormero.horotalk.common.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class FortuneReviewList {

    @SerializedName("statuscode")
    public int statusCode;

    @SerializedName("description")
    public String statusDesc;

    @SerializedName("average")
    public String average;

    @SerializedName("fortune_review")
    public List<FortuneReviewDto> fortuneReviews;

    public class FortuneReviewDto implements Serializable {

        /**
         * Each review entry also has its own statuscode and description keys, separate from the
         * list's.
         */
        @SerializedName("statuscode")
        public int statusCode;

        @SerializedName("description")
        public String statusDesc;

        /**
         * Integer, so a review without a rating reads as null, not 0.
         */
        @SerializedName("rating")
        public Integer rating;

        @SerializedName("detail")
        public String detail;

        @SerializedName("review_date")
        public String reviewDate;

        @SerializedName("first_name")
        public String firstName;

        @SerializedName("image")
        public String image;

    }

}
