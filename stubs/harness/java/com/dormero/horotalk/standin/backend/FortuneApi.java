/*
 * Part of the stand-in for the app's backend servers: fortune tellers (/fortune/...): the list
 * with live status, going online/offline from a device, the weekly schedule, and reviews.
 */
package com.dormero.horotalk.standin.backend;

import com.dormero.horotalk.standin.backend.BackendState.FortuneTeller;
import com.dormero.horotalk.standin.backend.BackendState.Member;
import com.dormero.horotalk.standin.backend.BackendState.Review;
import com.dormero.horotalk.standin.backend.BackendState.WorkDay;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class FortuneApi {

    private FortuneApi() {
    }

    public static void register(Router r) {
        r.register("/fortune/list", FortuneApi::list)
                .register("/fortune/togglestatus", FortuneApi::toggleStatus)
                .register("/fortune/schedulequery", (q, s) -> schedule(s, s.fortune(q.param("fortuneid"))))
                .register("/fortune/schedulesetstatus", FortuneApi::setSchedule)
                .register("/fortune/review", FortuneApi::reviews);
    }

    /**
     * FortuneList. fortuneid: only that one (-1001 if unknown); memberid: favourites ("Y"/"N") and
     * est_minute (the member's credit / rate) for that member.
     */
    static Object list(Request q, BackendState s) {
        String only = q.param("fortuneid");
        String memberId = q.param("memberid");
        List<Json> list = new ArrayList<>();
        for (FortuneTeller f : s.fortunes.values()) {
            if (only == null || only.equals(f.id)) {
                boolean bound = !BackendState.OFFLINE.equals(f.status);
                list.add(Json.of("fortune_id", f.id, "fortune_name", f.name, "fortune_topic", f.topic,
                        "fortune_detail", f.detail, "fortune_thumbnail", f.thumbnail, "fortune_vdo", f.video,
                        "fortune_rate", String.valueOf(f.rate),
                        "fortune_favorite", s.favourites.getOrDefault(memberId, Set.of()).contains(f.id) ? "Y" : "N",
                        "fortune_status", f.status, "session_id", f.sessionId,
                        "fortune_token_device", bound ? f.deviceToken : null,
                        "est_minute", memberId == null ? null : s.credit(memberId) / Math.max(1, f.rate)));
            }
        }
        Json reply = only != null && list.isEmpty() ? Json.status(-1001, "Fortune teller not found") : Json.ok();
        return reply.with("fortune_list", list);
    }

    /**
     * fortuneid, status (A online, I offline), mobiletoken: going online binds the fortune teller
     * to this device (pushes go to its token); a device it was bound to before gets a "Session"
     * push, which logs it out. Reply: HoroSession with session_status "a", "b" or "i".
     */
    static Object toggleStatus(Request q, BackendState s) {
        FortuneTeller f = s.fortune(q.param("fortuneid"));
        if (f == null) {
            return Json.status(-1001, "Fortune teller not found");
        }
        String token = q.param("mobiletoken");
        if ("A".equalsIgnoreCase(q.param("status"))) {
            if (token != null && !token.isEmpty()) {
                if (f.deviceToken != null && !f.deviceToken.equals(token)) {
                    Map<String, String> data = new LinkedHashMap<>();
                    data.put("message", "logout");
                    data.put("title", "Session expired");
                    data.put("type", "notice");
                    data.put("subject", "Your account went online on another device");
                    s.push(f.deviceToken, data);
                }
                f.deviceToken = token;
                Member m = s.member(f.id);
                if (m != null) {
                    m.deviceToken = token;
                }
            }
            if (!BackendState.BUSY.equals(f.status)) {
                f.status = BackendState.ONLINE;
            }
            if (f.sessionId == null) {
                f.sessionId = s.newSessionId(f);
            }
        } else {
            f.status = BackendState.OFFLINE;
        }
        return Json.ok().with("session_status", f.status).with("session_id", f.sessionId);
    }

    /** fortuneid, workday (MON..SUN), workstatus (A|I), and workhour ("HH|HH") if sent. */
    static Object setSchedule(Request q, BackendState s) {
        FortuneTeller f = s.fortune(q.param("fortuneid"));
        WorkDay day = f == null ? null : f.schedule.get(q.param("workday", "").toUpperCase(Locale.ROOT));
        if (day == null) {
            return Json.status(-1003, f == null ? "Fortune teller not found" : "Unknown work day");
        }
        String status = q.param("workstatus");
        if (status != null && !status.isEmpty()) {
            day.status = "A".equalsIgnoreCase(status) ? "A" : "I";
        }
        if (q.param("workhour") != null) {
            day.hours = q.param("workhour");
        }
        return schedule(s, f);
    }

    /**
     * ScheduleSetting: the seven days with status and hours; also, as Schedule reads it, the week
     * as one object (key mon..sun: the hours "HH|HH" of a working day; a day off is left out).
     */
    static Object schedule(BackendState s, FortuneTeller f) {
        if (f == null) {
            return Json.status(-1001, "Fortune teller not found");
        }
        List<Json> days = new ArrayList<>();
        Json week = new Json();
        f.schedule.forEach((day, d) -> {
            days.add(Json.of("fortune_id", Integer.parseInt(f.id), "work_day", day,
                    "work_hour", d.hours, "work_status", d.status));
            week.put(day.toLowerCase(Locale.ROOT), "A".equals(d.status) ? d.hours : null);
        });
        return Json.ok().with("fortune_schedule", days).with("schedule", List.of(week));
    }

    /** FortuneReviewList for fortuneid: newest first, with the average as a string. */
    static Object reviews(Request q, BackendState s) {
        String fortuneId = q.param("fortuneid");
        List<Json> list = new ArrayList<>();
        int sum = 0;
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        for (int i = s.reviews.size() - 1; i >= 0; i--) {
            Review r = s.reviews.get(i);
            if (r.fortuneId.equals(fortuneId)) {
                Member m = s.member(r.memberId);
                sum += r.rating;
                list.add(Json.of("statuscode", 0, "rating", r.rating, "detail", r.comment,
                        "review_date", format.format(new Date(r.at)),
                        "first_name", m == null ? "" : m.firstName, "image", m == null ? null : m.image));
            }
        }
        String average = list.isEmpty() ? "0" : String.format(Locale.ROOT, "%.1f", sum / (double) list.size());
        return Json.ok().with("average", average).with("fortune_review", list);
    }
}
