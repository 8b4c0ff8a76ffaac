package com.dormero.horotalk.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.dormero.horotalk.common.queue.request.AbstractRequest;
import com.dormero.horotalk.common.queue.response.AbstractResponse;

import java.nio.charset.Charset;
import java.util.Map;

import cz.msebera.android.httpclient.Header;

/**
 * Runs one web-service request per Intent on its worker thread. The Intent carries the
 * AbstractRequest under "requestObject" and a ResultReceiver under "receiver". The request's
 * params are posted as a form to requestIp + requestPath and the reply body is parsed with Gson
 * into the request's expected result class.
 * Result code 1: Bundle "responseObject" holds the parsed AbstractResponse.
 * Result code 2: the request failed (no request, HTTP error, no connection, empty or unreadable
 * reply); Bundle "description" holds a message for the user.
 */
public class HoroTalkWsService extends IntentService {

    private static final String TAG = "HoroTalkWsService";

    /**
     * The result codes a screen's Receiver gets: 1 for a parsed reply, 2 for a failure.
     */
    public static final int STATUS_FINISHED = 1;
    public static final int STATUS_ERROR = 2;

    public HoroTalkWsService() {
        // The name labels the worker thread.
        super(HoroTalkWsService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null Intent carries no receiver, so there is nobody to answer.
        if (intent == null) {
            return;
        }

        final ResultReceiver receiver = intent.getParcelableExtra("receiver");
        final AbstractRequest request = (AbstractRequest) intent.getSerializableExtra("requestObject");

        // Without a host or a result class nothing can be posted or parsed; a missing path only
        // means posting to requestIp itself.
        if (request == null || request.getRequestIp() == null || request.getExpetedResult() == null) {
            sendError(receiver, "Invalid request");
            return;
        }

        final String url = request.getRequestIp() + (request.getRequestPath() != null ? request.getRequestPath() : "");
        Log.v(TAG, "viewId[" + request.getViewId() + "] post " + url);

        RequestParams paramReq = new RequestParams();
        Map<String, String> params = request.getParams();
        // Names are unique because addParam replaces duplicates; the form order follows the
        // HashMap.
        for (Map.Entry<String, String> param : params.entrySet()) {
            paramReq.add(param.getKey(), param.getValue());
        }

        // SyncHttpClient runs the handler on this worker thread before post() returns.
        SyncHttpClient client = new SyncHttpClient();
        // The handler runs before post returns, so IntentService takes the next Intent only after
        // this reply is handled; requests run one at a time in arrival order.
        client.post(url, paramReq, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                // A 2xx other than 200, or an empty body, is treated as a server error.
                if (statusCode != 200 || response == null || response.length == 0) {
                    sendError(receiver, "Server error (" + statusCode + ")");
                    return;
                }

                // Decoded as UTF-8 whatever charset the response headers name.
                String body = new String(response, Charset.forName("UTF-8"));
                Log.v(TAG, url + " response text=" + body);

                AbstractResponse responseObject;
                try {
                    Gson gson = new Gson();
                    // The cast throws ClassCastException when the expected class is not an
                    // AbstractResponse; it is caught below like a parse error.
                    responseObject = (AbstractResponse) gson.fromJson(body, request.getExpetedResult());
                } catch (Exception e) {
                    Log.e(TAG, "Unreadable response from " + url, e);
                    sendError(receiver, "Invalid response from server");
                    return;
                }

                // Gson returns null for a blank body or the JSON literal null.
                if (responseObject == null) {
                    sendError(receiver, "Invalid response from server");
                    return;
                }

                // With no receiver the reply is parsed but dropped.
                if (receiver != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("responseObject", responseObject);
                    receiver.send(STATUS_FINISHED, bundle);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                Log.e(TAG, "Request to " + url + " failed, status " + statusCode, e);
                // Status 0 means no HTTP reply came, such as no connection or a timeout; a
                // positive status is an error reply from the server.
                if (statusCode > 0) {
                    sendError(receiver, "Server error (" + statusCode + ")");
                } else {
                    sendError(receiver, "Can't connect to server. Please try again");
                }
            }
        });
    }

    /**
     * Every failure path ends here with code 2 and a "description"; with no receiver it is only
     * logged.
     */
    private void sendError(ResultReceiver receiver, String description) {

        Log.v(TAG, "sendError : " + description);
        if (receiver != null) {
            Bundle bundle = new Bundle();
            bundle.putString("description", description);
            receiver.send(STATUS_ERROR, bundle);
        }
    }
}
