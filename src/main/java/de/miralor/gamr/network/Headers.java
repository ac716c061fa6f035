/*
 * Wraps a HashMap of header names to values. put and add behave the same, add(Headers) copies
 * another set in and its values replace same-named ones, and getList returns the live map, so
 * changes made through it show up here.
 */
package de.miralor.gamr.network;

import java.util.HashMap;

public class Headers {
    private HashMap<String, String> data;

    public Headers() {
        data = new HashMap<>();
    }

    public void put(String index, String value) {
        data.put(index, value);
    }

    public void add(String index, String value) {
        data.put(index, value);
    }

    public void add(Headers headers) {
        data.putAll(headers.data);
    }

    public String get(String index) {
        return data.get(index);
    }

    public void remove(String index) {
        data.remove(index);
    }

    public HashMap<String, String> getList() {
        return data;
    }
}
