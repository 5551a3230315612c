package com.evrivo.developmentkit;

/** One advertising-data structure: its AD type and the bytes after the type. */
public final class AdStructure {
    public final int type;
    public final byte[] data;

    public AdStructure(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }
}
