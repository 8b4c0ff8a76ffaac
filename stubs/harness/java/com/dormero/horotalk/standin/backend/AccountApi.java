/*
 * Part of the stand-in for the app's backend servers: a member's own account from the settings
 * menu: suggestions sent to the service (/member/suggestion) and the password change
 * (/member/changepassword). Replies in the app's Response shape (statuscode, statusdesc).
 */
package com.dormero.horotalk.standin.backend;

import com.dormero.horotalk.standin.backend.BackendState.Member;
import com.dormero.horotalk.standin.backend.BackendState.Suggestion;

public final class AccountApi {

    private AccountApi() {
    }

    public static void register(Router r) {
        r.register("/member/suggestion", AccountApi::suggestion)
                .register("/member/changepassword", AccountApi::changePassword);
    }

    /** memberid (the guest "-1" too), suggestion: kept with the member id. */
    static Object suggestion(Request q, BackendState s) {
        String text = q.param("suggestion", "").trim();
        if (text.isEmpty()) {
            return Json.status(-1007, "Please write your suggestion");
        }
        Suggestion suggestion = new Suggestion();
        suggestion.memberId = q.param("memberid");
        suggestion.text = text;
        suggestion.at = System.currentTimeMillis();
        s.suggestions.add(suggestion);
        return Json.status(0, "Thank you for your suggestion");
    }

    /** memberid, oldpassword, newpassword: changed when the old password is the member's. */
    static Object changePassword(Request q, BackendState s) {
        Member m = s.customer(q.param("memberid"));
        String newPassword = q.param("newpassword", "");
        if (m == null) {
            return Json.status(-1001, "Please log in");
        }
        if (!m.password.equals(q.param("oldpassword"))) {
            return Json.status(-1008, "The old password is not correct");
        }
        if (newPassword.isEmpty()) {
            return Json.status(-1009, "Please give a new password");
        }
        m.password = newPassword;
        return Json.status(0, "Your password was changed");
    }
}
