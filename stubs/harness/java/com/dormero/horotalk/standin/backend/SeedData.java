/*
 * Part of the stand-in for the app's backend servers: the starting data that BackendState.reset()
 * loads. Logins: customer "somchai" / "password" (300 credit), "malee" / "password" (25 credit:
 * the low-credit warning), "nid" / "password" (no credit); fortune tellers 2001 (online, bound to
 * device token "standin-device-2001"), 2002 (offline, login "ajarndam" / "password", no device
 * yet) and 2003 (offline). The guest is member id "-1" (no member record, no credit).
 */
package com.dormero.horotalk.standin.backend;

import com.dormero.horotalk.standin.backend.BackendState.DailyItem;
import com.dormero.horotalk.standin.backend.BackendState.FortuneTeller;
import com.dormero.horotalk.standin.backend.BackendState.Member;
import com.dormero.horotalk.standin.backend.BackendState.Product;
import com.dormero.horotalk.standin.backend.BackendState.Upload;
import com.dormero.horotalk.standin.backend.BackendState.WorkDay;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.imageio.ImageIO;

final class SeedData {

    static final String HOST = "http://service.example";

    private SeedData() {
    }

    static void load(BackendState s) {
        customer(s, "1001", "somchai", "Somchai", "Jaidee", 300, 0x4a90d9);
        customer(s, "1002", "malee", "Malee", "Rakdee", 25, 0xd94a8c);
        customer(s, "1003", "nid", "Nid", "Noi", 0, 0x8cd94a);

        FortuneTeller ploy = fortune(s, "2001", "morploy", "หมอพลอย", "ไพ่ยิปซี ความรัก การงาน",
                "ดูดวงด้วยไพ่ยิปซีมากว่า 10 ปี", 10, 0xe0a030);
        ploy.status = BackendState.ONLINE;
        ploy.deviceToken = "standin-device-2001";
        ploy.video = HOST + "/uploads/seed/fortune-2001.mp4";
        fortune(s, "2002", "ajarndam", "อาจารย์ดำ", "โหราศาสตร์ไทย ฤกษ์มงคล",
                "ผูกดวงตามวันเดือนปีเกิด", 20, 0x303030);
        fortune(s, "2003", "maejan", "แม่หมอจันทร์", "ลายมือ ตั้งชื่อมงคล",
                "อ่านลายมือและตั้งชื่อ", 15, 0x7050c0);
        for (FortuneTeller f : s.fortunes.values()) {
            f.sessionId = s.newSessionId(f);
            s.members.get(f.id).deviceToken = f.deviceToken;
        }

        product(s, "P050", "50 เครดิต", "คุยได้ 5 นาที", 50, 5, 49, "horotalk.credit.50");
        product(s, "P100", "100 เครดิต", "คุยได้ 10 นาที", 100, 10, 99, "horotalk.credit.100");
        product(s, "P300", "300 เครดิต", "คุยได้ 30 นาที คุ้มที่สุด", 300, 30, 279, "horotalk.credit.300");
        product(s, "PTEST", "Test", "Google Play test item (not listed by the app)", 10, 1, 1, "android.test.purchased");

        s.giftCodes.put("HORO50", 50);
        s.giftCodes.put("NEWYEAR100", 100);
        s.invitationCredit = 20;
        s.invitationTemplate = "horotalk://promotion/<memeber_id>";

        // Notification settings (NotifyConfig, /member/notifyconfig): on for every member at first.
        s.notifyItems.put("1", "แจ้งเตือนเมื่อหมอดูคนโปรดออนไลน์");
        s.notifyItems.put("2", "แจ้งเตือนโปรโมชั่น");
        s.notifyItems.put("3", "แจ้งเตือนดวงประจำวัน");
        s.rateMin = 5;
        s.rateMax = 50;
        s.rateStep = 5;

        // Daily horoscope content (HoroDailyList, served at /horo/daily for the news tab).
        daily(s, "ดวงประจำวัน", "วันนี้เหมาะกับการเริ่มต้นสิ่งใหม่", "img", null, 0x60a0e0);
        daily(s, "ดวงความรักสัปดาห์นี้", "คลิปดูดวงความรักทั้ง 12 ราศี", "vdo", HOST + "/uploads/seed/daily-2.mp4", 0xe06080);
        daily(s, "สีมงคลประจำวัน", "สีเขียวเสริมการเงิน สีแดงเสริมความรัก", "img", null, 0x60c060);

        // One earlier call of somchai with หมอพลอย (5 minutes), and his review of it.
        long earlier = new GregorianCalendar(2024, Calendar.JANUARY, 5, 19, 30, 0).getTimeInMillis();
        BackendState.CallRecord cdr = new BackendState.CallRecord();
        cdr.sessionId = "standin-session-2001-0";
        cdr.customerId = review(s, cdr.sessionId, "2001", "1001", 5, "แม่นมากครับ", earlier + 320_000).memberId;
        cdr.fortuneId = "2001";
        cdr.callType = "video";
        cdr.status = "complete";
        cdr.createdAt = earlier;
        cdr.startedAt = earlier + 20_000;
        cdr.endedAt = earlier + 320_000;
        cdr.minutes = 5;
        cdr.credit = 50;
        s.callRecords.add(cdr);
    }

