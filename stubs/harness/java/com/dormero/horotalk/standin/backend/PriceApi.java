/*
 * Part of the stand-in for the app's backend servers: a fortune teller's rate (credits per
 * minute), which the price setting screen reads and changes (/fortune/pricesetting,
 * /fortune/setprice). The allowed rates are BackendState.rateMin to rateMax by rateStep.
 */
package com.dormero.horotalk.standin.backend;

import com.dormero.horotalk.standin.backend.BackendState.FortuneTeller;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public final class PriceApi {

    private PriceApi() {
    }

    public static void register(Router r) {
        r.register("/fortune/pricesetting", (q, s) -> price(s, s.fortune(q.param("fortuneid")), Json.ok()))
                .register("/fortune/setprice", PriceApi::setPrice);
    }

    /** fortuneid, rate: the new rate takes effect now if it is one of the allowed rates. */
    static Object setPrice(Request q, BackendState s) {
        FortuneTeller f = s.fortune(q.param("fortuneid"));
        int rate = q.intParam("rate", -1);
        if (f == null) {
            return price(s, null, null);
        }
        if (rate < s.rateMin || rate > s.rateMax || (rate - s.rateMin) % s.rateStep != 0) {
            return price(s, f, Json.status(-1004, "Rate not allowed"));
        }
        f.rate = rate;
        f.rateSince = System.currentTimeMillis();
        return price(s, f, Json.status(0, "Rate changed"));
    }

    /** PriceSetting: the current rate, when it took effect, and the allowed range (under "member_id"). */
    static Object price(BackendState s, FortuneTeller f, Json reply) {
        if (f == null) {
            return Json.status(-1001, "Fortune teller not found");
        }
        String since = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(f.rateSince));
        Json price = Json.of("fortune_min", s.rateMin, "fortune_max", s.rateMax, "fortune_step", s.rateStep,
                "fortune_rate", f.rate, "fortune_set_rate", f.rate, "update_set_rate", since);
        return reply.with("date_effective", since).with("member_id", List.of(price));
    }
}
