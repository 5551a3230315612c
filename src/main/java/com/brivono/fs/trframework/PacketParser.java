package com.brivono.fs.trframework;

import com.evrivo.developmentkit.AppIdentity;

/**
 * parse() needs a payload of at least 12 bytes. Otherwise copying 10 bytes from offset 2 throws.
 */
public final class PacketParser extends PacketBase {

    public final byte[] buffer;

    @Override
    public final void parse() {
        value = AppIdentity.readInt(1, 0, this.payload);
        byte[] source = this.payload;
        byte[] target = this.buffer;
        System.arraycopy(source, 2, target, 0, target.length);
    }

    public PacketParser() {
        super(0);
        this.buffer = new byte[10];
    }
}
