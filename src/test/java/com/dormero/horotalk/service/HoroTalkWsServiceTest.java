/*
 * Sends AbstractRequest objects to HoroTalkWsService through a startService intent that carries a
 * HoroTalkWsResultReceiver, and records the code and Bundle the receiver gets. send builds a
 * request from a path and name/value pairs and passes it to run, which starts the service and
 * waits until resultData is set. The third test instead runs the request that HoroTalkWsClient put
 * on HoroRequestQueue. A code of 1 comes with the parsed response under "responseObject"; other
 * codes come with a "description".
 */
package com.dormero.horotalk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.dormero.horotalk.common.queue.HoroRequestQueue;
import com.dormero.horotalk.common.queue.request.AbstractRequest;
import com.dormero.horotalk.common.queue.response.MakeCallResponse;
import com.dormero.horotalk.common.service.HoroTalkWsClient;
import com.dormero.horotalk.standin.backend.BackendServer;
import com.dormero.horotalk.standin.device.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A request through HoroTalkWsService reaches the screen's HoroTalkWsResultReceiver, as the call screens send it. */
@RunWith(RobolectricTestRunner.class)
public class HoroTalkWsServiceTest {

    /**
     * Written by the receiver's callback. JUnit makes a new instance per test, so resultData
     * starts null and run's wait sees only this test's reply.
     */
    private int resultCode;
    private Bundle resultData;

    @Before
    public void boot() {
        Device.boot();
        BackendServer.state().reset();
    }

    @Test
    public void makeCallReplyReachesTheReceiver() {
        String session = BackendServer.state().fortunes.get("2001").sessionId;
        // The same parameters a call screen sends for a make-call.
        send("/call/makecall", "fortuneid", "2001", "customerid", "1001", "sessionid", session, "type", "video");
        assertEquals(1, resultCode);
        MakeCallResponse reply = (MakeCallResponse) resultData.getSerializable("responseObject");
        assertEquals(0, reply.statusCode);
        assertEquals(session, reply.sessionId);
    }

    @Test
    public void serverErrorReachesTheReceiverWithADescription() {
        // A path the backend does not serve: the receiver must get a code other than 1 and a
        // non-empty description.
        send("/call/nosuchpath", "fortuneid", "2001");
        assertTrue(resultCode != 1);
        assertTrue(resultData.getString("description").length() > 0);
    }

    @Test
    public void aRequestOfHoroTalkWsClientGoesOverHttps() {
        String session = BackendServer.state().fortunes.get("2001").sessionId;
        new HoroTalkWsClient().requestMakeCall("test", session, "2001", "1001", "video");
        // HoroTalkWsClient only queues the request; popping it and running it here is what sends
        // it, so it is the first request logged.
        run(HoroRequestQueue.getInstance().pop());
        assertEquals(1, resultCode);
        synchronized (BackendServer.state()) {
            assertTrue(BackendServer.state().requests.get(0).secure);
        }
    }

    private void send(String path, String... params) {
        AbstractRequest<MakeCallResponse> request = new AbstractRequest<>();
        request.setViewId("test");
        request.setRequestIp("https://api.callservice.example");
        request.setRequestPath(path);
        request.setExpetedResult(MakeCallResponse.class);
        // params are read as name, value pairs.
        for (int i = 0; i < params.length; i += 2) {
            request.addParam(params[i], params[i + 1]);
        }
        run(request);
    }

    private void run(AbstractRequest<?> request) {
        // With a Handler, ResultReceiver delivers the result on the looper of the thread that made
        // it, here the test thread.
        HoroTalkWsResultReceiver receiver = new HoroTalkWsResultReceiver(new Handler());
        receiver.setReceiver((code, data) -> {
            resultCode = code;
            resultData = data;
        });
        Context context = Device.app();
        Intent intent = new Intent(Intent.ACTION_SYNC, null, context, HoroTalkWsService.class);
        intent.putExtra("receiver", receiver);
        intent.putExtra("requestObject", request);
        context.startService(intent);
        // The wait ends when the reply Bundle arrives; resultCode is set earlier in the same
        // callback.
        Device.waitFor(() -> resultData != null, 10000);
    }
}
