/*
 * Turns each step of a call session into a queued request. Every method gets the queue from
 * HoroRequestQueue.getInstance() and builds an AbstractRequest typed by the response class it
 * expects. It then fills in the view id, base address, path, expected result class and form
 * parameters, and pushes the request. No method waits for a reply or returns one, so any outcome
 * has to be handled wherever the queue is consumed. The class holds no fields, and nothing here
 * enforces an order between the steps, such as connectcall following acceptcall.
 */
package com.dormero.horotalk.common.service;

import android.content.Intent;

import com.dormero.horotalk.common.queue.HoroRequestQueue;
import com.dormero.horotalk.common.queue.request.AbstractRequest;
import com.dormero.horotalk.common.queue.response.AcceptCallResponse;
import com.dormero.horotalk.common.queue.response.AckRingResponse;
import com.dormero.horotalk.common.queue.response.ConfirmCallResponse;
import com.dormero.horotalk.common.queue.response.ConnectCallResponse;
import com.dormero.horotalk.common.queue.response.HangupCallResponse;
import com.dormero.horotalk.common.queue.response.InterimResponse;
import com.dormero.horotalk.common.queue.response.MakeCallResponse;
import com.dormero.horotalk.common.queue.response.RatingCallResponse;
import com.dormero.horotalk.common.queue.response.RejectCallResponse;
import com.dormero.horotalk.common.queue.response.RingingResponse;
import com.dormero.horotalk.common.queue.response.SessionViewResponse;

public class HoroTalkWsClient {

    /**
     * There is nothing to set up, since the class keeps no state of its own and every method is
     * self-contained.
     */
    public HoroTalkWsClient(){

    }

    /**
     * Queues a /call/interim request carrying the fortune, customer and session ids plus the
     * fromuser value; member_id goes out under the form key customerid, so the parameter name and
     * the wire name differ.
     */
    public void requestCallInterim(Intent intent, String viewId, String sessionId, String fortuneid, String member_id, String fromuser) {
        HoroRequestQueue queue = HoroRequestQueue.getInstance();

        AbstractRequest<InterimResponse> requestObject = new AbstractRequest<>();
        requestObject.setViewId(viewId);
        requestObject.setRequestIp("https://api.callservice.example");
        requestObject.setRequestPath("/call/interim");
        // This class literal should name the same type as the AbstractRequest type argument above,
        // since both describe the response this request expects; change them together.
        requestObject.setExpetedResult(InterimResponse.class);
        requestObject.addParam("fortuneid", fortuneid);
        requestObject.addParam("customerid", member_id);
        requestObject.addParam("sessionid", sessionId);
        requestObject.addParam("fromuser", fromuser);
        // The method returns right after push with no result value, so any reply can only reach
        // the caller through whatever handles the queued request.
        queue.push(requestObject);

    }

    /**
     * Queues /call/makecall with the same id keys as the interim request, but with a type value in
     * place of fromuser; member_id again maps to customerid.
     */
    public void requestMakeCall(String viewId, String sessionId, String fortuneid, String member_id, String type) {
        HoroRequestQueue queue = HoroRequestQueue.getInstance();

        AbstractRequest<MakeCallResponse> requestObject = new AbstractRequest<>();
        requestObject.setViewId(viewId);
        requestObject.setRequestIp("https://api.callservice.example");
        requestObject.setRequestPath("/call/makecall");
        requestObject.setExpetedResult(MakeCallResponse.class);
        requestObject.addParam("fortuneid", fortuneid);
        requestObject.addParam("customerid", member_id);
        requestObject.addParam("sessionid", sessionId);
        requestObject.addParam("type", type);
        queue.push(requestObject);

    }

    /**
     * Accept, connect, reject, session view, ringing and ack ringing all send just fortuneid and
     * sessionid and differ only in path and expected response type. The base address is a literal
     * repeated in every method, so changing it means editing each one.
     */
    public void requestAcceptCall(String viewId, String sessionId, String fortuneid){
        HoroRequestQueue queue = HoroRequestQueue.getInstance();
        AbstractRequest<AcceptCallResponse> request = new AbstractRequest<>();
        request.setViewId(viewId);
        request.setRequestIp("https://api.callservice.example");
        request.setRequestPath("/call/acceptcall");
        request.setExpetedResult(AcceptCallResponse.class);
        request.addParam("fortuneid", fortuneid);
        request.addParam("sessionid", sessionId);
        queue.push(request);
    }

    /**
     * Queues /call/connectcall with the same two ids that acceptcall sends.
     */
    public void  requestConnectCall(String viewId, String sessionId, String fortuneid){
        HoroRequestQueue queue = HoroRequestQueue.getInstance();
        AbstractRequest<ConnectCallResponse> request = new AbstractRequest<>();
        request.setViewId(viewId);
        request.setRequestIp("https://api.callservice.example");
        request.setRequestPath("/call/connectcall");
        request.setExpetedResult(ConnectCallResponse.class);
        request.addParam("fortuneid", fortuneid);
        request.addParam("sessionid", sessionId);
        queue.push(request);
    }

