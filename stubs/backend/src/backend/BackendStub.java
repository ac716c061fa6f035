// Stand-in for the app's backend, which can't be had here: an in-process HTTP server (JDK com.sun.net.httpserver) speaking the app's /api/mobile-anon/* and /api/mobile/* protocol.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import static backend.Data.obj;
import static backend.Data.put;

/**
 * A working replacement for the app's backend, state kept in memory per instance. Start with
 * {@link #start()}, point the client at {@link #url()}, {@link #stop()} when done. Catalogue data
 * (config, levels, categories, payout types, partner apps) comes from stubs/backend/data.json,
 * images and the video from stubs/backend/media/.
 */
public final class BackendStub {
    private final Data data;
    private final HttpServer server;
    private final ExecutorService pool;
    private final SecureRandom random = new SecureRandom();

    /** Device uuid to account; after a merge several uuids share one account. */
    private final Map<String, Account> byUuid = new LinkedHashMap<>();
    private final Map<String, Account.Device> devices = new LinkedHashMap<>();
    /** Bearer token to device uuid. */
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, String> resetPasswords = new HashMap<>();
    private final List<JSONObject> feedback = new ArrayList<>();
    private final List<Object> logs = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private int nextWalletId = 1;
    private int accountsCreated;
    private int uploadsCount;

