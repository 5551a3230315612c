package com.evrivo.developmentkit;

/**
 * The project's own helper under this name: byte readers beside AppIdentity's (same order
 * convention: 0 little-endian, any other big-endian) and the fill of ByteArrays.
 */
public final class i1_2 {

    private i1_2() {
    }

    /** The unsigned byte at offset. */
    public static int m0(int offset, byte[] data) {
        return data[offset] & 0xFF;
    }

    /** The unsigned 32-bit value at offset. */
    public static long E0(int order, int offset, byte[] data) {
        long low = AppIdentity.readInt(order, order == 0 ? offset : offset + 2, data);
        long high = AppIdentity.readInt(order, order == 0 ? offset + 2 : offset, data);
        return high << 16 | low;
    }

    public static void R(byte[] data, byte value, int from, int to) {
        ByteArrays.fill(data, value, from, to);
    }
}
