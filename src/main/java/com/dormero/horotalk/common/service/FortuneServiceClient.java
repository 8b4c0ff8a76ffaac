/*
 * Sends fortune-side requests to the same HTTP API and hands each Gson-parsed reply to a
 * CallbackFortune. Both methods post form parameters through AsyncHttpClient and parse only a 200
 * body. On failure they pass the object built by CallServiceClient.failure to the same callback
 * method they use on success. Neither sends the version key that the call requests carry.
 */
package com.dormero.horotalk.common.service;

import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dormero.horotalk.common.callback.CallbackFortune;
import com.dormero.horotalk.common.domain.FortuneList;
import com.dormero.horotalk.common.domain.HoroSession;

import cz.msebera.android.httpclient.Header;

public class FortuneServiceClient {

	/**
	 * Takes CallServiceClient's simple name, so log lines from both clients share one tag.
	 */
	private final static String LOG_TAG = CallServiceClient.class
			.getSimpleName();

	/**
	 * Sends the new status together with mobiletoken and os=android. The reply is parsed as a
	 * HoroSession and reaches toggleStatusCallBack after this method returns.
	 */
	public void requestToggleStatus(final CallbackFortune callback,
			String fortuneId, String status, String mobiletoken) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams paramReq = new RequestParams();

		paramReq.add("fortuneid", fortuneId);
		paramReq.add("status", status);
		paramReq.add("mobiletoken", mobiletoken);
		paramReq.add("os", "android");

		client.post("https://api.fortunecall.example/fortune/togglestatus", paramReq,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						if (statusCode == 200) {
							Log.v(LOG_TAG,
									"requestToggleStatus response text="
											+ new String(response));
							Gson gson = new Gson();

							HoroSession horoSession = gson.fromJson(new String(
									response), HoroSession.class);
							callback.toggleStatusCallBack(horoSession);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						callback.toggleStatusCallBack(CallServiceClient.failure(HoroSession.class, statusCode));
					}
				});

	}

	public void requestFortuneList(final CallbackFortune callback,
			String fortuneId) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams paramReq = new RequestParams();
		// A null fortuneId leaves the key out entirely, so the request then carries no parameters
		// at all.
		if (fortuneId != null)
			paramReq.add("fortuneid", fortuneId);

		client.post("https://api.fortunecall.example/fortune/list", paramReq,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						if (statusCode == 200) {
							Log.v(LOG_TAG,
									"requestToggleStatus response text="
											+ new String(response));
							Gson gson = new Gson();

							// The result is a FortuneList. On failure it is likewise a FortuneList
							// whose statuscode is -1.
							FortuneList fortuneList = gson.fromJson(
									new String(response), FortuneList.class);
							callback.listFortuneCallBack(fortuneList);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						callback.listFortuneCallBack(CallServiceClient.failure(FortuneList.class, statusCode));
					}
				});

	}
}
