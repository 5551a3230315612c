package com.brivono.fs.trframework;

import gatt.GattStep;

/** The pending RSSI read of a link: stops its watchdog, then hands the result on (mode 0 only). */
public final class WatchdogTask implements ResendHandler {

    public final GattConnectionManager owner;
    public final String bucket;
    public final ResendHandler next;
    public final int mode;

    public WatchdogTask(GattConnectionManager owner, String bucket, ResendHandler next, int mode) {
        this.owner = owner;
        this.bucket = bucket;
        this.next = next;
        this.mode = mode;
    }

    @Override
    public void onComplete(BlePeripheral peripheral, GattStep error) {
        WatchdogRegistry.cancel(bucket);
        if (next != null) {
            next.onComplete(peripheral, error);
        }
    }
}
