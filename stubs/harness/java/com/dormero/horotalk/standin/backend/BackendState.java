/*
 * Part of the stand-in for the app's backend servers: everything the servers keep, one object per
 * class loader (BackendState.get()), reset to the starting data (SeedData) by reset(). Handlers
 * run one at a time holding this object's lock; a test that reads or changes the state directly
 * while the app talks to the server should hold it too (synchronized (BackendState.get()) {...}).
 *
 * Credit: a customer's credit is in credits (1 credit ~ 1 baht, a package adds its "credit"); a
 * fortune teller's rate is credits per minute. Minutes shown to the app are credit / rate, and
 * for member/detail's "balance" and purchase replies credit / STANDARD_RATE.
 */
package com.dormero.horotalk.standin.backend;

import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BackendState {

    public static final String GUEST_ID = "-1";
    public static final String MEMBER = "MEMBER";
    public static final String FORTUNE = "FORTUNE";
    /** Fortune teller status as the app reads it: "a" online, "b" busy in a call, "i" offline. */
    public static final String ONLINE = "a";
    public static final String BUSY = "b";
    public static final String OFFLINE = "i";
    /** Credits a package minute is worth (products: credit = minute * 10). */
    public static final int STANDARD_RATE = 10;
    /** OpenTok values the replies carry; the OpenTok stand-in matches sessions by id only. */
    public static final String OPENTOK_API_KEY = "46000000";
    public static final String[] DAYS = {"MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN"};

    public static final class Member {
        public String id, username, password, firstName, lastName, type = MEMBER, status = "A";
        public String email, phone, gender, birthdate, image, facebookId, deviceToken;
        public int credit;
    }

    public static final class WorkDay {
        public String status;
        public String hours;

        public WorkDay(String status, String hours) {
            this.status = status;
            this.hours = hours;
        }
    }

    /** A fortune teller; also a Member of type FORTUNE with the same id (its login). */
    public static final class FortuneTeller {
        public String id, name, topic, detail, thumbnail, video, status = OFFLINE, deviceToken, sessionId;
        public int rate;
        /** When the current rate took effect (a rate set from the app takes effect at once). */
        public long rateSince;
        public final Map<String, WorkDay> schedule = new LinkedHashMap<>();
    }

    /** Call session states, as session_status: pending, ringing, accepted, rejected, connected, ended. */
    public static final String PENDING = "p", RINGING = "w", ACCEPTED = "a", REJECTED = "r", CONNECTED = "c",
            ENDED = "e";

    public static final class CallSession {
        public String id, fortuneId, customerId, callType, state = PENDING;
        public int rate;
        public long createdAt, acceptedAt, connectedAt, endedAt;
        public int customerInterims, fortuneInterims, minutesCharged, creditCharged;
        /** Set once the call is over (also when rejected, whose state stays "r"). */
        public boolean over;
        public String endReason, endText, fortuneNote;
    }

    /** A call record, written once when a call is over. */
    public static final class CallRecord {
        public String sessionId, customerId, fortuneId, callType, status;
        public long createdAt, startedAt, endedAt;
        public int minutes, credit;
    }

    public static final class Review {
        public String sessionId, fortuneId, memberId, comment;
        public int rating;
        public long at;
    }

    public static final class Product {
        public String id, name, description, sku;
        public int credit, minute, price;
    }

    public static final class Invoice {
        public String id, customerId, productId, sku, status = "PENDING", transactionId, transactionDate, reason;
        public boolean anonymous;
        public long createdAt;
    }

    /** Credit given by a promotion code, listed with the payments as type "promo". */
    public static final class PromoCredit {
        public String id, memberId, code;
        public int credit;
        public long at;
    }

    public static final class Upload {
        public String path, url, contentType;
        public byte[] bytes;
    }

    /** One item of the daily horoscope content (HoroDailyList). */
    public static final class DailyItem {
        public String subject, detail, image, file, status = "A", type;
    }

    /** A suggestion sent from the settings menu, with the member id it came with. */
    public static final class Suggestion {
        public String memberId, text;
        public long at;
    }

    public static final class Recruit {
        public String id, firstName, lastName, phone, email, birthdate, gender, skill, deviceToken;
        public final List<String> photos = new ArrayList<>();
    }

    private static final BackendState INSTANCE = new BackendState();

    public final Map<String, Member> members = new LinkedHashMap<>();
    public final Map<String, FortuneTeller> fortunes = new LinkedHashMap<>();
    public final Map<String, CallSession> sessions = new LinkedHashMap<>();
    public final List<CallRecord> callRecords = new ArrayList<>();
    public final List<Review> reviews = new ArrayList<>();
    public final Map<String, Set<String>> favourites = new HashMap<>();
    public final Map<String, Product> products = new LinkedHashMap<>();
    public final Map<String, Invoice> invoices = new LinkedHashMap<>();
    /** Credit bought without a login, by the app's anonymous id. */
    public final Map<String, Integer> anonymousCredit = new HashMap<>();
    /** Gift code -> credit it gives; each member may use a code once. */
    public final Map<String, Integer> giftCodes = new LinkedHashMap<>();
    public final Map<String, Set<String>> usedCodes = new HashMap<>();
    public final List<PromoCredit> promoCredits = new ArrayList<>();
    public final Map<String, Upload> uploads = new LinkedHashMap<>();
    public final List<Recruit> recruits = new ArrayList<>();
    public final List<DailyItem> daily = new ArrayList<>();
    public final List<Suggestion> suggestions = new ArrayList<>();
    /** The last requests answered, oldest first (at most 500). */
    public final List<Request> requests = new ArrayList<>();
    /** The web invitation; the app puts the member id where "<memeber_id>" stands. */
    public String invitationTemplate;
    /** Credit a member gets for an invitation code (another member's id); the inviter gets it too. */
    public int invitationCredit;
    /** The rates (credits per minute) a fortune teller may choose: rateMin to rateMax by rateStep. */
    public int rateMin, rateMax, rateStep;
    /** Notification items every member has (id -> text, in order); each is on ("Y") until the member turns it off. */
    public final Map<String, String> notifyItems = new LinkedHashMap<>();
    /** Member id -> notification item id -> "Y" or "N", as the member set it. */
    public final Map<String, Map<String, String>> notifySettings = new HashMap<>();
    private final Map<String, List<Map<String, String>>> pushes = new LinkedHashMap<>();
    private int sequence;

    private BackendState() {
        reset();
    }

    public static BackendState get() {
        return INSTANCE;
    }

    /** Back to the starting data. */
    public synchronized void reset() {
        for (Map<?, ?> map : List.of(members, fortunes, sessions, favourites, products, invoices, anonymousCredit,
                giftCodes, usedCodes, uploads, pushes)) {
            map.clear();
        }
        for (List<?> list : List.of(callRecords, reviews, promoCredits, recruits, daily, requests)) {
            list.clear();
        }
        suggestions.clear();
        notifyItems.clear();
        notifySettings.clear();
        sequence = 0;
        SeedData.load(this);
    }

    // ---- pushes (GCM): kept per device token until the device harness takes them

    public synchronized void push(String token, Map<String, String> data) {
        if (token != null && !token.isEmpty()) {
            pushes.computeIfAbsent(token, k -> new ArrayList<>()).add(new LinkedHashMap<>(data));
        }
    }

    /** The pushes waiting for this token, as the data Bundles GCM would hand over (not taken). */
    public synchronized List<Bundle> pushesFor(String token) {
        List<Bundle> bundles = new ArrayList<>();
        for (Map<String, String> data : pushes.getOrDefault(token, List.of())) {
            Bundle bundle = new Bundle();
            data.forEach(bundle::putString);
            bundles.add(bundle);
        }
        return bundles;
    }

    /** The pushes waiting for this token, removed from the queue. */
    public synchronized List<Bundle> takePushes(String token) {
        List<Bundle> bundles = pushesFor(token);
        pushes.remove(token);
        return bundles;
    }

    /** The raw push data waiting for this token (not taken). */
    public synchronized List<Map<String, String>> pushDataFor(String token) {
        return new ArrayList<>(pushes.getOrDefault(token, List.of()));
    }

    // ---- lookups and shared rules

    public Member member(String id) {
        return id == null ? null : members.get(id);
    }

    /** A logged-in member (not the guest). */
    public Member customer(String id) {
        return GUEST_ID.equals(id) ? null : member(id);
    }

    public FortuneTeller fortune(String id) {
        return id == null ? null : fortunes.get(id);
    }

    public FortuneTeller fortuneBySession(String sessionId) {
        for (FortuneTeller f : fortunes.values()) {
            if (sessionId != null && sessionId.equals(f.sessionId)) {
                return f;
            }
        }
        return null;
    }

    public int credit(String customerId) {
        Member m = customer(customerId);
        return m != null ? m.credit : anonymousCredit.getOrDefault(customerId, 0);
    }

    public void addCredit(String customerId, int amount) {
        Member m = customer(customerId);
        if (m != null) {
            m.credit += amount;
        } else if (customerId != null && !GUEST_ID.equals(customerId)) {
            anonymousCredit.merge(customerId, amount, Integer::sum);
        }
    }

    public String displayName(String memberId) {
        FortuneTeller f = fortune(memberId);
        if (f != null) {
            return f.name;
        }
        Member m = member(memberId);
        return m == null ? "" : m.firstName;
    }

    public int nextNumber() {
        return ++sequence;
    }

    /** A new OpenTok session id for a fortune teller's next call. */
    public String newSessionId(FortuneTeller f) {
        return "standin-session-" + f.id + "-" + nextNumber();
    }

    public static String opentokToken(String sessionId, String role, String memberId) {
        // Unlike a token from the OpenTok server SDK, which is signed with the project's secret,
        // this is plain unsigned text; only the "T1==" prefix is kept.
        return "T1==standin-" + role + "-" + memberId + "-" + sessionId;
    }

    public void log(Request request) {
        requests.add(request);
        if (requests.size() > 500) {
            requests.remove(0);
        }
    }

    public Set<String> favouritesOf(String memberId) {
        return favourites.computeIfAbsent(memberId, k -> new LinkedHashSet<>());
    }

    /** Keeps an upload's bytes; returns the address it is served back from. */
    public Upload store(String folder, Request.UploadedFile file) {
        Upload upload = new Upload();
        String name = file.filename == null ? "file" : file.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        upload.path = "/uploads/" + folder + "/" + nextNumber() + "-" + name;
        upload.url = "http://service.example" + upload.path;
        upload.contentType = file.contentType;
        upload.bytes = file.bytes;
        uploads.put(upload.path, upload);
        return upload;
    }

    /** Date and time as the app parses them: yyyyMMddHHmmss. */
    public static String stamp(long millis) {
        return millis <= 0 ? null : new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(millis));
    }
}
