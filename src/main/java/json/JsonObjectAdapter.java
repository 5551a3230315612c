package json;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The org.json adapter of one type, as DKJsonAdapter's base: fromJson reads an object, toJson
 * writes one, fromJsonArray and toJsonArray do the same for lists. It also holds a few static JSON and query-string helpers.
 */
public abstract class JsonObjectAdapter {

    protected JsonObjectAdapter() {
    }

    public abstract Object fromJson(JSONObject json);

    public abstract JSONObject toJson(Object value);

    /** A null array gives an empty list; if any element fails the result is null. */
    public ArrayList fromJsonArray(JSONArray array) {
        ArrayList list = new ArrayList();
        if (array != null) {
            try {
                for (int i = 0; i < array.length(); i++) {
                    list.add(fromJson(array.getJSONObject(i)));
                }
            } catch (Exception e) {
                return null;
            }
        }
        return list;
    }

    /** Any failure (a null list too) gives an empty array. */
    public JSONArray toJsonArray(ArrayList list) {
        JSONArray array = new JSONArray();
        try {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                array.put(toJson(it.next()));
            }
            return array;
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /** The value as JSON text (for a Parcel); null for null. */
    public final String write(Object value) {
        return value == null ? null : toJson(value).toString();
    }

    /** The value of JSON text write gave; null for null or unreadable text. */
    public final Object read(String text) {
        try {
            return text == null ? null : fromJson(new JSONObject(text));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The list as a JSON array of its elements' text, or null for a null or empty list. limit
     * below 0 takes every element; prefix and the flag are not used.
     */
    public static String toJsonArrayText(List list, int limit, String prefix, boolean flag) {
        if (list == null || list.isEmpty()) return null;
        JSONArray array = new JSONArray();
        int n = limit < 0 ? list.size() : Math.min(limit, list.size());
        for (int i = 0; i < n; i++) {
            array.put(String.valueOf(list.get(i)));
        }
        return array.toString();
    }

    /** The query-string tail for the config request: app, data, hash and iv, URL-encoded. */
    public static String configQueryTail(String app, String data, String hash, String iv) {
        return enc(app) + "&data=" + enc(data) + "&hash=" + enc(hash) + "&iv=" + enc(iv);
    }

    /** The "date" member of a JSON response, or null when the text is not such an object. */
    public static String readDate(String response) {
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
