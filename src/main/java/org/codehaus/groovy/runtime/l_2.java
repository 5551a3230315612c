package org.codehaus.groovy.runtime;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The project's own helper under this name (not Groovy's); members are added as their callers
 * need them.
 */
public final class l_2 {

    private l_2() {
    }

    /**
     * The list as a JSON array of its elements' text, or null for a null or empty list. limit
     * below 0 takes every element; prefix and the flag are not used.
     */
    public static String k(List list, int limit, String prefix, boolean flag) {
        if (list == null || list.isEmpty()) return null;
        JSONArray array = new JSONArray();
        int n = limit < 0 ? list.size() : Math.min(limit, list.size());
        for (int i = 0; i < n; i++) {
            array.put(String.valueOf(list.get(i)));
        }
        return array.toString();
    }

    /** The query-string tail for the config request: app, data, hash and iv, URL-encoded. */
    public static String z(String app, String data, String hash, String iv) {
        return enc(app) + "&data=" + enc(data) + "&hash=" + enc(hash) + "&iv=" + enc(iv);
    }

    /** The "date" member of a JSON response, or null when the text is not such an object. */
    public static String F0(String response) {
        try {
            JSONObject o = new JSONObject(response);
            return o.has("date") ? o.getString("date") : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String enc(String s) {
        try {
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
