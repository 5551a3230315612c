package com.evrivo.developmentkit;

/** Hex text of a stored key-derivation value; the form is of the project's own choosing. */
public final class ByteDecoder {
    private ByteDecoder() {
    }

    public static String decode(byte[] data) {
        return Util.bytesToHex(data);
    }
}
