/*
 * Part of the stand-in for the app's backend servers: a member's profile and notification
 * settings (/member/modify, /member/notifyconfig, /member/setnotifyconfig). The profile is read
 * through /member/detail and the picture through /member/uploadavatar and /member/modifyavatar
 * (MemberApi).
 */
package com.dormero.horotalk.standin.backend;

import com.dormero.horotalk.standin.backend.BackendState.Member;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ProfileApi {

    private ProfileApi() {
    }

    public static void register(Router r) {
        r.register("/member/modify", ProfileApi::modify)
                .register("/member/notifyconfig", ProfileApi::notifyConfig)
                .register("/member/setnotifyconfig", ProfileApi::setNotifyConfig);
    }

    /** memberid, firstname, lastname, email, phone: the member's profile fields (Response). */
    static Object modify(Request q, BackendState s) {
        Member m = s.customer(q.param("memberid"));
        if (m == null) {
            return Json.status(-1001, "Please log in");
        }
        String first = q.param("firstname", "").trim();
        String email = q.param("email", "").trim();
        if (first.isEmpty()) {
            return Json.status(-1008, "Please give your name");
        }
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return Json.status(-1009, "Invalid e-mail address");
        }
        m.firstName = first;
        m.lastName = q.param("lastname", "").trim();
        m.email = email;
        m.phone = q.param("phone", "").trim();
        return Json.status(0, "Your profile was saved");
    }

    /** memberid: every notification item with this member's status (NotifyConfig). */
    static Object notifyConfig(Request q, BackendState s) {
        Member m = s.customer(q.param("memberid"));
        if (m == null) {
            return Json.status(-1001, "Please log in");
        }
        Map<String, String> own = s.notifySettings.getOrDefault(m.id, new HashMap<>());
        List<Json> items = new ArrayList<>();
        for (Map.Entry<String, String> item : s.notifyItems.entrySet()) {
            items.add(Json.of("notify_id", item.getKey(), "notify_value", item.getValue(),
                    "notify_status", own.getOrDefault(item.getKey(), "Y"), "notify_os", "android",
                    "member_id", m.id, "member_firstname", m.firstName, "member_token", m.deviceToken,
                    "member_status", m.status, "member_image", m.image));
        }
        return Json.ok().with("notify_list", items);
    }

    /** memberid, notifyid, status (Y|N): one item turned on or off for this member (Response). */
    static Object setNotifyConfig(Request q, BackendState s) {
        Member m = s.customer(q.param("memberid"));
        String id = q.param("notifyid");
        String status = q.param("status", "");
        if (m == null) {
            return Json.status(-1001, "Please log in");
        }
        if (!s.notifyItems.containsKey(id) || !(status.equals("Y") || status.equals("N"))) {
            return Json.status(-1010, "Unknown notification setting");
        }
        s.notifySettings.computeIfAbsent(m.id, k -> new HashMap<>()).put(id, status);
        return Json.ok();
    }
}
