package com.evrivo.developmentkit;

/** Text form of a key-derivation result; the form is of the project's own choosing (Base64). */
public final class ByteTransform {
    private ByteTransform() {
    }

    public static String process(byte[] data) {
        return Util.encode(data);
    }
}
