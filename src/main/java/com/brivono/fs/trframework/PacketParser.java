package com.brivono.fs.trframework;

import com.evrivo.developmentkit.AppIdentity;

/**
 * decode() reads 12 bytes: the u16 value, then 10 bytes from offset 2, so shorter data is refused.
 */
public final class PacketParser extends ResponsePacket {

    public final byte[] buffer;

    @Override
    public final void decode() {
        value = AppIdentity.readInt(1, 0, this.data);
        byte[] source = this.data;
        byte[] target = this.buffer;
        System.arraycopy(source, 2, target, 0, target.length);
    }

    public PacketParser() {
        super(12);
        this.buffer = new byte[10];
    }
}
