// Stand-in for the app's backend, which can't be had here: one user account's in-memory state (credentials, profile, wallet, app usage).
package backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** An account; several device uuids may point to it. Guarded by the BackendStub's lock. */
final class Account {
    /** The uuid the account was created with. */
    final String uuid;
    /** When the account was created, to the second as the app's dates carry it. */
    final Date created = new Date(System.currentTimeMillis() / 1000 * 1000);
    String password;
    String registerType = "unbound";
    String email;
    boolean verified;
    int verificationMails;
    String gender;
    String dayOfBirth;
    String nickname;
    String image;
    String affiliateHash;
    String affiliatedWith;
    String affiliateChannel;
    /** "facebook" or "google" token bound to the account. */
    String socialProvider;
    String socialToken;
    JSONObject bankAccount;
    final List<JSONObject> wallet = new ArrayList<>();
    /** appId to installedAt as reported through POST /api/mobile/user/app. */
    final Map<String, String> installed = new LinkedHashMap<>();
    /** Partner appId to cumulative seconds / reached level / levels already booked. */
    final Map<String, Integer> seconds = new HashMap<>();
    final Map<String, Integer> level = new HashMap<>();
    final Map<String, TreeSet<Integer>> booked = new HashMap<>();
    final JSONArray usage = new JSONArray();
    /** "appId@start" of each reported session to the seconds already counted for it. */
    final Map<String, Long> sessions = new HashMap<>();
    JSONArray usageHistory = new JSONArray();
    /** Bumped whenever installed_at or status of a partner app changes for this account. */
    int appsRevision;

    Account(String uuid, String password) {
        this.uuid = uuid;
        this.password = password;
    }

    boolean registered() {
        return !"unbound".equals(registerType);
    }

    /** Current coin total: sum of all wallet entries (payouts are negative). */
    int units() {
        int sum = 0;
        for (JSONObject e : wallet) sum += e.optInt("units", 0);
        return sum;
    }

    /** All units ever earned: sum of the positive entries. */
    int earned() {
        int sum = 0;
        for (JSONObject e : wallet) sum += Math.max(0, e.optInt("units", 0));
        return sum;
    }

    /** Highest level whose units_threshold is reached by the earned units (0 if none). */
    int userLevel(JSONArray levels) {
        int best = 0;
        int bestThreshold = Integer.MIN_VALUE;
        int earned = earned();
        for (int i = 0; i < levels.length(); i++) {
            JSONObject l = levels.optJSONObject(i);
            if (l == null) continue;
            int t = l.optInt("units_threshold", Integer.MAX_VALUE);
            if (t <= earned && (t > bestThreshold || (t == bestThreshold && l.optInt("level") > best))) {
                best = l.optInt("level");
                bestThreshold = t;
            }
        }
        return best;
    }

    String emailHash() {
        return email == null ? null : sha1(email);
    }

    static String sha1(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Device record of one uuid (the data sent with user/create, auth/device and device/gcm). */
    static final class Device {
        final String uuid;
        final String androidId;
        final String deviceId;
        JSONObject info;
        String gcmRegistrationId;

        Device(String uuid, JSONObject info) {
            this.uuid = uuid;
            this.info = info;
            this.androidId = info.optString("androidId", "");
            this.deviceId = info.optString("deviceId", "");
            this.gcmRegistrationId = info.optString("gcmRegistrationId", null);
        }

        boolean sameHardware(String otherAndroidId, String otherDeviceId) {
            return (!androidId.isEmpty() && androidId.equals(otherAndroidId))
                    || (!deviceId.isEmpty() && deviceId.equals(otherDeviceId));
        }
    }
}
