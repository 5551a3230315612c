package com.brivono.fs.trframework;

import java.io.ByteArrayOutputStream;

/**
 * A command with a payload built up by appending (wire format in {@link DeviceCommand}): code is the
 * command sent, responseCode the code the lock's answer must carry.
 */
public final class BrokerRequest {
    public final int code;
    public final int responseCode;
    public final ByteArrayOutputStream payload = new ByteArrayOutputStream();

    public BrokerRequest(int code, int responseCode) {
        this.code = code;
        this.responseCode = responseCode;
    }

    /** Appends a u16 (little-endian). */
    public final BrokerRequest append(int value) {
        return append(DeviceCommand.u16(value));
    }

    public final BrokerRequest append(byte[] bytes) {
        this.payload.write(bytes, 0, bytes.length);
        return this;
    }

    public final byte[] message() {
        return DeviceCommand.of(this.code).message(this.payload.toByteArray());
    }
}
