// Stand-in for the app's backend, which can't be had here: the static catalogue read from stubs/backend/data.json and media/.
package backend;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Read-only data: config, levels, categories, payout types/options, partner apps, media files. */
final class Data {
    final Path dir;
    final JSONObject root;
    final String version;

    private Data(Path dir) {
        this.dir = dir;
        try {
            root = new JSONObject(new String(Files.readAllBytes(dir.resolve("data.json")), StandardCharsets.UTF_8));
            version = root.getString("version");
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + dir.resolve("data.json"), e);
        } catch (JSONException e) {
            throw new IllegalStateException("malformed " + dir.resolve("data.json"), e);
        }
    }

    /**
     * Finds the stub directory: system property "backend.stub.dir", else "stubs/backend" below
     * the working directory or one of its parents.
     */
    static Data load(Path dir) {
        if (dir == null) {
            String prop = System.getProperty("backend.stub.dir");
            if (prop != null) {
                dir = Paths.get(prop);
            } else {
                for (Path p = Paths.get("").toAbsolutePath(); p != null; p = p.getParent()) {
                    if (Files.isRegularFile(p.resolve("stubs/backend/data.json"))) {
                        dir = p.resolve("stubs/backend");
                        break;
                    }
                }
            }
            if (dir == null) throw new IllegalStateException("stubs/backend/data.json not found; set -Dbackend.stub.dir");
        }
        return new Data(dir);
    }

    /** Config as a flat map of strings. */
    JSONObject config() {
        JSONObject src = root.optJSONObject("config");
        JSONObject out = new JSONObject();
        if (src != null) {
            for (java.util.Iterator<String> it = src.keys(); it.hasNext(); ) {
                String k = it.next();
                put(out, k, String.valueOf(src.opt(k)));
            }
        }
        return out;
    }

    String configValue(String key, String def) {
        JSONObject c = root.optJSONObject("config");
        return c == null ? def : c.optString(key, def);
    }

    JSONArray levels() {
        return copy(root.optJSONArray("user_levels"));
    }

    JSONArray categories() {
        return copy(root.optJSONArray("app_categories"));
    }

    JSONObject payout() {
        JSONObject p = root.optJSONObject("payout");
        return p == null ? new JSONObject() : copy(p);
    }

    JSONObject payoutType(int id) {
        return byInt(payout().optJSONArray("types"), "id", id);
    }

    JSONObject payoutOption(int id) {
        return byInt(payout().optJSONArray("options"), "id", id);
    }

    JSONArray apps() {
        return copy(root.optJSONArray("partner_apps"));
    }

    JSONObject app(String appId) {
        JSONArray a = apps();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && appId != null && appId.equals(o.optString("app_id"))) return o;
        }
        return null;
    }

    int rewardUnits(String key) {
        JSONObject r = root.optJSONObject(key);
        return r == null ? 0 : r.optInt("units", 0);
    }

    String rewardComment(String key) {
        JSONObject r = root.optJSONObject(key);
        return r == null ? null : r.optString("comment", null);
    }

    /** Bytes of media/{name}, or null when missing or the name is not a plain file name. */
    byte[] media(String name) {
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) return null;
        Path f = dir.resolve("media").resolve(name);
        try {
            return Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
        } catch (IOException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ small JSON helpers

    static JSONObject byInt(JSONArray a, String key, int value) {
        if (a == null) return null;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && o.has(key) && o.optInt(key, Integer.MIN_VALUE) == value) return o;
        }
        return null;
    }

    static JSONArray copy(JSONArray a) {
        try {
            return a == null ? new JSONArray() : new JSONArray(a.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** JSONObject.put without the checked exception (org.json from android-all declares it). */
    static JSONObject put(JSONObject o, String k, Object v) {
        try {
            return o.put(k, v);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] != null) put(o, (String) kv[i], kv[i + 1]);
        }
        return o;
    }
}
