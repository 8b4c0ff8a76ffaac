/*
 * Gson-mapped login response: a status code and text plus one nested Member holding the user's
 * profile, contact details, credentials, image and balance. A missing member key leaves member
 * null, so check statusCode before reading it.
 */
package com.dormero.horotalk.common.domain;

import com.google.gson.annotations.SerializedName;

public class Login {

    @SerializedName("statuscode")
    public int statusCode;

    @SerializedName("description")
    public String statusDesc;

    @SerializedName("member")
    public Member member;

    public class Member {

        @SerializedName("member_id")
        public String memberId;

        @SerializedName("member_firstname")
        public String memberFirstname;

        @SerializedName("member_lastname")
        public String memberLastname;

        @SerializedName("member_status")
        public String memberStatus;

        /**
         * Kept as raw text; HoroTalkConstant defines the strings MEMBER and FORTUNE as the member
         * types.
         */
        @SerializedName("member_type")
        public String memberType;

        @SerializedName("member_birthdate")
        public String memberBirthdate;

        @SerializedName("member_gender")
        public String memberGender;

        @SerializedName("member_facebookid")
        public String memberFacebookId;

        @SerializedName("member_phone")
        public String memberPhone;

        @SerializedName("member_username")
        public String memberUsername;

        @SerializedName("member_email")
        public String memberEmail;

        @SerializedName("member_password")
        public String memberPassword;

        @SerializedName("member_image")
        public String memberImage;

        /**
         * An int, so an absent balance reads as 0 rather than null.
         */
        @SerializedName("balance")
        public int balance;

    }

}
