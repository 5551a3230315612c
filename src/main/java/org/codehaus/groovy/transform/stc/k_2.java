package org.codehaus.groovy.transform.stc;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers of both SDKs (not a Groovy class). deviceListeners: the reader listeners
 * DeviceEventNotifier tells (com.evrivo.developmentkit.DeviceListener). notifyUuidResult: hands a
 * UUID lookup's result (com.evrivo.developmentkit.OAuthCommunicator) to its UuidCallback.
 * For com.brivono.fs.trframework: the org.json readers and writer of DKJsonAdapter (absent keys give
 * the default), hex text and the AES helper runCipher.
 */
public final class k_2 {
    public static final ArrayList deviceListeners = new ArrayList();

    private k_2() {
    }

    /** Told a UUID lookup's result; uuid and serverName are null when the server failed. */
    public interface UuidCallback {
        void onUuidResult(String uuid, String serverName, int status, boolean secureCard, String error);
    }

    public static void notifyUuidResult(UuidCallback callback, String uuid,
                         String serverName, int status, boolean secureCard, String error) {
        if (callback != null) {
            callback.onUuidResult(uuid, serverName, status, secureCard, error);
        }
    }

    public static long e(long fallback, String key, JSONObject json) {
        return json.optLong(key, fallback);
    }

    public static int V(JSONObject json, String key, int fallback) {
        return json.optInt(key, fallback);
    }

    public static String o(JSONObject json, String key, String fallback) {
        return json.optString(key, fallback);
    }

    public static long optLong(String key, JSONObject json) {
        return json.optLong(key);
    }

    public static boolean E(String key, JSONObject json) {
        return json.optBoolean(key);
    }

    /** The number, or null when the key is absent. */
    public static Integer integerOrNull(JSONObject json, String key) {
        return json.has(key) ? Integer.valueOf(json.optInt(key)) : null;
    }

    public static Double doubleOrNull(JSONObject json, String key) {
        return json.has(key) ? Double.valueOf(json.optDouble(key)) : null;
    }

    /** The bytes of the Base64 text (flag 0) B wrote, or fallback when the key is absent. */
    public static byte[] base64Bytes(JSONObject json, String key, byte[] fallback) {
        String text = json.optString(key, null);
        return text == null ? fallback : Base64.decode(text, 0);
    }

    /** The value when it is of the given class, else null. */
    public static Object h(Class type, JSONObject json, String key) {
        Object value = json.opt(key);
        return type.isInstance(value) ? value : null;
    }

    public static JSONObject J0(String key, JSONObject json) {
        return json.optJSONObject(key);
    }

    public static JSONArray H0(String key, JSONObject json) {
        return json.optJSONArray(key);
    }

    /** Puts the value; null leaves the key out, byte[] goes as Base64 text (flag 0), a value JSON refuses (NaN) is dropped. */
    public static void B(JSONObject json, String key, Object value) {
        try {
            json.put(key, value instanceof byte[] ? Base64.encodeToString((byte[]) value, 0) : value);
        } catch (Exception ignored) {
        }
    }

    /** text left-padded with '0' to width. */
    public static String zeroPad(String text, int width) {
        StringBuilder padded = new StringBuilder();
        for (int i = text.length(); i < width; i++) {
            padded.append('0');
        }
        return padded.append(text).toString();
    }

    public static String toHex(byte[] bytes) {
        return com.evrivo.developmentkit.ErrorReporter.toHexString(bytes);
    }

    /**
     * data through the cipher named by transformation (mode 1 encrypts). The JDK has no
     * ZeroBytePadding and Bouncy Castle's adds a whole zero block to aligned data, so for it the data
     * is zero-padded here to whole blocks and run without padding: 48 aligned bytes give 48.
     */
    public static byte[] runCipher(byte[] key, byte[] iv, byte[] data, int mode, String transformation) {
        try {
            String plain = transformation.replace("ZeroBytePadding", "NoPadding");
            if (!plain.equals(transformation)) {
                data = Arrays.copyOf(data, (data.length + 15) / 16 * 16);
            }
            Cipher cipher = Cipher.getInstance(plain);
            cipher.init(mode, new SecretKeySpec(key, plain.split("/")[0]), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
