/*
 * Sends member-related form posts directly over HTTP instead of through the request queue. Each
 * method creates its own AsyncHttpClient and RequestParams, posts to a fixed address and handles
 * the reply in an anonymous AsyncHttpResponseHandler. Only the avatar change reports back, through
 * CallbackMember; logout and favorite give the caller no result. No state is kept between calls.
 */
package com.dormero.horotalk.common.service;

import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dormero.horotalk.common.callback.CallbackMember;
import com.dormero.horotalk.common.domain.Response;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpStatus;

public class MemberServiceClient {

    /**
     * The tag is taken from CallServiceClient, so log lines from this class appear under that
     * class's name.
     */
    private static final String LOG_TAG = CallServiceClient.class.getSimpleName();

    public MemberServiceClient(){

    }

    /**
     * Posts memberid and avatar; on a 200 reply the JSON body is decoded into a Response and
     * handed to callback.modifyAvatarCallBack.
     */
    public void requestModifyAvatar(final CallbackMember callback, String memberid, String avatar) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams paramReq = new RequestParams();
        paramReq.add("memberid", memberid);
        paramReq.add("avatar", avatar);
        client.post("https://api.callservice.example/member/modifyavatar", paramReq, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseStr) {
                // Only status 200 is handled, so any other status the library routes to onSuccess
                // leaves the callback uncalled.
                if (statusCode == HttpStatus.SC_OK) {
                    Log.v(LOG_TAG, "requestToggleStatus response text=" + new String(responseStr));
                    Gson gson = new Gson();
                    // The bytes are turned into text with the platform default charset before Gson
                    // reads them; malformed JSON makes fromJson throw inside this handler, and the
                    // callback on the next line is then not reached.
                    Response response = gson.fromJson(new String(responseStr), Response.class);
                    callback.modifyAvatarCallBack(response);

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // On failure the callback still fires once, with a Response built by
                // CallServiceClient.failure from the status code, so one callback method receives
                // both outcomes.
                callback.modifyAvatarCallBack(CallServiceClient.failure(Response.class, statusCode));
            }
        });
    }

    /**
     * Posts memberid and devicetoken to the logout address; the caller gets no result, and a 200
     * reply is only logged.
     */
    public void logout(String memberid, String deviceToken){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams paramReq = new RequestParams();
        paramReq.add("memberid", memberid);
        paramReq.add("devicetoken", deviceToken);
        client.post("https://api.callservice.example/member/logout", paramReq, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseStr) {
                if (statusCode == HttpStatus.SC_OK) {
                    Log.v(LOG_TAG, "requestToggleStatus response text=" + new String(responseStr));

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

            }
        });
    }

    /**
     * Posts memberid, fortuneid and action to the favorite address; action is passed as given,
     * with no check here, and the caller gets no result.
     */
    public void requestMemberFavorite(String memberid, String fortuneid, String action){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams paramReq = new RequestParams();
        paramReq.add("memberid", memberid);
        paramReq.add("fortuneid", fortuneid);
        paramReq.add("action", action);
        client.post("https://api.callservice.example/member/favorite", paramReq, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseStr) {
                if (statusCode == HttpStatus.SC_OK) {
                    Log.v(LOG_TAG, "requestToggleStatus response text=" + new String(responseStr));
                    Gson gson = new Gson();
                    Response response = gson.fromJson(new String(responseStr), Response.class);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            }
        });
    }
}
