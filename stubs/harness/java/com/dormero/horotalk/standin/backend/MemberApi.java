/*
 * Part of the stand-in for the app's backend servers: members (/member/..., /recruitfortune):
 * login, detail with credit, favourites, logout, avatar, and a fortune teller's application with
 * its photo uploads.
 */
package com.dormero.horotalk.standin.backend;

import com.dormero.horotalk.standin.backend.BackendState.FortuneTeller;
import com.dormero.horotalk.standin.backend.BackendState.Member;
import com.dormero.horotalk.standin.backend.BackendState.Recruit;
import com.dormero.horotalk.standin.backend.BackendState.Upload;

public final class MemberApi {

    private MemberApi() {
    }

    public static void register(Router r) {
        r.register("/member/login", MemberApi::login)
                .register("/member/detail", MemberApi::detail)
                .register("/member/favorite", MemberApi::favourite)
                .register("/member/logout", MemberApi::logout)
                .register("/member/modifyavatar", MemberApi::modifyAvatar)
                .register("/member/uploadrecruit", (q, s) -> upload(q, s, "recruit"))
                .register("/member/uploadavatar", (q, s) -> upload(q, s, "avatar"))
                .register("/recruitfortune", MemberApi::recruit);
    }

    /** username, password (devicetoken if sent): Login reply with the member. */
    static Object login(Request q, BackendState s) {
        for (Member m : s.members.values()) {
            if (m.username.equalsIgnoreCase(q.param("username", "")) && m.password.equals(q.param("password"))) {
                String token = q.param("devicetoken");
                if (token != null && !token.isEmpty()) {
                    m.deviceToken = token;
                }
                return Json.ok().with("member", member(m));
            }
        }
        return Json.status(-1002, "Invalid username or password");
    }

    /** memberid: credit, balance (credit in standard minutes) and the member. */
    static Object detail(Request q, BackendState s) {
        String id = q.param("memberid");
        Member m = s.customer(id);
        int credit = s.credit(id);
        Json reply = m != null || BackendState.GUEST_ID.equals(id) || s.anonymousCredit.containsKey(id)
                ? Json.ok() : Json.status(-1001, "Member not found");
        return reply.with("member_id", id).with("credit", credit).with("balance", credit / BackendState.STANDARD_RATE)
                .with("member", m == null ? null : member(m));
    }

    /** memberid, fortuneid, action (add|delete). */
    static Object favourite(Request q, BackendState s) {
        Member m = s.customer(q.param("memberid"));
        FortuneTeller f = s.fortune(q.param("fortuneid"));
        if (m == null || f == null) {
            return Json.status(-1001, m == null ? "Please log in" : "Fortune teller not found");
        }
        if ("delete".equalsIgnoreCase(q.param("action"))) {
            s.favouritesOf(m.id).remove(f.id);
        } else {
            s.favouritesOf(m.id).add(f.id);
        }
        return Json.ok();
    }

    /** memberid, devicetoken: the device no longer gets pushes; a fortune teller goes offline. */
    static Object logout(Request q, BackendState s) {
        Member m = s.customer(q.param("memberid"));
        if (m == null) {
            return Json.status(-1001, "Member not found");
        }
        m.deviceToken = null;
        FortuneTeller f = s.fortune(m.id);
        if (f != null) {
            f.status = BackendState.OFFLINE;
            f.deviceToken = null;
        }
        return Json.ok();
    }

    /** memberid, avatar (an address an upload returned). */
    static Object modifyAvatar(Request q, BackendState s) {
        Member m = s.customer(q.param("memberid"));
        String avatar = q.param("avatar");
        if (m == null || avatar == null || avatar.isEmpty()) {
            return Json.status(-1001, m == null ? "Member not found" : "No avatar given");
        }
        m.image = avatar;
        return Json.ok().with("avatar", avatar);
    }

    /** The file part "media": kept, and its address returned as "media" (Media) and "avatar" (Upload). */
    static Object upload(Request q, BackendState s, String folder) {
        Request.UploadedFile file = q.file("media");
        if (file == null || file.bytes.length == 0) {
            return Json.status(-1006, "No file received");
        }
        Upload upload = s.store(folder, file);
        return Json.ok().with("media", upload.url).with("avatar", upload.url);
    }

    /** A fortune teller's application: firstname, lastname, phone, email, ..., path_photo1..n. */
    static Object recruit(Request q, BackendState s) {
        if (q.param("firstname", "").isEmpty() || q.param("email", "").isEmpty() || q.param("phone", "").isEmpty()) {
            return Json.status(-1004, "Please give your name, e-mail and phone number");
        }
        for (Recruit other : s.recruits) {
            if (other.email.equalsIgnoreCase(q.param("email"))) {
                return Json.status(-1005, "An application with this e-mail was already sent");
            }
        }
        Recruit r = new Recruit();
        r.id = "R" + s.nextNumber();
        r.firstName = q.param("firstname");
        r.lastName = q.param("lastname");
        r.phone = q.param("phone");
        r.email = q.param("email");
        r.birthdate = q.param("birthdate");
        r.gender = q.param("gender");
        r.skill = q.param("skill");
        r.deviceToken = q.param("devicetoken");
        for (int i = 1; q.param("path_photo" + i) != null; i++) {
            r.photos.add(q.param("path_photo" + i));
        }
        s.recruits.add(r);
        Json member = Json.of("member_id", r.id, "member_firstname", r.firstName, "member_lastname", r.lastName,
                "member_status", "W", "member_type", BackendState.FORTUNE, "member_email", r.email,
                "member_phone", r.phone, "member_gender", r.gender, "member_birthdate", r.birthdate,
                "member_image", r.photos.isEmpty() ? null : r.photos.get(0));
        return Json.status(0, "Your application was received").with("member", member);
    }

    /** Login.Member's keys. */
    static Json member(Member m) {
        return Json.of("member_id", m.id, "member_firstname", m.firstName, "member_lastname", m.lastName,
                "member_status", m.status, "member_type", m.type, "member_birthdate", m.birthdate,
                "member_gender", m.gender, "member_facebookid", m.facebookId, "member_phone", m.phone,
                "member_username", m.username, "member_email", m.email, "member_image", m.image,
                "balance", m.credit / BackendState.STANDARD_RATE);
    }
}
