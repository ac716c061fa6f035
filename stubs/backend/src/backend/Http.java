// Stand-in for the app's backend, which can't be had here: request parsing and response writing for BackendStub.
package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** One parsed request plus the helpers to answer it. */
final class Http {

    /** Ends a request with HTTP status {@code status} and body {"code": code}. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final int code;

        Fail(int status, int code) {
            super("HTTP " + status + " code " + code, null, false, false);
            this.status = status;
            this.code = code;
        }
    }

    /** One multipart part: the text value or the file bytes. */
    static final class Part {
        String name;
        String fileName;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    final HttpExchange ex;
    final String method;
    final String path;
    final Map<String, String> query;
    final byte[] body;
    private Map<String, String> form;
    private Map<String, Part> parts;

    Http(HttpExchange ex) throws IOException {
        this.ex = ex;
        this.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        this.path = ex.getRequestURI().getPath();
        this.query = decodePairs(ex.getRequestURI().getRawQuery());
        this.body = ex.getRequestBody().readAllBytes();
    }

    String header(String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    boolean isMultipart() {
        String ct = header("Content-Type");
        return ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/form-data");
    }

    /** URL-encoded form fields of the body (text parts for a multipart body). */
    Map<String, String> form() {
        if (form == null) {
            if (isMultipart()) {
                form = new LinkedHashMap<>();
                for (Part p : parts().values()) {
                    if (p.fileName == null) form.put(p.name, p.text());
                }
            } else {
                form = decodePairs(new String(body, StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    String param(String name) {
        String v = form().get(name);
        return v == null ? query.get(name) : v;
    }

    /** The body as JSON; a malformed body answers 400 {"code":101}. */
    Object json() {
        try {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            if (s.startsWith("\uFEFF")) s = s.substring(1);
            Object o = new JSONTokener(s).nextValue();
            if (o instanceof JSONObject || o instanceof JSONArray) return o;
        } catch (JSONException e) {
            // answered below
        }
        throw new Fail(400, 101);
    }

    JSONArray jsonArray() {
        Object o = json();
        if (!(o instanceof JSONArray)) throw new Fail(400, 101);
        return (JSONArray) o;
    }

    /**
     * Multipart parts by name. As a real server, refuses a body that does not end with the
     * closing delimiter "--boundary--".
     */
    Map<String, Part> parts() {
        if (parts != null) return parts;
        parts = new LinkedHashMap<>();
        String ct = header("Content-Type");
        int bi = ct == null ? -1 : ct.indexOf("boundary=");
        if (bi < 0) throw new Fail(400, 100);
        String boundary = ct.substring(bi + 9).split(";")[0].trim();
        if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, first, 0);
        if (pos < 0) throw new Fail(400, 100);
        pos += first.length;
        while (true) {
            if (body.length - pos >= 2 && body[pos] == '-' && body[pos + 1] == '-') break; // closing "--"
            int end = indexOf(body, next, pos);
            if (end < 0) throw new Fail(400, 100);
            int start = pos;
            if (end - start >= 2 && body[start] == '\r' && body[start + 1] == '\n') start += 2;
            int sep = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (sep >= 0 && sep < end) {
                Part p = new Part();
                String head = new String(body, start, sep - start, StandardCharsets.UTF_8);
                for (String line : head.split("\r\n")) {
                    if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
                        p.name = attribute(line, "name");
                        p.fileName = attribute(line, "filename");
                    }
                }
                p.data = java.util.Arrays.copyOfRange(body, sep + 4, end);
                if (p.name != null) parts.put(p.name, p);
            }
            pos = end + next.length;
        }
        return parts;
    }

    private static String attribute(String line, String attr) {
        for (String piece : line.split(";")) {
            String t = piece.trim();
            if (t.startsWith(attr + "=")) {
                String v = t.substring(attr.length() + 1).trim();
                if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static Map<String, String> decodePairs(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                m.put(k, v);
            }
        }
        return m;
    }

    // ------------------------------------------------------------------ responses

    void json(int status, Object body) throws IOException {
        byte[] b = String.valueOf(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(status, b);
    }

    void redirect(String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        send(302, new byte[0]);
    }

    void noContent() throws IOException {
        ex.sendResponseHeaders(204, -1);
        ex.close();
    }

    /** Raw file bytes; honours a simple "Range: bytes=a-b" (MediaPlayer streaming). */
    void file(byte[] data, String fileName, boolean attachmentHeader) throws IOException {
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", contentType(fileName));
        h.set("Accept-Ranges", "bytes");
        if (attachmentHeader) putExactHeader(h, "Content-Disposition", "inline; filename=\"" + fileName + "\"");
        String range = header("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",") && data.length > 0) {
            String[] se = range.substring(6).split("-", 2);
            try {
                long start = se[0].isEmpty() ? data.length - Long.parseLong(se[1]) : Long.parseLong(se[0]);
                long end = se[0].isEmpty() || se.length < 2 || se[1].isEmpty() ? data.length - 1 : Long.parseLong(se[1]);
                start = Math.max(0, start);
                end = Math.min(end, data.length - 1);
                if (start <= end) {
                    h.set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
                    send(206, java.util.Arrays.copyOfRange(data, (int) start, (int) end + 1));
                    return;
                }
            } catch (NumberFormatException e) {
                // fall through to the whole file
            }
        }
        send(200, data);
    }

    private void send(int status, byte[] b) throws IOException {
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0 && !"HEAD".equals(method)) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        }
        ex.close();
    }

    static String contentType(String fileName) {
        String n = fileName.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    /*
     * com.sun.net.httpserver rewrites header names to "Content-disposition", but the client looks
     * the header up case-sensitively as "Content-Disposition". The name is therefore put into the
     * Headers' backing map directly (sun.misc.Unsafe, no --add-opens needed); if that is not
     * possible the normalised name is sent.
     */
    private static Object unsafe;
    private static Method getObject;
    private static long mapOffset = -1;

    static {
        try {
            Class<?> uc = Class.forName("sun.misc.Unsafe");
            Field f = uc.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            unsafe = f.get(null);
            mapOffset = (Long) uc.getMethod("objectFieldOffset", Field.class).invoke(unsafe, Headers.class.getDeclaredField("map"));
            getObject = uc.getMethod("getObject", Object.class, long.class);
        } catch (ReflectiveOperationException | RuntimeException e) {
            mapOffset = -1;
        }
    }

    @SuppressWarnings("unchecked")
    static void putExactHeader(Headers h, String name, String value) {
        if (mapOffset >= 0) {
            try {
                Map<String, List<String>> map = (Map<String, List<String>>) getObject.invoke(unsafe, h, mapOffset);
                h.remove(name);
                List<String> values = new ArrayList<>();
                values.add(value);
                map.put(name, values);
                return;
            } catch (ReflectiveOperationException | RuntimeException e) {
                // fall back below
            }
        }
        h.set(name, value);
    }

    // ------------------------------------------------------------------ dates

    static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";

    static String date(Date d) {
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(d);
    }

    /** Parses a backend date (also accepts "+01:00" offsets); null if not parseable. */
    static Date parseDate(String s) {
        if (s == null) return null;
        for (String p : new String[] {DATE_PATTERN, "yyyy-MM-dd'T'HH:mm:ssXXX"}) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
                f.setLenient(false);
                return f.parse(s.trim());
            } catch (ParseException e) {
                // next pattern
            }
        }
        return null;
    }

    static boolean isDay(String s) {
        if (s == null || !s.matches("\\d{4}-\\d{2}-\\d{2}")) return false;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            f.setLenient(false);
            f.parse(s);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }
}
