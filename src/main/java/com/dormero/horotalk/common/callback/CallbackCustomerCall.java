/*
 * A screen implements this to receive each reply of the call service. The methods taking a
 * HoroSession each answer one step of a call, from making and ringing through accept, reject,
 * connect and hang-up to rating. The two list methods hand back call history records as a CdrList,
 * one by customer and one by fortune teller.
 */
package com.dormero.horotalk.common.callback;

import com.dormero.horotalk.common.domain.CdrList;
import com.dormero.horotalk.common.domain.HoroSession;

/**
 * Receives the parsed replies of CallServiceClient, one method per call request; a failed request
 * gives statuscode -1 (CallServiceClient.failure).
 */
public interface CallbackCustomerCall {

    void makeCallCallBack(HoroSession horoSession);

    void callConfirmCallBack(HoroSession horoSession);

    void interimCallBack(HoroSession horoSession);

    void hangupCallCallBack(HoroSession horoSession);

    void sessionViewCallBack(HoroSession horoSession);

    void ringingCallCallBack(HoroSession horoSession);

    void acceptCallCallBack(HoroSession horoSession);

    void rejectCallCallBack(HoroSession horoSession);

    void connectCallCallBack(HoroSession horoSession);

    void ackRingingCallBack(HoroSession horoSession);

    void ratingCallCallBack(HoroSession horoSession);

    void listCdrByCustomerCallBack(CdrList cdrList);

    void listCdrByFortuneCallBack(CdrList cdrList);
}
