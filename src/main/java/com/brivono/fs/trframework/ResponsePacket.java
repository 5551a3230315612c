package com.brivono.fs.trframework;

/**
 * A response payload with a minimum length; subclasses decode data into their fields.
 */
public abstract class ResponsePacket {

    public final int minLength;
    public byte[] data;
    public int value;

    public ResponsePacket(int minLength) {
        this.minLength = minLength;
    }

    public abstract void decode();

    // false, with nothing decoded, when bytes are missing or shorter than minLength.
    public final boolean parse(byte[] bytes) {
        if (bytes == null || bytes.length < minLength) {
            return false;
        }
        this.data = bytes;
        decode();
        return true;
    }
}
