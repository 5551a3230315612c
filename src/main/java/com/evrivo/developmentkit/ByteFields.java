package com.evrivo.developmentkit;

/**
 * Byte readers beside AppIdentity's (same order convention: 0 little-endian, any other
 * big-endian) and the fill of ByteArrays.
 */
public final class ByteFields {

    private ByteFields() {
    }

    /** The unsigned byte at offset. */
    public static int readUInt8(int offset, byte[] data) {
        return data[offset] & 0xFF;
    }

    /** The unsigned 32-bit value at offset. */
    public static long readUInt32(int order, int offset, byte[] data) {
        long low = AppIdentity.readInt(order, order == 0 ? offset : offset + 2, data);
        long high = AppIdentity.readInt(order, order == 0 ? offset + 2 : offset, data);
        return high << 16 | low;
    }

    public static void fill(byte[] data, byte value, int from, int to) {
        ByteArrays.fill(data, value, from, to);
    }
}
