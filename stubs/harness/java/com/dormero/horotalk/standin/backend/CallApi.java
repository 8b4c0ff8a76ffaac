/*
 * Part of the stand-in for the app's backend servers: the call service (/call/...). A call
 * session goes pending (makecall; the fortune teller's device gets a ringing push) -> ringing (the
 * device acked) -> accepted -> connected (per-minute interims charge the customer the fortune
 * teller's rate) -> ended, or rejected; a call record is written when the call is over. Replies
 * are HoroSession-shaped (session_id, session_status, api_key, tokens, balance in minutes).
 */
package com.dormero.horotalk.standin.backend;

import static com.dormero.horotalk.standin.backend.BackendState.ACCEPTED;
import static com.dormero.horotalk.standin.backend.BackendState.CONNECTED;
import static com.dormero.horotalk.standin.backend.BackendState.ENDED;
import static com.dormero.horotalk.standin.backend.BackendState.PENDING;
import static com.dormero.horotalk.standin.backend.BackendState.REJECTED;
import static com.dormero.horotalk.standin.backend.BackendState.RINGING;

import com.dormero.horotalk.standin.backend.BackendState.CallRecord;
import com.dormero.horotalk.standin.backend.BackendState.CallSession;
import com.dormero.horotalk.standin.backend.BackendState.FortuneTeller;
import com.dormero.horotalk.standin.backend.BackendState.Member;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CallApi {

    /** Below this many minutes confirmcall warns (1003) before the call. */
    public static final int LOW_CREDIT_MINUTES = 5;

    private CallApi() {
    }

    public static void register(Router r) {
        r.register("/call/confirmcall", CallApi::confirmCall)
                .register("/call/makecall", CallApi::makeCall)
                .register("/call/ackringing", live(CallApi::ackRinging))
                .register("/call/ringing", live(CallApi::ringing))
                .register("/call/acceptcall", live(CallApi::acceptCall))
                .register("/call/rejectcall", live(CallApi::rejectCall))
                .register("/call/connectcall", live(CallApi::connectCall))
                .register("/call/interim", live(CallApi::interim))
                .register("/call/hangupcall", CallApi::hangupCall)
                .register("/call/sessionview", CallApi::sessionView)
                .register("/call/ratingcall", CallApi::ratingCall)
                .register("/call/listcdrbycustomer", (q, s) -> listCdr(s, q.param("customerid"), true))
                .register("/call/listcdrbyfortune", (q, s) -> listCdr(s, q.param("fortuneid"), false));
    }

    /** customerid, sessionid (the fortune teller's): 0 go, 1003 little credit, -2006 too little. */
    static Object confirmCall(Request q, BackendState s) {
        Member m = s.customer(q.param("customerid"));
        if (m == null) {
            return Json.status(-2001, "Please log in before calling");
        }
        FortuneTeller f = s.fortuneBySession(q.param("sessionid"));
        if (f == null) {
            return Json.status(-2003, "Call session not found");
        }
        if (!BackendState.ONLINE.equals(f.status)) {
            return Json.status(-2004, f.name + " is not available now");
        }
        int minutes = m.credit / f.rate;
        Json reply;
        if (minutes < 1) {
            reply = Json.status(-2006, "Your credit (" + m.credit + ") is not enough for a call with " + f.name
                    + " (" + f.rate + " credits/minute). Please buy a package.");
        } else if (minutes < LOW_CREDIT_MINUTES) {
            reply = Json.status(1003, "Your credit lasts only " + minutes + " minutes with " + f.name + ".");
        } else {
            reply = Json.ok();
        }
        return reply.with("balance", minutes).with("session_id", f.sessionId).with("customer_id", m.id);
    }

    /** fortuneid, customerid, sessionid, type (audio|video): starts ringing the fortune teller. */
    static Object makeCall(Request q, BackendState s) {
        Member m = s.customer(q.param("customerid"));
        FortuneTeller f = s.fortune(q.param("fortuneid"));
        String sessionId = q.param("sessionid");
        if (m == null) {
            return Json.status(-9000, "Please log in before calling");
        }
        if (f == null || !BackendState.ONLINE.equals(f.status) || sessionId == null || !sessionId.equals(f.sessionId)) {
            return Json.status(-9000, (f == null ? "The fortune teller" : f.name) + " is not available now");
        }
        if (m.credit < f.rate) {
            return Json.status(-2006, "Your credit is not enough for one minute (" + f.rate + " credits)");
        }
        CallSession c = new CallSession();
        c.id = sessionId;
        c.fortuneId = f.id;
        c.customerId = m.id;
        c.callType = q.param("type", "video");
        c.rate = f.rate;
        c.createdAt = System.currentTimeMillis();
        s.sessions.put(c.id, c);
        f.status = BackendState.BUSY;
        ringPush(s, c);
        return reply(s, 0, "success", c);
    }

    /** fortuneid, sessionid: the fortune teller's device got the ringing push. */
    static Object ackRinging(CallSession c, Request q, BackendState s) {
        if (PENDING.equals(c.state)) {
            c.state = RINGING;
        }
        return reply(s, 0, "success", c);
    }

    /** fortuneid, sessionid: the customer is still waiting; rings the fortune teller again. */
    static Object ringing(CallSession c, Request q, BackendState s) {
        if (PENDING.equals(c.state) || RINGING.equals(c.state)) {
            ringPush(s, c);
        }
        return reply(s, 0, "success", c);
    }

    static Object acceptCall(CallSession c, Request q, BackendState s) {
        if (PENDING.equals(c.state) || RINGING.equals(c.state)) {
            c.state = ACCEPTED;
            c.acceptedAt = System.currentTimeMillis();
        }
        return reply(s, 0, "success", c);
    }

    static Object rejectCall(CallSession c, Request q, BackendState s) {
        c.state = REJECTED;
        end(s, c, "reject", "The fortune teller rejected the call");
        return reply(s, 0, "success", c);
    }

    /** Either side: the other side's stream is up. */
    static Object connectCall(CallSession c, Request q, BackendState s) {
        if (!CONNECTED.equals(c.state)) {
            if (c.acceptedAt == 0) {
                c.acceptedAt = System.currentTimeMillis();
            }
            c.state = CONNECTED;
            c.connectedAt = System.currentTimeMillis();
        }
        return reply(s, 0, "success", c);
    }

    /**
     * fortuneid, customerid, sessionid, fromuser (C|F): each side reports every minute; the
     * customer pays the rate once per minute, whichever side reports it first.
     */
    static Object interim(CallSession c, Request q, BackendState s) {
        if (!CONNECTED.equals(c.state)) {
            return reply(s, -2007, "The call is not connected", c);
        }
        if ("F".equalsIgnoreCase(q.param("fromuser"))) {
            c.fortuneInterims++;
        } else {
            c.customerInterims++;
        }
        if (!charge(s, c, Math.max(c.customerInterims, c.fortuneInterims))) {
            return reply(s, -2006, "Your credit has run out", c);
        }
        return reply(s, 0, "success", c);
    }

    /**
     * fortuneid, fromuser (C|F), sessionid, minute: ends the call (charging up to the minutes the
     * side reports, if the interims fell short) and writes its call record.
     */
    static Object hangupCall(Request q, BackendState s) {
        CallSession c = find(q, s);
        if (c == null) {
            return missing(s, null);
        }
        if (!c.over) {
            boolean fromFortune = "F".equalsIgnoreCase(q.param("fromuser"));
            if (CONNECTED.equals(c.state)) {
                charge(s, c, Math.max(c.minutesCharged, q.intParam("minute", 0)));
                end(s, c, "complete", (fromFortune ? "The fortune teller" : "The customer") + " ended the call");
            } else if (fromFortune) {
                end(s, c, "noanswer", "The fortune teller did not answer");
            } else {
                end(s, c, "cancel", "The customer cancelled the call");
                Map<String, String> missed = new LinkedHashMap<>();
                missed.put("message", "misscall");
                missed.put("title", "Missed call");
                missed.put("type", "call");
                missed.put("detail", "Missed call from " + s.displayName(c.customerId));
                s.push(fortuneToken(s, c), missed);
            }
        }
        return reply(s, 0, c.endText, c);
    }

    /**
     * fortuneid, sessionid: 0 with session_status while the call goes on (also "r" once
     * rejected), -2005 once it is over, -2003 for an unknown session.
     */
    static Object sessionView(Request q, BackendState s) {
        CallSession c = find(q, s);
        if (c == null || (c.over && !REJECTED.equals(c.state))) {
            return missing(s, c);
        }
        return reply(s, 0, "success", c);
    }

    /** sessionId, rating, comment, memberid, from (C: the customer's review, F: the fortune teller's note). */
    static Object ratingCall(Request q, BackendState s) {
        CallSession c = s.sessions.get(q.param("sessionId", q.param("sessionid")));
        if (c == null) {
            return Json.status(-2003, "Call session not found");
        }
        if ("F".equalsIgnoreCase(q.param("from"))) {
            c.fortuneNote = q.param("comment");
        } else {
            s.reviews.removeIf(r -> c.id.equals(r.sessionId));
            BackendState.Review review = new BackendState.Review();
            review.sessionId = c.id;
            review.fortuneId = c.fortuneId;
            review.memberId = c.customerId;
            review.rating = Math.max(0, Math.min(5, q.intParam("rating", 0)));
            review.comment = q.param("comment", "");
            review.at = System.currentTimeMillis();
            s.reviews.add(review);
        }
        return reply(s, 0, "success", c);
    }

    /** CdrList: the calls of a customer (name = fortune teller) or of a fortune teller (name = customer). */
    static Object listCdr(BackendState s, String memberId, boolean byCustomer) {
        List<Json> list = new ArrayList<>();
        List<CallRecord> records = new ArrayList<>(s.callRecords);
        records.sort(Comparator.comparingLong((CallRecord r) -> r.createdAt).reversed());
        for (CallRecord r : records) {
            if (memberId != null && memberId.equals(byCustomer ? r.customerId : r.fortuneId)) {
                list.add(Json.of("session_id", r.sessionId, "createtime", BackendState.stamp(r.createdAt),
                        "calltype", r.callType, "usage", String.valueOf(r.minutes),
                        "starttime", BackendState.stamp(r.startedAt), "endtime", BackendState.stamp(r.endedAt),
                        "status", r.status, "name", s.displayName(byCustomer ? r.fortuneId : r.customerId)));
            }
        }
        return Json.ok().with("cdr_list", list);
    }

    // ---- shared

    /** A handler for a call that is not over yet, found by sessionid (and fortuneid if sent). */
    private interface Live {
        Object handle(CallSession c, Request q, BackendState s);
    }

    private static Router.Handler live(Live handler) {
        return (q, s) -> {
            CallSession c = find(q, s);
            return c == null || c.over ? missing(s, c) : handler.handle(c, q, s);
        };
    }

    private static CallSession find(Request q, BackendState s) {
        CallSession c = s.sessions.get(q.param("sessionid"));
        String fortuneId = q.param("fortuneid");
        return c == null || (fortuneId != null && !fortuneId.isEmpty() && !fortuneId.equals(c.fortuneId)) ? null : c;
    }

    private static Object missing(BackendState s, CallSession c) {
        return c == null ? Json.status(-2003, "Call session not found") : reply(s, -2005, c.endText, c);
    }

    /** Charges the customer up to the given number of minutes; false when the credit ran out. */
    private static boolean charge(BackendState s, CallSession c, int minutes) {
        Member m = s.member(c.customerId);
        while (c.minutesCharged < minutes) {
            if (m == null || m.credit < c.rate) {
                return false;
            }
            m.credit -= c.rate;
            c.creditCharged += c.rate;
            c.minutesCharged++;
        }
        return true;
    }

    /** The call is over: the fortune teller is free again (with a new session id) and the record written. */
    private static void end(BackendState s, CallSession c, String reason, String text) {
        c.over = true;
        c.endReason = reason;
        c.endText = text;
        c.endedAt = System.currentTimeMillis();
        if (!REJECTED.equals(c.state)) {
            c.state = ENDED;
        }
        FortuneTeller f = s.fortune(c.fortuneId);
        if (f != null && c.id.equals(f.sessionId)) {
            f.sessionId = s.newSessionId(f);
            if (BackendState.BUSY.equals(f.status)) {
                f.status = BackendState.ONLINE;
            }
        }
        CallRecord r = new CallRecord();
        r.sessionId = c.id;
        r.customerId = c.customerId;
        r.fortuneId = c.fortuneId;
        r.callType = c.callType;
        r.status = reason;
        r.createdAt = c.createdAt;
        r.startedAt = c.connectedAt > 0 ? c.connectedAt : c.createdAt;
        r.endedAt = c.endedAt;
        r.minutes = c.minutesCharged;
        r.credit = c.creditCharged;
        s.callRecords.add(r);
    }

    private static String fortuneToken(BackendState s, CallSession c) {
        FortuneTeller f = s.fortune(c.fortuneId);
        return f == null ? null : f.deviceToken;
    }

    /** The ringing push (the keys MyGcmListenerService reads) to the fortune teller's device. */
    private static void ringPush(BackendState s, CallSession c) {
        Map<String, String> data = new LinkedHashMap<>();
        String customerName = s.displayName(c.customerId);
        data.put("message", "call");
        data.put("title", "HoroTalk");
        data.put("body", customerName + " is calling");
        data.put("apikey", BackendState.OPENTOK_API_KEY);
        data.put("sessionid", c.id);
        data.put("fortunetoken", BackendState.opentokToken(c.id, "fortune", c.fortuneId));
        data.put("calltype", c.callType);
        data.put("fortuneid", c.fortuneId);
        data.put("customerid", c.customerId);
        data.put("customername", customerName);
        data.put("ringing", "1");
        s.push(fortuneToken(s, c), data);
    }

    /** A HoroSession-shaped reply; balance is the customer's minutes left at this call's rate. */
    static Json reply(BackendState s, int code, String text, CallSession c) {
        Member customer = s.member(c.customerId);
        return Json.status(code, text)
                .with("session_id", c.id)
                .with("session_status", c.state)
                .with("api_key", BackendState.OPENTOK_API_KEY)
                .with("customer_id", c.customerId)
                .with("customer_token", BackendState.opentokToken(c.id, "customer", c.customerId))
                .with("fortune_token", BackendState.opentokToken(c.id, "fortune", c.fortuneId))
                .with("customer_image", customer == null ? null : customer.image)
                .with("balance", customer == null || c.rate <= 0 ? 0 : customer.credit / c.rate);
    }
}
