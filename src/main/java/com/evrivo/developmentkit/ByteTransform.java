package com.evrivo.developmentkit;

/** Text form of a key-derivation result: hex, so a 16-byte AES block gives 32 characters. */
public final class ByteTransform {
    private ByteTransform() {
    }

    public static String process(byte[] data) {
        return Util.bytesToHex(data);
    }
}