    private BackendStub(Data data) throws IOException {
        this.data = data;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    /** Starts a fresh server on 127.0.0.1 and a free port, data from stubs/backend. */
    public static BackendStub start() {
        return start(null);
    }

    /** Same, with an explicit stub directory (the one holding data.json and media/). */
    public static BackendStub start(Path stubDir) {
        try {
            BackendStub s = new BackendStub(Data.load(stubDir));
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start backend stub", e);
        }
    }

    /** Base URL, e.g. "http://127.0.0.1:12345" (no trailing slash). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    // ================================================================== test access

    /** The password set by the last POST /api/mobile-anon/user/password-reset for this email, or null. */
    public synchronized String lastResetPassword(String email) {
        return email == null ? null : resetPasswords.get(email.trim().toLowerCase(Locale.ROOT));
    }

    /** Marks the email's account verified (no mail is sent). */
    public synchronized void verifyEmail(String email) {
        Account a = byEmail(email);
        if (a == null) throw new IllegalArgumentException("no account with email " + email);
        a.verified = true;
    }

    /** Feedback posted to /api/mobile/user/feedback: {uuid, name, email, message, created}. */
    public synchronized List<JSONObject> feedback() {
        return new ArrayList<>(feedback);
    }

    /** Every element of the JSON arrays posted to /api/mobile/log and /api/mobile-anon/log. */
    public synchronized List<Object> logs() {
        return new ArrayList<>(logs);
    }

    /** "METHOD /path" of every request received, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Creation uuid of the account holding this email, or null. */
    public synchronized String uuidForEmail(String email) {
        Account a = byEmail(email);
        return a == null ? null : a.uuid;
    }

    /** Books a "deposit-manual" wallet entry for the account of this uuid; returns the entry. */
    public synchronized JSONObject deposit(String uuid, int units, String comment) {
        Account a = byUuid.get(uuid);
        if (a == null) throw new IllegalArgumentException("unknown uuid " + uuid);
        return Data.copy(book(a, "deposit-manual", units, comment, null, null));
    }

    /** Books a "reward-usage-add" wallet entry (a surprise bonus) for the account of this uuid; returns the entry. */
    public synchronized JSONObject surprise(String uuid, int units) {
        Account a = byUuid.get(uuid);
        if (a == null) throw new IllegalArgumentException("unknown uuid " + uuid);
        return Data.copy(book(a, "reward-usage-add", units, null, null, null));
    }

    /**
     * Books a "reward-usage-other" wallet entry (coins for using a non-partner app, context.app_id)
     * for the account of this uuid, as the backend does for the "my apps" of a user whose cohort
     * has reward.usage.other.active; returns the entry.
     */
    public synchronized JSONObject rewardUsageOther(String uuid, String appId, int units) {
        Account a = byUuid.get(uuid);
        if (a == null) throw new IllegalArgumentException("unknown uuid " + uuid);
        return Data.copy(book(a, "reward-usage-other", units, null, "context", obj("app_id", appId)));
    }

    /**
     * Snapshot of the account a uuid belongs to (null if unknown): uuid, account_uuid, password,
     * register_type, email, verified, verification_mails, gender, day_of_birth, nickname, image,
     * affiliate_hash, affiliated_with, affiliate_channel, social {provider, token}, bank_account, gcmRegistrationId,
     * units, level, wallet [entries], installed {appId: installedAt}, status {appId: {level,
     * seconds}}, usage [posted usage rows], usage_history [last posted one-year history].
     */
    public synchronized JSONObject account(String uuid) {
        Account a = byUuid.get(uuid);
        if (a == null) return null;
        Account.Device d = devices.get(uuid);
        JSONObject status = new JSONObject();
        for (String app : a.seconds.keySet()) {
            put(status, app, obj("level", a.level.getOrDefault(app, 0), "seconds", a.seconds.get(app)));
        }
        JSONArray wallet = new JSONArray();
        for (JSONObject e : a.wallet) wallet.put(Data.copy(e));
        return obj("uuid", uuid, "account_uuid", a.uuid, "password", a.password, "register_type", a.registerType,
                "email", a.email, "verified", a.verified, "verification_mails", a.verificationMails,
                "gender", a.gender, "day_of_birth", a.dayOfBirth, "nickname", a.nickname, "image", a.image,
                "affiliate_hash", a.affiliateHash, "affiliated_with", a.affiliatedWith,
                "affiliate_channel", a.affiliateChannel,
                "social", a.socialProvider == null ? null : obj("provider", a.socialProvider, "token", a.socialToken),
                "bank_account", a.bankAccount, "gcmRegistrationId", d == null ? null : d.gcmRegistrationId,
                "units", a.units(), "level", a.userLevel(data.levels()), "wallet", wallet,
                "installed", new JSONObject(a.installed), "status", status,
                "usage", Data.copy(a.usage), "usage_history", Data.copy(a.usageHistory));
    }

    // ================================================================== dispatch

    private void handle(HttpExchange ex) throws IOException {
        Http r = null;
        try {
            r = new Http(ex);
            synchronized (this) {
                requests.add(r.method + " " + r.path);
                route(r);
            }
        } catch (Http.Fail f) {
            JSONObject body = obj("code", f.code);
            if (r != null && r.path.startsWith("/api/mobile-anon/log")) put(body, "error", obj("code", f.code));
            if (r != null) r.json(f.status, body);
        } catch (RuntimeException | IOException e) {
            if (r != null) {
                try {
                    r.json(500, obj("code", 500, "message", String.valueOf(e)));
                } catch (IOException | RuntimeException ignored) {
                    // headers already sent
                }
            }
        } finally {
            ex.close();
        }
    }

    private void route(Http r) throws IOException {
        String p = r.path.length() > 1 && r.path.endsWith("/") ? r.path.substring(0, r.path.length() - 1) : r.path;
        String m = r.method;
        if (p.startsWith("/api/mobile-anon/")) {
            String rest = p.substring("/api/mobile-anon/".length());
            if (!m.equals("POST")) throw new Http.Fail(405, 405);
            switch (rest) {
                case "user/create": create(r); return;
                case "auth/device": authDevice(r); return;
                case "auth/facebook": authSocial(r, "facebook"); return;
                case "auth/google": authSocial(r, "google"); return;
                case "user/password-reset": passwordReset(r); return;
                case "log": log(r); return;
                default: throw new Http.Fail(404, 404);
            }
        }
        if (p.startsWith("/track/") && m.equals("GET")) {
            // a tracker counts the click; an install tracker then sends the user on to the game's store page
            JSONArray all = data.apps();
            for (int i = 0; i < all.length(); i++) {
                if (p.equals(all.optJSONObject(i).optString("tracker_install_link"))) {
                    r.redirect("https://play.google.com/store/apps/details?id=" + all.optJSONObject(i).optString("app_id"));
                    return;
                }
            }
            r.json(200, new JSONObject());
            return;
        }
        if (!p.startsWith("/api/mobile/")) throw new Http.Fail(404, 404);
        String rest = p.substring("/api/mobile/".length());

        // every /api/mobile/* call needs a valid bearer token (media also takes ?bearer=)
        String auth = r.header("Authorization");
        String token = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null;
        if ((token == null || !tokens.containsKey(token)) && rest.startsWith("media/")) token = r.query.get("bearer");
        String uuid = token == null ? null : tokens.get(token);
        Account a = uuid == null ? null : byUuid.get(uuid);
        if (a == null) throw new Http.Fail(401, 401);

        String key = m + " " + rest;
        switch (key) {
            case "GET user": r.json(200, userJson(a)); return;
            case "POST user": updateUser(r, a); return;
            case "POST user/password": changePassword(r, a); return;
            case "POST user/device/gcm": gcm(r, uuid); return;
            case "POST user/bankaccount": bankAccount(r, a); return;
            case "POST user/feedback": feedback(r, uuid); return;
            case "POST user/register/email": registerEmail(r, uuid, a); return;
            case "POST user/register/facebook": registerSocial(r, uuid, a, "facebook"); return;
            case "POST user/register/google": registerSocial(r, uuid, a, "google"); return;
            case "GET user/wallet": wallet(r, a); return;
            case "POST user/app": installedApps(r, a); return;
            case "POST user/app/usage": usage(r, a); return;
            case "POST user/app/usage-history-one-year-cum": usageHistory(r, a); return;
            case "POST log": log(r); return;
            case "GET config": r.json(200, data.config()); return;
            case "GET config/user-level": r.json(200, data.levels()); return;
            case "GET partner/apps": partnerApps(r, a); return;
            case "GET partner/app-categories": r.json(200, data.categories()); return;
            case "GET payout/types": r.json(200, data.payout()); return;
            default:
                break;
        }
        if (m.equals("GET") && rest.startsWith("partner/apps/category/")) {
            int cat = intOr(rest.substring("partner/apps/category/".length()), -1, 300);
            JSONArray apps = new JSONArray();
            JSONArray all = data.apps();
            for (int i = 0; i < all.length(); i++) {
                JSONObject app = all.optJSONObject(i);
                if (app.optInt("categoryId", -1) == cat) apps.put(decorate(app, a));
            }
            r.json(200, obj("version", versionFor(a), "max_available", apps.length(), "apps", apps));
        } else if (m.equals("GET") && rest.startsWith("partner/apps/")) {
            JSONObject app = data.app(rest.substring("partner/apps/".length()));
            if (app == null) throw new Http.Fail(404, 301);
            r.json(200, decorate(app, a));
        } else if (m.equals("POST") && rest.startsWith("payout/request/")) {
            payoutRequest(r, a, rest.substring("payout/request/".length()));
        } else if (m.equals("GET") && rest.startsWith("media/image/")) {
            String name = rest.substring("media/image/".length());
            byte[] b = uploads.containsKey(name) ? uploads.get(name) : data.media(name);
            if (b == null) throw new Http.Fail(404, 404);
            r.file(b, name, true);
        } else if (m.equals("GET") && rest.startsWith("media/video/")) {
            String name = rest.substring("media/video/".length());
            byte[] b = data.media(name);
            if (b == null) throw new Http.Fail(404, 404);
            r.file(b, name, true);
        } else {
            throw new Http.Fail(404, 404);
        }
    }

    // ================================================================== accounts

    private void create(Http r) throws IOException {
        Object parsed = r.json();
        if (!(parsed instanceof JSONObject)) throw new Http.Fail(400, 100);
        JSONObject body = (JSONObject) parsed;
        JSONObject user = body.optJSONObject("user");
        JSONObject device = user == null ? null : user.optJSONObject("device");
        String password = device == null ? "" : device.optString("password", "");
        if (password.isEmpty()) throw new Http.Fail(400, 100);
        String androidId = device.optString("androidId", "");
        String deviceId = device.optString("deviceId", "");

        // this hardware already belongs to a registered account: the client has to log in
        Account.Device match = null;
        for (Account.Device d : devices.values()) {
            Account owner = byUuid.get(d.uuid);
            if (owner != null && owner.registered() && d.sameHardware(androidId, deviceId)) match = d;
        }
        if (match != null) {
            Account owner = byUuid.get(match.uuid);
            r.json(400, obj("code", 201, "details",
                    obj("type", owner.registerType, "uuid", match.uuid, "email_hash", owner.emailHash())));
            return;
        }

        String uuid = UUID.randomUUID().toString();
        Account a = new Account(uuid, password);
        a.nickname = "Gamer" + (1000 + ++accountsCreated);
        a.affiliateHash = hex(4);
        a.affiliatedWith = user.optString("affiliatedWith", null);
        a.affiliateChannel = user.optString("affiliateChannel", null);
        // every account's picture has its own file name, starting as a copy of the default avatar
        a.image = "avatar_" + uuid.substring(0, 8) + ".png";
        uploads.put(a.image, data.media(data.root.optString("default_avatar", "avatar_default.png")));
        byUuid.put(uuid, a);
        devices.put(uuid, new Account.Device(uuid, device));

        int signup = data.rewardUnits("signup_reward");
        if (signup != 0) book(a, "reward-create", signup, data.rewardComment("signup_reward"), null, null);

        Account referrer = a.affiliatedWith == null ? null : byAffiliateHash(a.affiliatedWith);
        int affiliateUnits = data.rewardUnits("affiliate_reward");
        if (referrer != null && referrer != a && affiliateUnits != 0
                && Boolean.parseBoolean(data.configValue("reward.affiliate.active", "false"))) {
            book(referrer, "affiliate", affiliateUnits, null, "affiliateUserEntity",
                    obj("uuid", uuid, "nickname", a.nickname, "level", a.userLevel(data.levels()),
                            "affiliateUserImageEntity", obj("filename", a.image)));
        }
        r.json(200, obj("device", obj("uuid", uuid), "register_type", "unbound"));
    }

    private void authDevice(Http r) throws IOException {
        String uuid = r.param("uuid");
        String password = r.param("password");
        Account a = uuid == null ? null : byUuid.get(uuid);
        if (a == null || password == null || !password.equals(a.password)) throw new Http.Fail(401, 401);
        Account.Device d = devices.get(uuid);
        if (d == null) {
            devices.put(uuid, new Account.Device(uuid, new JSONObject(r.form())));
        } else if (r.param("gcmRegistrationId") != null) {
            d.gcmRegistrationId = r.param("gcmRegistrationId");
        }
        String token = hex(16);
        tokens.put(token, uuid);
        r.json(200, obj("token", token));
    }

    private void authSocial(Http r, String provider) throws IOException {
        Account a = bySocial(provider, r.param("token"));
        if (a == null) throw new Http.Fail(401, 401);
        String uuid = r.param("uuid");
        if (uuid != null && !uuid.isEmpty()) byUuid.put(uuid, a);
        r.json(200, obj("password", a.password));
    }

    private void passwordReset(Http r) throws IOException {
        String email = r.param("email");
        Account a = byEmail(email);
        if (a == null) throw new Http.Fail(400, 205);
        a.password = hex(6);
        resetPasswords.put(email.trim().toLowerCase(Locale.ROOT), a.password);
        r.json(200, new JSONObject());
    }

    private void registerEmail(Http r, String uuid, Account a) throws IOException {
        String email = trim(r.param("email"));
        String password = r.param("password");
        String gender = r.param("gender");
        String day = r.param("dayOfBirth");
        if (email == null || !email.contains("@") || password == null || password.isEmpty()) throw new Http.Fail(400, 100);
        checkProfile(null, gender, day);
        Account owner = byEmail(email);
        if (owner != null && owner != a) {
            if (!password.equals(owner.password)) throw new Http.Fail(400, 203);
            byUuid.put(uuid, owner); // this device becomes that account
            r.json(200, new JSONObject());
            return;
        }
        if (a.email == null || !a.email.equalsIgnoreCase(email)) a.verified = false;
        a.email = email;
        a.password = password;
        a.registerType = "email";
        if (gender != null) a.gender = gender;
        if (day != null) a.dayOfBirth = day;
        if (!a.verified) a.verificationMails++;
        r.json(200, new JSONObject());
    }

    private void registerSocial(Http r, String uuid, Account a, String provider) throws IOException {
        String token = trim(r.param("token"));
        if (token == null || token.isEmpty()) throw new Http.Fail(400, 100);
        Account owner = bySocial(provider, token);
        if (owner != null && owner != a) {
            byUuid.put(uuid, owner);
            r.json(200, obj("password", owner.password));
            return;
        }
        a.socialProvider = provider;
        a.socialToken = token;
        a.registerType = provider;
        r.json(200, obj("password", a.password));
    }

    private void changePassword(Http r, Account a) throws IOException {
        String oldPw = r.param("passwordOld");
        String newPw = r.param("passwordNew");
        if (oldPw == null || !oldPw.equals(a.password)) throw new Http.Fail(400, 204);
        if (newPw == null || newPw.isEmpty()) throw new Http.Fail(400, 100);
        a.password = newPw;
        r.json(200, new JSONObject());
    }

    private JSONObject userJson(Account a) {
        return obj("verified", a.verified, "gender", a.gender, "day_of_birth", a.dayOfBirth, "email", a.email,
                "register_type", a.registerType, "affiliate_hash", a.affiliateHash,
                "level", a.userLevel(data.levels()), "units", a.units(), "nickname", a.nickname, "image", a.image);
    }

    private void updateUser(Http r, Account a) throws IOException {
        String nickname = r.param("nickname");
        String gender = r.param("gender");
        String day = r.param("dayOfBirth");
        checkProfile(nickname, gender, day);
        Http.Part image = r.isMultipart() ? r.parts().get("image") : null;
        if (image != null && image.fileName == null) throw new Http.Fail(400, 100);
        if (image != null && image.data.length == 0) throw new Http.Fail(400, 100);
        if (nickname != null) a.nickname = nickname.trim();
        if (gender != null) a.gender = gender;
        if (day != null) a.dayOfBirth = day;
        if (image != null) {
            byte[] b = image.data;
            String ext = b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' ? ".png"
                    : b.length > 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8 ? ".jpg" : ".img";
            String name = "profile_" + a.uuid.substring(0, 8) + "_" + (++uploadsCount) + ext;
            uploads.put(name, b);
            a.image = name;
        }
        r.json(200, new JSONObject());
    }

    private static void checkProfile(String nickname, String gender, String day) {
        if (nickname != null && nickname.trim().isEmpty()) throw new Http.Fail(400, 100);
        if (gender != null && !gender.equals("male") && !gender.equals("female")) throw new Http.Fail(400, 100);
        if (day != null && !Http.isDay(day)) throw new Http.Fail(400, 100);
    }

    private void gcm(Http r, String uuid) throws IOException {
        String id = r.param("gcmRegistrationId");
        if (id == null || id.isEmpty()) throw new Http.Fail(400, 100);
        Account.Device d = devices.get(uuid);
        if (d == null) {
            d = new Account.Device(uuid, new JSONObject());
            devices.put(uuid, d);
        }
        d.gcmRegistrationId = id;
        r.json(200, new JSONObject());
    }

    private void bankAccount(Http r, Account a) throws IOException {
        a.bankAccount = obj("accountNumber", r.param("accountNumber"), "bankCode", r.param("bankCode"), "owner", r.param("owner"));
        r.json(200, new JSONObject());
    }

    private void feedback(Http r, String uuid) throws IOException {
        String message = r.param("message");
        if (message == null || message.trim().isEmpty()) throw new Http.Fail(400, 100);
        feedback.add(obj("uuid", uuid, "name", r.param("name"), "email", r.param("email"), "message", message,
                "created", Http.date(new Date())));
        r.json(200, new JSONObject());
    }

    private void log(Http r) throws IOException {
        JSONArray entries = r.jsonArray();
        for (int i = 0; i < entries.length(); i++) logs.add(entries.opt(i));
        r.json(200, new JSONObject());
    }

    // ================================================================== wallet, payout

    private void wallet(Http r, Account a) throws IOException {
        int fromId = intOr(r.query.get("fromId"), 0, 100);
        JSONArray out = new JSONArray();
        for (JSONObject e : a.wallet) {
            if (e.optInt("id") > fromId) out.put(Data.copy(e));
        }
        r.json(200, obj("entries", out));
    }

    private void payoutRequest(Http r, Account a, String typeIdText) throws IOException {
        JSONObject type = data.payoutType(intOr(typeIdText, -1, 401));
        if (type == null) throw new Http.Fail(400, 401);
        String optionText = r.param("option");
        if (optionText == null || optionText.isEmpty()) throw new Http.Fail(400, 402);
        JSONObject option = data.payoutOption(intOr(optionText, -1, 404));
        if (option == null || option.optInt("type_id") != type.optInt("id")) throw new Http.Fail(400, 404);
        String email = trim(r.param("email"));
        boolean paypal = "paypal".equals(type.optString("mode"));
        if (paypal && (email == null || !email.contains("@"))) throw new Http.Fail(400, 100);
        int units = option.optInt("units");
        if (a.units() < units) throw new Http.Fail(400, 400);
        book(a, "payout", -units, null, "payout", obj(
                "type", obj("id", type.optInt("id"), "name", type.optString("name")),
                "option", obj("id", option.optInt("id"), "name", option.optString("name"), "units", units,
                        "value", option.optDouble("value", 0)),
                "status", "pending",
                "email", paypal ? email : null));
        r.json(200, new JSONObject());
    }

    /** Appends a wallet entry {id, created, units, type, comment?, extraKey?: extra}. */
    private JSONObject book(Account a, String type, int units, String comment, String extraKey, JSONObject extra) {
        JSONObject e = obj("id", nextWalletId++, "created", Http.date(new Date()), "units", units, "type", type,
                "comment", comment);
        if (extraKey != null) put(e, extraKey, extra);
        a.wallet.add(e);
        return e;
    }

    // ================================================================== partner apps, usage

    private String versionFor(Account a) {
        return a.appsRevision == 0 ? data.version : data.version + "+" + a.appsRevision;
    }

    private void partnerApps(Http r, Account a) throws IOException {
        String current = versionFor(a);
        if (current.equals(r.header("MC-PA-Version"))) {
            r.noContent();
            return;
        }
        JSONArray all = data.apps();
        JSONArray apps = new JSONArray();
        for (int i = 0; i < all.length(); i++) apps.put(decorate(all.optJSONObject(i), a));
        r.json(200, obj("version", current, "max_available", apps.length(), "apps", apps));
    }

    private JSONObject decorate(JSONObject app, Account a) {
        String id = app.optString("app_id");
        // the tracking links of data.json are paths on this server
        for (String link : new String[]{"adjust_link", "tracker_install_link"}) {
            if (app.optString(link).startsWith("/")) put(app, link, url() + app.optString(link));
        }
        // installed through the app: first installed once the account existed
        Date installed = Http.parseDate(a.installed.get(id));
        put(app, "installed_at", installed != null && !installed.before(a.created) ? a.installed.get(id) : "");
        // status as the app reads it: the level being played (the first of usageBookingData whose
        // seconds are not reached, the last once all are) and the seconds played in that level
        int played = a.seconds.getOrDefault(id, 0);
        int level = 0, inLevel = 0, previous = 0;
        JSONArray rows = app.optJSONArray("usageBookingData");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            int until = rows.optJSONObject(i).optInt("seconds");
            level = rows.optJSONObject(i).optInt("level");
            inLevel = Math.min(played, until) - previous;
            if (played < until) break;
            previous = until;
        }
        put(app, "status", obj("level", level, "seconds", inLevel));
        return app;
    }

