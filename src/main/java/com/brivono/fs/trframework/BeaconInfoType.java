package com.brivono.fs.trframework;

/**
 * Beacon blocks in the lock's memory: address and size.
 */
public enum BeaconInfoType {
    /** 11 bytes: four u16 (little-endian) at 0..7, then three bytes at 8..10 (BeaconInfoSender). */
    AdvancedBeaconInfo(4912, 11);

    public final long address;
    public final int size;

    BeaconInfoType(long address, int size) {
        this.address = address;
        this.size = size;
    }
}
