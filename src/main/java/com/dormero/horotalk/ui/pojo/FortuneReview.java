package com.dormero.horotalk.ui.pojo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One row of FortuneReviewAdapter. A review row holds the reviewer's first name, the review date,
 * the comment (detail) and the rating; the summary row (the first) holds the teller's name and
 * image, the average score in reviewDate and the number of reviewers in detail. The JSON names
 * are those of a fortune_review element (FortuneReviewList.FortuneReviewDto).
 */
public class FortuneReview implements Serializable {

    /**
     * On the summary row this holds the teller's name, not a reviewer's.
     */
    @SerializedName("first_name")
    public String firstName;

    /**
     * On the summary row this holds the average score, so it need not parse as a date.
     */
    @SerializedName("review_date")
    public String reviewDate;

    @SerializedName("detail")
    public String detail;

    /**
     * Null when the key is absent; the adapter unboxes it for review rows.
     */
    @SerializedName("rating")
    public Integer rating;

    @SerializedName("image")
    public String image;

}