    private static BackendState.Review review(BackendState s, String sessionId, String fortuneId, String memberId,
                                              int rating, String comment, long at) {
        BackendState.Review r = new BackendState.Review();
        r.sessionId = sessionId;
        r.fortuneId = fortuneId;
        r.memberId = memberId;
        r.rating = rating;
        r.comment = comment;
        r.at = at;
        s.reviews.add(r);
        return r;
    }

    private static Member customer(BackendState s, String id, String username, String first, String last,
                                   int credit, int colour) {
        Member m = new Member();
        m.id = id;
        m.username = username;
        m.password = "password";
        m.firstName = first;
        m.lastName = last;
        m.email = username + "@mail.example";
        m.phone = "08" + id + "0000";
        m.gender = "M";
        m.birthdate = "1990-01-01";
        m.credit = credit;
        m.image = picture(s, "member-" + id, colour);
        s.members.put(id, m);
        return m;
    }

    private static FortuneTeller fortune(BackendState s, String id, String username, String name, String topic,
                                         String detail, int rate, int colour) {
        Member m = customer(s, id, username, name, "", 0, colour);
        m.type = BackendState.FORTUNE;
        FortuneTeller f = new FortuneTeller();
        f.id = id;
        f.name = name;
        f.topic = topic;
        f.detail = detail;
        f.rate = rate;
        f.rateSince = new GregorianCalendar(2024, Calendar.JANUARY, 1).getTimeInMillis();
        f.thumbnail = m.image;
        f.video = "";
        for (String day : BackendState.DAYS) {
            boolean weekend = day.startsWith("S");
            f.schedule.put(day, new WorkDay(weekend ? "I" : "A", weekend ? "10|11" : "18|19|20"));
        }
        s.fortunes.put(id, f);
        return f;
    }

    private static void product(BackendState s, String id, String name, String description, int credit, int minute,
                                int price, String sku) {
        Product p = new Product();
        p.id = id;
        p.name = name;
        p.description = description;
        p.credit = credit;
        p.minute = minute;
        p.price = price;
        p.sku = sku;
        s.products.put(id, p);
    }

    private static void daily(BackendState s, String subject, String detail, String type, String file, int colour) {
        DailyItem item = new DailyItem();
        item.subject = subject;
        item.detail = detail;
        item.type = type;
        item.file = file;
        item.image = picture(s, "daily-" + (s.daily.size() + 1), colour);
        s.daily.add(item);
    }

    /** A plain square picture served at /uploads/seed/NAME.png; returns its address. */
    private static String picture(BackendState s, String name, int colour) {
        Upload upload = new Upload();
        upload.path = "/uploads/seed/" + name + ".png";
        upload.url = HOST + upload.path;
        upload.contentType = "image/png";
        upload.bytes = png(colour);
        s.uploads.put(upload.path, upload);
        return upload.url;
    }

    private static byte[] png(int colour) {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) {
                image.setRGB(x, y, x + y < 40 ? Color.WHITE.getRGB() : colour);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            return new byte[0];
        }
        return out.toByteArray();
    }
}
