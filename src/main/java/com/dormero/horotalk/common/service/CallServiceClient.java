/*
 * Sends call-flow requests for one session to a remote HTTP API and hands each parsed JSON reply
 * to a CallbackCustomerCall. Each public method builds form parameters, posts them to one
 * endpoint, and in its handler turns a 200 body into a HoroSession or CdrList with Gson. It then
 * calls the one callback method that matches the request. A failed request reaches that same
 * callback method with an object built by failure. Most methods use AsyncHttpClient and return at
 * once, while requestCallInterim, requestSyncSessionView and requestRingingCall use SyncHttpClient
 * and have run their callback before returning. No state is kept between calls, since each call
 * creates its own client.
 */
package com.dormero.horotalk.common.service;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.dormero.horotalk.common.callback.CallbackCustomerCall;
import com.dormero.horotalk.common.domain.CdrList;
import com.dormero.horotalk.common.domain.HoroSession;

import cz.msebera.android.httpclient.Header;

public class CallServiceClient {

	/**
	 * Tag for every Log.v call in this class.
	 */
	private final static String LOG_TAG = CallServiceClient.class
			.getSimpleName();

	/**
	 * The reply a callback gets when its request fails (no connection or an HTTP error): status
	 * code -1 and a description, in the fields of the server's own error replies.
	 */
	static <T> T failure(Class<T> type, int statusCode) {
		// A positive code means the server answered with an HTTP error, so 503 gives "Server error
		// (503)". Zero or a negative value is treated as no connection at all.
		String text = statusCode > 0 ? "Server error (" + statusCode + ")"
				: "Can't connect to server. Please try again";
		JsonObject reply = new JsonObject();
		// statuscode is -1 whatever HTTP status came in, so callbacks test this field to spot a
		// failure, not the HTTP code. The same text fills both description keys.
		reply.addProperty("statuscode", -1);
		reply.addProperty("statusdesc", text);
		reply.addProperty("description", text);
		// Gson maps the keys onto fields of the same names in type and skips keys the type has no
		// field for. This lets one builder serve HoroSession, CdrList and FortuneList alike.
		return new Gson().fromJson(reply, type);
	}

	/**
	 * Reports an in-progress call for the session. SyncHttpClient runs the post, the parsing and
	 * interimCallBack on the caller's thread before this method returns. On Android that thread
	 * must not be the main thread, which refuses network access.
	 */
	public void requestCallInterim(final CallbackCustomerCall callback,
			String sessionId, String fortuneId, String memberId, String fromuser) {

		SyncHttpClient client = new SyncHttpClient();
		RequestParams paramReq = new RequestParams();

		paramReq.add("fortuneid", fortuneId);
		paramReq.add("customerid", memberId);
		paramReq.add("sessionid", sessionId);
		paramReq.add("fromuser", fromuser);
		// Every request in this class sends version 1.1 beside its own keys.
		paramReq.add("version", "1.1");

		client.post("https://api.fortunecall.example/call/interim", paramReq,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {

						// Only status 200 is parsed. Any other success status returns without
						// calling interimCallBack, so the caller hears nothing for that reply.
						if (statusCode == 200) {
							Log.v(LOG_TAG,
									"requestCallInterim response text="
											+ new String(response));
							Gson gson = new Gson();

							// new String decodes with the platform default charset (UTF-8 on
							// Android) before Gson fills the HoroSession fields from the JSON.
							HoroSession interimCall = gson.fromJson(new String(
									response), HoroSession.class);
							callback.interimCallBack(interimCall);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						// Connection errors and HTTP error replies land here. The callback still
						// receives a HoroSession, with statuscode -1, so it is invoked on both
						// paths.
						callback.interimCallBack(failure(HoroSession.class, statusCode));
					}
				});

	}

	/**
	 * Asks the server to start a call of callType between memberId and fortuneid for the session.
	 * AsyncHttpClient returns at once, and makeCallCallBack runs only after this method has
	 * returned.
	 */
	public void requestMakeCall(final CallbackCustomerCall callback,
			String sessionId, String fortuneid, String memberId, String callType) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams paramReq = new RequestParams();