    /**
     * Queues /call/hangupcall; minute is sent exactly as the caller supplied it, with no parsing
     * or range check here, so a value such as "3" goes out unchanged.
     */
    public void requestHangupCall(String viewId, String sessionId, String fortuneid, String fromuser, String minute) {
        HoroRequestQueue queue = HoroRequestQueue.getInstance();
        AbstractRequest<HangupCallResponse> request = new AbstractRequest<>();
        request.setViewId(viewId);
        request.setRequestIp("https://api.callservice.example");
        request.setRequestPath("/call/hangupcall");
        request.setExpetedResult(HangupCallResponse.class);
        request.addParam("fortuneid", fortuneid);
        request.addParam("fromuser", fromuser);
        request.addParam("sessionid", sessionId);
        request.addParam("minute", minute);
        queue.push(request);
    }

    /**
     * Queues /call/rejectcall with only the fortune and session ids.
     */
    public void requestRejectCall(String viewId, String sessionId, String fortuneid) {
        HoroRequestQueue queue = HoroRequestQueue.getInstance();
        AbstractRequest<RejectCallResponse> request = new AbstractRequest<>();
        request.setViewId(viewId);
        request.setRequestIp("https://api.callservice.example");
        request.setRequestPath("/call/rejectcall");
        request.setExpetedResult(RejectCallResponse.class);
        request.addParam("fortuneid", fortuneid);
        request.addParam("sessionid", sessionId);
        queue.push(request);
    }

    /**
     * Queues /call/sessionview with SessionViewResponse as the expected result type.
     */
    public void requestSessionView(String viewId, String sessionId, String fortuneid) {
        HoroRequestQueue queue = HoroRequestQueue.getInstance();
        AbstractRequest<SessionViewResponse> request = new AbstractRequest<>();
        request.setViewId(viewId);
        request.setRequestIp("https://api.callservice.example");
        request.setRequestPath("/call/sessionview");
        request.setExpetedResult(SessionViewResponse.class);
        request.addParam("fortuneid", fortuneid);
        request.addParam("sessionid", sessionId);
        queue.push(request);
    }

    /**
     * Queues /call/ringing with the fortune and session ids.
     */
    public void requestRingingCall(String viewId, String sessionId, String fortuneid) {
        HoroRequestQueue queue = HoroRequestQueue.getInstance();
        AbstractRequest<RingingResponse> request = new AbstractRequest<>();
        request.setViewId(viewId);
        request.setRequestIp("https://api.callservice.example");
        request.setRequestPath("/call/ringing");
        request.setExpetedResult(RingingResponse.class);
        request.addParam("fortuneid", fortuneid);
        request.addParam("sessionid", sessionId);
        queue.push(request);
    }

    /**
     * Queues /call/ackringing with the same two ids as ringing, expecting an AckRingResponse
     * instead.
     */
    public void requestAckringing(String viewId, String sessionId, String fortuneid) {
        HoroRequestQueue queue = HoroRequestQueue.getInstance();
        AbstractRequest<AckRingResponse> request = new AbstractRequest<>();
        request.setViewId(viewId);
        request.setRequestIp("https://api.callservice.example");
        request.setRequestPath("/call/ackringing");
        request.setExpetedResult(AckRingResponse.class);
        request.addParam("fortuneid", fortuneid);
        request.addParam("sessionid", sessionId);
        queue.push(request);
    }

    /**
     * Queues /call/ratingcall with the rating, comment, member id and sender; unlike the other
     * call steps it carries no fortuneid.
     */
    public void requestCallRating(String viewId, String sessionid, int rating, String comment, String memberid, String from) {
        HoroRequestQueue queue = HoroRequestQueue.getInstance();
        AbstractRequest<RatingCallResponse> request = new AbstractRequest<>();
        request.setViewId(viewId);
        request.setRequestIp("https://api.callservice.example");
        request.setRequestPath("/call/ratingcall");
        request.setExpetedResult(RatingCallResponse.class);
        // Unlike every other method here, the session id goes under the key sessionId with a
        // capital I.
        request.addParam("sessionId", sessionid);
        // Concatenating with an empty string turns the int into its decimal text, so 5 is sent as
        // "5" and -1 as "-1"; no range is enforced here.
        request.addParam("rating", rating + "");
        request.addParam("comment", comment);
        request.addParam("memberid", memberid);
        request.addParam("from", from);
        queue.push(request);
    }

    /**
     * Queues /call/confirmcall carrying only the customer id, making it the one call-step request
     * without a session or fortune id.
     */
    public void requestCallConfirm(String viewId, String customerid) {
        HoroRequestQueue queue = HoroRequestQueue.getInstance();
        AbstractRequest<ConfirmCallResponse> request = new AbstractRequest<>();
        request.setViewId(viewId);
        request.setRequestIp("https://api.callservice.example");
        request.setRequestPath("/call/confirmcall");
        request.setExpetedResult(ConfirmCallResponse.class);
        request.addParam("customerid", customerid);
        queue.push(request);
    }
}
