/*
 * Calls CallServiceClient, FortuneServiceClient and MemberServiceClient directly against
 * BackendServer and checks what reaches their callbacks. A Recorder supplies a callback object for
 * one callback interface; await waits for the named method and gives back what it was passed. Each
 * request is therefore awaited before the next is sent. Besides the replies, the tests read the
 * backend's request log for the secure flag and fetch /fortune/list directly to read favourites.
 * One test swaps seven route handlers for a 503 reply and restores them in finally, so later tests
 * get the normal handlers.
 */
package com.dormero.horotalk.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dormero.horotalk.Recorder;
import com.dormero.horotalk.common.callback.CallbackCustomerCall;
import com.dormero.horotalk.common.callback.CallbackFortune;
import com.dormero.horotalk.common.domain.CdrList;
import com.dormero.horotalk.common.domain.FortuneList;
import com.dormero.horotalk.common.domain.HoroSession;
import com.dormero.horotalk.standin.backend.BackendServer;
import com.dormero.horotalk.standin.backend.Json;
import com.dormero.horotalk.standin.backend.Router;
import com.dormero.horotalk.standin.device.Device;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The service clients of the first commit against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceClientsTest {

    @Before
    public void boot() {
        Device.boot();
        // Resetting gives each test the default fortunes, including 2001's session id.
        BackendServer.state().reset();
    }

    @Test
    public void callConfirmAnswersByCreditAndAFinishedCallIsListed() {
        CallServiceClient client = new CallServiceClient();
        Recorder<CallbackCustomerCall> calls = new Recorder<>(CallbackCustomerCall.class);

        // Fortune teller 2001's session from the reset state; every call request below carries it.
        String session = BackendServer.state().fortunes.get("2001").sessionId;
        client.requestCallConfirm(calls.callback, "1001", session);
        assertEquals(0, calls.<HoroSession>await("callConfirmCallBack").statusCode);
        client.requestCallConfirm(calls.callback, "1003", session);
        // Same session, different member: 1001 is answered with 0 and 1003 with -2006.
        assertEquals(-2006, calls.<HoroSession>await("callConfirmCallBack").statusCode);

        // Walks one call through make, accept, connect and hangup in that order. Each await keeps
        // the next request from going out before the previous reply arrives.
        client.requestMakeCall(calls.callback, session, "2001", "1001", "video");
        assertEquals(0, calls.<HoroSession>await("makeCallCallBack").statusCode);
        client.requestAcceptCall(calls.callback, session, "2001");
        calls.await("acceptCallCallBack");
        client.requestConnectCall(calls.callback, session, "2001");
        calls.await("connectCallCallBack");
        client.requestHangupCall(calls.callback, session, "2001", "C", "1");
        calls.await("hangupCallCallBack");

        client.requestListCdrByCustomer(calls.callback, "1001");
        CdrList cdrs = calls.await("listCdrByCustomerCallBack");
        // After the hangup, 1001's CDR list must include that session.
        assertTrue(cdrs.cdrs.stream().anyMatch(cdr -> session.equals(cdr.sessionId)));
        // Every request logged during the test must be flagged secure.
        assertTrue(allSecure());
    }

    @Test
    public void aFailedRequestReachesItsCallbackWithAFailureStatus() {
        CallServiceClient client = new CallServiceClient();
        Recorder<CallbackCustomerCall> calls = new Recorder<>(CallbackCustomerCall.class);
        Recorder<CallbackFortune> fortune = new Recorder<>(CallbackFortune.class);
        String session = BackendServer.state().fortunes.get("2001").sessionId;
        Map<String, Router.Handler> kept = new HashMap<>();
        for (String path : List.of("/call/confirmcall", "/call/makecall", "/call/acceptcall", "/call/connectcall",
                "/call/hangupcall", "/fortune/togglestatus", "/fortune/list")) {
            // Keeps the current handler for each path, so it can be put back in finally.
            kept.put(path, BackendServer.router().find(path));
            // Answers 503 with an empty text body, so every client sees a server error.
            BackendServer.router().register(path, (q, s) -> new Json.Raw(503, "text/plain", new byte[0]));
        }
        try {
            client.requestCallConfirm(calls.callback, "1001", session);
            // A failed call request still reaches its callback, with statusCode -1.
            assertEquals(-1, calls.<HoroSession>await("callConfirmCallBack").statusCode);
            client.requestMakeCall(calls.callback, session, "2001", "1001", "video");
            assertEquals(-1, calls.<HoroSession>await("makeCallCallBack").statusCode);
            client.requestAcceptCall(calls.callback, session, "2001");
            assertEquals(-1, calls.<HoroSession>await("acceptCallCallBack").statusCode);
            client.requestConnectCall(calls.callback, session, "2001");
            assertEquals(-1, calls.<HoroSession>await("connectCallCallBack").statusCode);
            client.requestHangupCall(calls.callback, session, "2001", "C", "1");
            assertEquals(-1, calls.<HoroSession>await("hangupCallCallBack").statusCode);
            new FortuneServiceClient().requestToggleStatus(fortune.callback, "2002", "a", "device-of-2002");
            assertEquals(-1, fortune.<HoroSession>await("toggleStatusCallBack").statusCode);
            new FortuneServiceClient().requestFortuneList(fortune.callback, "2002");
            // The list callback reports the HTTP status in statusDesc instead.
            assertEquals("Server error (503)", fortune.<FortuneList>await("listFortuneCallBack").statusDesc);
        } finally {
            // Puts every kept handler back, even when an assertion has failed.
            kept.forEach(BackendServer.router()::register);
        }
    }

    @Test
    public void toggledStatusShowsInTheList() {
        FortuneServiceClient client = new FortuneServiceClient();
        Recorder<CallbackFortune> fortune = new Recorder<>(CallbackFortune.class);

        // Awaiting each toggle before listing makes sure the list is read after the change: "a",
        // then "i".
        client.requestToggleStatus(fortune.callback, "2002", "a", "device-of-2002");
        fortune.await("toggleStatusCallBack");
        assertEquals("a", statusOf(client, fortune, "2002"));
        client.requestToggleStatus(fortune.callback, "2002", "i", "device-of-2002");
        fortune.await("toggleStatusCallBack");
        assertEquals("i", statusOf(client, fortune, "2002"));
        assertTrue(allSecure());
    }

    @Test
    public void favouriteChangesWhatTheListReportsForThatMember() throws Exception {
        MemberServiceClient client = new MemberServiceClient();
        assertEquals("N", favouriteOf("1001", "2002"));
        client.requestMemberFavorite("1001", "2002", "add");
        // requestMemberFavorite takes no callback, so the test polls the list until the flag
        // changes.
        Device.waitFor(() -> "Y".equals(favouriteOf("1001", "2002")), 10000);
        // Member 1002's flag stays "N", which shows that the favourite is kept per member.
        assertEquals("N", favouriteOf("1002", "2002"));
        client.requestMemberFavorite("1001", "2002", "delete");
        Device.waitFor(() -> "N".equals(favouriteOf("1001", "2002")), 10000);
    }

    private static boolean allSecure() {
        // The request log is streamed under the state's lock, because it is also written while
        // requests are handled.
        synchronized (BackendServer.state()) {
            return BackendServer.state().requests.stream().allMatch(request -> request.secure);
        }
    }

    /** What /fortune/list says of one fortune teller for one member, asked as CallPrepareActivity asks. */
    private static String favouriteOf(String memberId, String fortuneId) {
        // A plain URL fetch outside the clients, so the answer is the backend's own view; only the
        // first fortune in the reply is read.
        try (InputStream in = new URL("https://api2.fortune-service.example/fortune/list?memberid=" + memberId
                + "&fortuneid=" + fortuneId).openStream()) {
            FortuneList list = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), FortuneList.class);
            return list.fortunes.get(0).fortuneFavorite;
        } catch (IOException e) {
            // Any I/O failure is turned into a test failure.
            throw new AssertionError(e);
        }
    }

    private static String statusOf(FortuneServiceClient client, Recorder<CallbackFortune> fortune, String id) {
        client.requestFortuneList(fortune.callback, id);
        FortuneList list = fortune.await("listFortuneCallBack");
        // Only the first fortune is read; the request asks for that one id.
        return list.fortunes.get(0).fortuneStatus;
    }
}
