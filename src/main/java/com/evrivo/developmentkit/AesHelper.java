/*
 * Wraps JCE calls for AES (a raw ECB block, padded ECB, and CBC), HMAC-SHA256 and SHA-256. Each
 * catches every exception and returns null instead, so callers must check for null. The trailing
 * int and byte helpers only forward to ByteHelper.
 */
package com.evrivo.developmentkit;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES, HMAC and digest helpers of the kit, and the index helpers Vcard.create uses. */
public final class AesHelper {
    /**
     * encrypt(SecretKey, byte[]) and decrypt share this transformation, so the two stay inverses;
     * PKCS5 padding always adds 1 to 16 bytes, so 20 bytes of input give 32.
     */
    private static final String CARD_CIPHER = "AES/ECB/PKCS5Padding";

    private AesHelper() {
    }

    /** One raw AES block operation (AES/ECB/NoPadding); null on failure. */
    public static byte[] encrypt(byte[] key, byte[] block) {
        try {
            // With NoPadding the block must be a multiple of 16 bytes and the key 16, 24 or 32
            // bytes; anything else throws and yields null.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        } catch (Exception e) {
            return null;
        }
    }

    /** Padded AES for card data; decrypt(String, String) inverts it. */
    public static byte[] encrypt(SecretKey key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(CARD_CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    /** Hex plaintext of hex data under a hex key; null on failure. */
    public static String decrypt(String hexKey, String hexData) {
        try {
            Cipher cipher = Cipher.getInstance(CARD_CIPHER);
            // A key of the wrong length or data with bad padding throws here or in doFinal, and
            // the method returns null.
            cipher.init(Cipher.DECRYPT_MODE, toKey(Util.hexToBytes(hexKey)));
            return Util.bytesToHex(cipher.doFinal(Util.hexToBytes(hexData)));
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] applyCipher(Cipher cipher, byte[] data) {
        try {
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    public static SecretKey toKey(byte[] key) {
        return new SecretKeySpec(key, "AES");
    }

    /** HMAC-SHA256 of data under the key text. */
    public static byte[] mac(String key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The UTF-8 bytes of the key text are the HMAC key; the result is always 32 bytes.
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] deriveKey(String key, byte[] data) {
        return mac(key, data);
    }

    /** SHA-256 of the text; upperCase hashes its upper-case form. */
    public static byte[] hash(String text, boolean upperCase) {
        // toUpperCase() uses the default locale.
        return digest((upperCase ? text.toUpperCase() : text).getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            return null;
        }
    }

    /** AES/CBC with the given padding suffix under the key text's bytes; null on failure. */
    public static byte[] encryptPadded(String key, byte[] data, byte[] iv, String paddingSuffix) {
        try {
            // paddingSuffix is appended as is, so it must start with a slash, e.g. "/PKCS5Padding"
            // gives "AES/CBC/PKCS5Padding".
            Cipher cipher = Cipher.getInstance("AES/CBC" + paddingSuffix);
            // The key text's UTF-8 bytes are the raw AES key, so they must be 16, 24 or 32 bytes
            // long; the IV must be 16 bytes.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    public static int nextInt() {
        // The byte is widened with its sign, so the int lies between -128 and 127.
        return ByteHelper.randomByte();
    }

    public static byte nextByte() {
        return ByteHelper.randomByte();
    }

    public static byte slotFor(int value) {
        return ByteHelper.scrambleByte(value);
    }

    public static int mixInt(int value) {
        return ByteHelper.computeScaled(value);
    }

    public static int slotForFloat(float value, int factor) {
        // The cast truncates toward zero before the call, so 2.9f is passed as 2 and -2.9f as -2.
        return ByteHelper.halveValue((int) value, factor);
    }

    public static byte mixByte(int value) {
        return ByteHelper.accumulateFloat(value);
    }

    public static int slotForPair(int a, int b) {
        // The third argument is always 0.
        return ByteHelper.combineBytes(a, b, 0);
    }
}
