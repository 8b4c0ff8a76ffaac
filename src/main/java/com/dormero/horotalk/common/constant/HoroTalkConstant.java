/*
 * Collects the app's shared constants: the web service base address, integer request codes, the
 * two member type strings and the REST path fragments for member and call endpoints. Fields
 * declared in an interface are implicitly public, static and final, so each one is a compile-time
 * constant.
 */
package com.dormero.horotalk.common.constant;

public interface HoroTalkConstant {

    String API_URL = "https://api2.fortune-call.example";
    String API_URL_SUFFIX = "";

    // Request code
    public static final int REQUEST_CODE_PACKAGE = 10000;
    public static final int REQUEST_CODE_PROFILE = 10001;
    public static final int REQUEST_CODE_LOGIN_SCREEN_FROM_SETTING = 10002;
    public static final int REQUEST_CODE_LOGIN_SCREEN_FROM_SETTING_IGNORE = 10004;

    // Member type
    String MEMBER_TYPE_MEMBER = "MEMBER";
    String MEMBER_TYPE_FORTUNE = "FORTUNE";


    // REST webservice
    String API_PATH_MEMBER_ADD_FAVORITE = "/member/favorite";
    String API_PATH_MEMBER_UPDATEPURCHASEDATA = "/member/updatepurchasedata";


    String API_PATH_CALL_MAKECALL = "/call/makecall";
    String API_PATH_CALL_RINGING = "/call/ringing";
    String API_PATH_CALL_CONFIRMCALL = "/call/confirmcall";
    String API_PATH_CALL_ACCEPTCALL = "/call/acceptcall";
    String API_PATH_CALL_REJECTCALL = "/call/rejectcall";
    String API_PATH_CALL_CONNECTCALL = "/call/connectcall";
    String API_PATH_CALL_HANGUPCALL = "/call/hangupcall";
    String API_PATH_CALL_INTERIM = "/call/interim";
    String API_PATH_CALL_ACKRING = "/call/ackringing";
    String API_PATH_CALL_SESSIONVIEW = "/call/sessionview";
    String API_PATH_CALL_RATINGCALL = "/call/ratingcall";

}