    private void installedApps(Http r, Account a) throws IOException {
        JSONArray list = r.jsonArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o == null || o.optString("appId", "").isEmpty()) throw new Http.Fail(400, 100);
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            String id = o.optString("appId");
            String at = o.optString("installedAt", "");
            if (at.isEmpty()) at = a.installed.getOrDefault(id, Http.date(new Date()));
            if (!at.equals(a.installed.put(id, at)) && data.app(id) != null) a.appsRevision++;
        }
        r.json(200, new JSONObject());
    }

    private void usageHistory(Http r, Account a) throws IOException {
        JSONArray list = r.jsonArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o == null || o.optString("appId", "").isEmpty() || o.optLong("seconds", -1) < 0) throw new Http.Fail(400, 100);
        }
        a.usageHistory = list;
        r.json(200, new JSONObject());
    }

    private void usage(Http r, Account a) throws IOException {
        JSONArray list = r.jsonArray();
        long[] secs = new long[list.length()];
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            Date start = o == null ? null : Http.parseDate(o.optString("start", null));
            Date stop = o == null ? null : Http.parseDate(o.optString("stop", null));
            if (start == null || stop == null || o.optString("appId", "").isEmpty()) throw new Http.Fail(400, 100);
            // a session is reported again as it goes on: only the seconds not counted yet count
            long total = Math.max(0, (stop.getTime() - start.getTime()) / 1000);
            Long counted = a.sessions.put(o.optString("appId") + "@" + start.getTime(), total);
            secs[i] = Math.max(0, total - (counted == null ? 0 : counted));
            if (counted != null && counted > total) a.sessions.put(o.optString("appId") + "@" + start.getTime(), counted);
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            a.usage.put(o);
            String id = o.optString("appId");
            JSONObject app = data.app(id);
            if (app == null || secs[i] == 0) continue; // non-partner apps are only stored
            int cum = (int) Math.min(Integer.MAX_VALUE, a.seconds.getOrDefault(id, 0) + secs[i]);
            a.seconds.put(id, cum);
            a.appsRevision++;
            JSONArray rows = app.optJSONArray("usageBookingData");
            TreeSet<Integer> done = a.booked.computeIfAbsent(id, k -> new TreeSet<>());
            // book every row reached and not yet booked, lowest threshold first
            List<Integer> order = new ArrayList<>();
            for (int k = 0; rows != null && k < rows.length(); k++) order.add(k);
            order.sort((x, y) -> Integer.compare(rows.optJSONObject(x).optInt("seconds"), rows.optJSONObject(y).optInt("seconds")));
            for (int k : order) {
                JSONObject row = rows.optJSONObject(k);
                if (row.optInt("seconds") <= cum && done.add(k)) {
                    int lvl = row.optInt("level");
                    book(a, "usage-booking", row.optInt("units"), null, "context", obj("level", lvl, "app_id", id));
                    a.level.put(id, Math.max(lvl, a.level.getOrDefault(id, 0)));
                }
            }
        }
        r.json(200, new JSONObject());
    }

    // ================================================================== lookups, helpers

    private Set<Account> accounts() {
        return new LinkedHashSet<>(byUuid.values());
    }

    private Account byEmail(String email) {
        if (email == null) return null;
        for (Account a : accounts()) {
            if (a.email != null && a.email.equalsIgnoreCase(email.trim())) return a;
        }
        return null;
    }

    private Account bySocial(String provider, String token) {
        if (token == null || token.isEmpty()) return null;
        for (Account a : accounts()) {
            if (provider.equals(a.socialProvider) && token.equals(a.socialToken)) return a;
        }
        return null;
    }

    private Account byAffiliateHash(String hash) {
        for (Account a : accounts()) {
            if (hash.equals(a.affiliateHash)) return a;
        }
        return null;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }

    private static int intOr(String s, int def, int failCode) {
        if (s == null || s.isEmpty()) return def;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new Http.Fail(400, failCode);
        }
    }
}