		paramReq.add("fortuneid", fortuneid);
		paramReq.add("customerid", memberId);
		paramReq.add("sessionid", sessionId);
		paramReq.add("type", callType);
		// Among the requests in this class, only this one sends the os key.
		paramReq.add("os", "android");
		paramReq.add("version", "1.1");

		client.post("https://api.fortunecall.example/call/makecall", paramReq,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						if (statusCode == 200) {
							Log.v(LOG_TAG,
									"requestMakeCall response text="
											+ new String(response));
							Gson gson = new Gson();

							HoroSession horoSession = gson.fromJson(new String(
									response), HoroSession.class);
							callback.makeCallCallBack(horoSession);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						callback.makeCallCallBack(failure(HoroSession.class, statusCode));
					}
				});

	}

	/**
	 * Posts the session and fortuneid to acceptcall. The parsed reply, or the failure object, goes
	 * to acceptCallCallBack after this method returns.
	 */
	public void requestAcceptCall(final CallbackCustomerCall callback,
			String sessionId, String fortuneid) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams paramReq = new RequestParams();

		paramReq.add("fortuneid", fortuneid);
		paramReq.add("sessionid", sessionId);
		paramReq.add("version", "1.1");

		client.post("https://api.fortunecall.example/call/acceptcall", paramReq,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						if (statusCode == 200) {
							Log.v(LOG_TAG,
									"requestAcceptCall response text="
											+ new String(response));
							Gson gson = new Gson();

							HoroSession horoSession = gson.fromJson(new String(
									response), HoroSession.class);
							callback.acceptCallCallBack(horoSession);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						callback.acceptCallCallBack(failure(HoroSession.class, statusCode));
					}
				});

	}

	/**
	 * Same parameters as requestAcceptCall, posted to connectcall. The result goes to
	 * connectCallCallBack.
	 */
	public void requestConnectCall(final CallbackCustomerCall callback,
			String sessionId, String fortuneid) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams paramReq = new RequestParams();

		paramReq.add("fortuneid", fortuneid);
		paramReq.add("sessionid", sessionId);
		paramReq.add("version", "1.1");

		client.post("https://api.fortunecall.example/call/connectcall", paramReq,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						if (statusCode == 200) {
							Log.v(LOG_TAG,
									"requestConnectCall response text="
											+ new String(response));
							Gson gson = new Gson();

							HoroSession horoSession = gson.fromJson(new String(
									response), HoroSession.class);
							callback.connectCallCallBack(horoSession);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						callback.connectCallCallBack(failure(HoroSession.class, statusCode));
					}
				});

	}

	/**
	 * Ends the call for the session. fromUser is sent under the key fromuser.
	 */
	public void requestHangupCall(final CallbackCustomerCall callback,
			String sessionId, String fortuneid, String fromUser, String minute) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams paramReq = new RequestParams();

		paramReq.add("fortuneid", fortuneid);
		paramReq.add("fromuser", fromUser);
		paramReq.add("sessionid", sessionId);
		// minute is forwarded exactly as given, with no parsing or check, so the caller owns its
		// format.
		paramReq.add("minute", minute);
		paramReq.add("version", "1.1");

		client.post("https://api.fortunecall.example/call/hangupcall", paramReq,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						if (statusCode == 200) {
							Log.v(LOG_TAG,
									"requestHangupCall response text="
											+ new String(response));
							Gson gson = new Gson();

							HoroSession horoSession = gson.fromJson(new String(
									response), HoroSession.class);
							callback.hangupCallCallBack(horoSession);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						callback.hangupCallCallBack(failure(HoroSession.class, statusCode));
					}
				});

	}

	/**
	 * Posts the session and fortuneid to rejectcall. The result goes to rejectCallCallBack.
	 */
	public void requestRejectCall(final CallbackCustomerCall callback,
			String sessionId, String fortuneid) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams paramReq = new RequestParams();

		paramReq.add("fortuneid", fortuneid);
		paramReq.add("sessionid", sessionId);
		paramReq.add("version", "1.1");

		// Unlike the other methods here, this one also logs its outgoing parameters, not only the
		// reply.
		Log.v(LOG_TAG, "requestRejectCall parameter fortuneid=" + fortuneid
				+ ", sessionId=" + sessionId);
		client.post("https://api.fortunecall.example/call/rejectcall", paramReq,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						if (statusCode == 200) {
							Log.v(LOG_TAG,
									"requestRejectCall response text="
											+ new String(response));
							Gson gson = new Gson();

							HoroSession horoSession = gson.fromJson(new String(
									response), HoroSession.class);
							callback.rejectCallCallBack(horoSession);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						callback.rejectCallCallBack(failure(HoroSession.class, statusCode));
					}
				});

	}

	/**
	 * Asynchronous session lookup. requestSyncSessionView posts the same parameters to the same
	 * endpoint and reports through the same sessionViewCallBack, so the callback can't tell which
	 * of the two ran.
	 */
	public void requestSessionView(final CallbackCustomerCall callback,
			String sessionId, String fortuneid) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams paramReq = new RequestParams();

		paramReq.add("fortuneid", fortuneid);
		paramReq.add("sessionid", sessionId);
		paramReq.add("version", "1.1");

		client.post("https://api.fortunecall.example/call/sessionview", paramReq,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						if (statusCode == 200) {
							Log.v(LOG_TAG,
									"requestSessionView response text="
											+ new String(response));
							Gson gson = new Gson();

							HoroSession horoSession = gson.fromJson(new String(
									response), HoroSession.class);
							callback.sessionViewCallBack(horoSession);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						callback.sessionViewCallBack(failure(HoroSession.class, statusCode));
					}
				});
	}

	/**
	 * Blocking form of requestSessionView. By the time it returns, sessionViewCallBack has already
	 * run, so the caller can use the session right away.
	 */
	public void requestSyncSessionView(final CallbackCustomerCall callback,
			String sessionId, String fortuneid) {
		SyncHttpClient client = new SyncHttpClient();
		RequestParams paramReq = new RequestParams();

		paramReq.add("fortuneid", fortuneid);
		paramReq.add("sessionid", sessionId);
		paramReq.add("version", "1.1");

		client.post("https://api.fortunecall.example/call/sessionview", paramReq,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						if (statusCode == 200) {
							Log.v(LOG_TAG,
									"requestSessionView response text="
											+ new String(response));
							Gson gson = new Gson();

							HoroSession horoSession = gson.fromJson(new String(
									response), HoroSession.class);
							callback.sessionViewCallBack(horoSession);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						callback.sessionViewCallBack(failure(HoroSession.class, statusCode));
					}
				});
	}

	/**
	 * Posts to ringing synchronously, like requestCallInterim. ringingCallCallBack has run by the
	 * time this returns, and the calling thread is blocked until then.
	 */
	public void requestRingingCall(final CallbackCustomerCall callback,
			String sessionId, String fortuneid) {
		SyncHttpClient client = new SyncHttpClient();
		RequestParams paramReq = new RequestParams();

		paramReq.add("fortuneid", fortuneid);
		paramReq.add("sessionid", sessionId);
		paramReq.add("version", "1.1");

		client.post("https://api.fortunecall.example/call/ringing", paramReq,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						if (statusCode == 200) {
							Log.v(LOG_TAG,
									"requestRingingCall response text="
											+ new String(response));
							Gson gson = new Gson();

							HoroSession horoSession = gson.fromJson(new String(
									response), HoroSession.class);
							callback.ringingCallCallBack(horoSession);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						callback.ringingCallCallBack(failure(HoroSession.class, statusCode));
					}
				});

	}

	/**
	 * Asynchronous post to ackringing. The reply, or the failure object, goes to
	 * ackRingingCallBack.
	 */
	public void requestAckringing(final CallbackCustomerCall callback,
			String sessionId, String fortuneid) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams paramReq = new RequestParams();

		paramReq.add("fortuneid", fortuneid);
		paramReq.add("sessionid", sessionId);
		paramReq.add("version", "1.1");

		client.post("https://api.fortunecall.example/call/ackringing", paramReq,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						if (statusCode == 200) {
							Log.v(LOG_TAG,
									"requestAckringing response text="
											+ new String(response));
							Gson gson = new Gson();

							HoroSession horoSession = gson.fromJson(new String(
									response), HoroSession.class);
							callback.ackRingingCallBack(horoSession);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						callback.ackRingingCallBack(failure(HoroSession.class, statusCode));
					}
				});

	}

	/**
	 * Sends a rating and comment for a session. memberid and from are forwarded unchanged.
	 */
	public void requestCallRating(final CallbackCustomerCall callback,
			String sessionId, int rating, String comment, String memberid,
			String from) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams paramReq = new RequestParams();

		// This request uses the camel-case key sessionId, not the lower-case sessionid of every
		// other request here. Renaming it changes what the server receives.
		paramReq.add("sessionId", sessionId);
		// RequestParams.add takes strings, so the int is concatenated, e.g. 4 becomes "4". No
		// range check is made.
		paramReq.add("rating", "" + rating);
		paramReq.add("comment", comment);
		paramReq.add("memberid", memberid);
		paramReq.add("from", from);
		paramReq.add("version", "1.1");

		client.post("https://api.fortunecall.example/call/ratingcall", paramReq,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						if (statusCode == 200) {
							Log.v(LOG_TAG,
									"requestRatingCall response text="
											+ new String(response));
							Gson gson = new Gson();

							HoroSession horoSession = gson.fromJson(new String(
									response), HoroSession.class);
							callback.ratingCallCallBack(horoSession);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						callback.ratingCallCallBack(failure(HoroSession.class, statusCode));
					}
				});
	}

	/**
	 * Fetches the records for one customer id. A 200 body is parsed as CdrList, and a failure
	 * still yields a CdrList whose statuscode is -1.
	 */
	public void requestListCdrByCustomer(final CallbackCustomerCall callback,
			String customerId) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams paramReq = new RequestParams();

		paramReq.add("customerid", customerId);
		paramReq.add("version", "1.1");

		client.post("https://api.fortunecall.example/call/listcdrbycustomer",
				paramReq, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						if (statusCode == 200) {
							Log.v(LOG_TAG,
									"requestRatingCall response text="
											+ new String(response));
							Gson gson = new Gson();

							// The target class here is CdrList, not HoroSession, so the callback
							// method takes a list result.
							CdrList cdrList = gson.fromJson(
									new String(response), CdrList.class);
							callback.listCdrByCustomerCallBack(cdrList);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						callback.listCdrByCustomerCallBack(failure(CdrList.class, statusCode));
					}
				});
	}

	/**
	 * Same flow as requestListCdrByCustomer, but it is keyed by fortuneid and reports to
	 * listCdrByFortuneCallBack.
	 */
	public void requestListCdrByFortune(
			final CallbackCustomerCall callback, String fortuneId) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams paramReq = new RequestParams();

		paramReq.add("fortuneid", fortuneId);
		paramReq.add("version", "1.1");

		client.post("https://api.fortunecall.example/call/listcdrbyfortune",
				paramReq, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						if (statusCode == 200) {
							Log.v(LOG_TAG,
									"requestRatingCall response text="
											+ new String(response));
							Gson gson = new Gson();

							CdrList cdrList = gson.fromJson(
									new String(response), CdrList.class);
							callback.listCdrByFortuneCallBack(cdrList);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						callback.listCdrByFortuneCallBack(failure(CdrList.class, statusCode));
					}
				});
	}

	/**
	 * Posts customerid and sessionid to confirmcall. The result goes to callConfirmCallBack after
	 * this method returns.
	 */
	public void requestCallConfirm(final CallbackCustomerCall callback,
			String customerId, String sessionId) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams paramReq = new RequestParams();

		paramReq.add("customerid", customerId);
		paramReq.add("sessionid", sessionId);
		paramReq.add("version", "1.1");

		client.post("https://api.fortunecall.example/call/confirmcall", paramReq,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						if (statusCode == 200) {
							Log.v(LOG_TAG,
									"requestCallConfirm response text="
											+ new String(response));
							Gson gson = new Gson();

							HoroSession horoSession = gson.fromJson(new String(
									response), HoroSession.class);
							callback.callConfirmCallBack(horoSession);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						callback.callConfirmCallBack(failure(HoroSession.class, statusCode));
					}
				});

	}

}
