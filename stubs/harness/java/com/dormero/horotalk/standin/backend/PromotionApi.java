/*
 * Part of the stand-in for the app's backend servers: promotions (/promotion/...): the web
 * invitation (a template the app puts the member id into) and codes a member submits: a gift code
 * (credit once per member) or another member's id from an invitation (credit to both, once).
 */
package com.dormero.horotalk.standin.backend;

import com.dormero.horotalk.standin.backend.BackendState.Member;
import com.dormero.horotalk.standin.backend.BackendState.PromoCredit;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class PromotionApi {

    private static final String INVITED = "INVITED";

    private PromotionApi() {
    }

    public static void register(Router r) {
        r.register("/promotion/webinvitation", PromotionApi::webInvitation)
                .register("/promotion/submit", PromotionApi::submit);
    }

    /** memberid, ftflag: WebInvitation with horo_promotion.web_sharing holding "<memeber_id>". */
    static Object webInvitation(Request q, BackendState s) {
        if (s.customer(q.param("memberid")) == null) {
            return Json.status(-4000, "Please log in");
        }
        return Json.ok().with("horo_promotion", Json.of("web_sharing", s.invitationTemplate));
    }

    /** memberid, promotioncode, devicetoken: PromotionAddResponse. */
    static Object submit(Request q, BackendState s) {
        Member m = s.customer(q.param("memberid"));
        String code = q.param("promotioncode", "").trim();
        if (m == null) {
            return Json.status(-4000, "Please log in");
        }
        Set<String> used = s.usedCodes.computeIfAbsent(m.id, k -> new HashSet<>());
        Integer gift = s.giftCodes.get(code.toUpperCase(Locale.ROOT));
        if (gift != null) {
            if (!used.add(code.toUpperCase(Locale.ROOT))) {
                return Json.status(-4002, "You have already used this code");
            }
            give(s, m.id, code.toUpperCase(Locale.ROOT), gift);
            return Json.status(0, "You received " + gift + " credits");
        }
        Member inviter = s.customer(code);
        if (inviter == null || !BackendState.MEMBER.equals(inviter.type)) {
            return Json.status(-4001, "This code is not valid");
        }
        if (inviter.id.equals(m.id)) {
            return Json.status(-4003, "You cannot use your own invitation");
        }
        if (!used.add(INVITED)) {
            return Json.status(-4002, "You have already used an invitation");
        }
        give(s, m.id, code, s.invitationCredit);
        give(s, inviter.id, "invite " + m.id, s.invitationCredit);
        return Json.status(0, "You and " + inviter.firstName + " received " + s.invitationCredit + " credits");
    }

    private static void give(BackendState s, String memberId, String code, int credit) {
        s.addCredit(memberId, credit);
        PromoCredit c = new PromoCredit();
        c.id = "PR" + s.nextNumber();
        c.memberId = memberId;
        c.code = code;
        c.credit = credit;
        c.at = System.currentTimeMillis();
        s.promoCredits.add(c);
    }
}
