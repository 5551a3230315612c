package com.evrivo.developmentkit;

import java.util.Arrays;

/** Byte-array helpers of the project. */
public final class ByteArrays {

    private ByteArrays() {
    }

    /** Sets data[from..to) to value. */
    public static void fill(byte[] data, byte value, int from, int to) {
        Arrays.fill(data, from, to, value);
    }
}
