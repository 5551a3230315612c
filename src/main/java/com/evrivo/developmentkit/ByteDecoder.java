package com.evrivo.developmentkit;

/** The text of a stored key-derivation value: its ASCII bytes read back (the inverse of Util.decode). */
public final class ByteDecoder {
    private ByteDecoder() {
    }

    public static String decode(byte[] data) {
        return new String(data, java.nio.charset.StandardCharsets.US_ASCII);
    }
}
