/*
 * Holds string form parameters in a HashMap and encodes them as a key=value&key=value body with
 * URL-encoded values. MultipartRequestParams reads the same map through getList and builds its own
 * encoding.
 */
package de.miralor.gamr.network;

import de.miralor.gamr.utils.MyLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class RequestParams {
    private HashMap<String, String> data;

    public RequestParams() {
        data = new HashMap<>();
    }

    public void put(String index, String value) {
        // Only add entries where both index and value are set
        if(index != null && value != null) {
            this.data.put(index, value);
        }
    }

    /**
     * The int is stored as its decimal text, so put("page", 2) and put("page", "2") give the same
     * entry.
     */
    public void put(String index, int value) {
        if(index != null) {
            this.data.put(index, String.valueOf(value));
        }
    }

    public String get(String index) {
        return this.data.get(index);
    }

    public void remove(String index) {
        this.data.remove(index);
    }

    public boolean has(String index) {
        return this.data.containsKey(index);
    }

    public HashMap<String, String> getList() {
        return this.data;
    }

    public byte[] getData() {
        StringBuilder sb = new StringBuilder();
        if(this.data.isEmpty() == false) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                // The separator goes before every entry except the first, e.g. {a=1, b=x y} gives
                // a=1&b=x+y, in HashMap order.
                if(sb.length() > 0) {
                    sb.append("&");
                }
                try {
                    // Only the value is URL-encoded; the key is appended as it is.
                    sb.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    MyLog.error("Could not append query parameter " + entry.getKey() + "=" + entry.getValue() + " encoded with charset UTF-8");
                }
            }
        }
        // An empty map gives an empty byte array.
        return sb.toString().getBytes(Charset.defaultCharset());
    }

    @Override
    public String toString() {
        return "RequestParams{" +
                "data=" + data +
                '}';
    }
}
