package com.brivono.fs.trframework;

import android.content.Context;

import gatt.GattStep;

/**
 * One round of RSSI polling: tells the listener (the value is in peripheral.rssi), then reads
 * again after interval, as long as this listener is still the link's RSSI listener.
 */
public final class RssiPollStep implements ResendHandler, TimerDelegate {

    public final GattConnectionManager owner;
    public final String bucket;
    public final long interval;
    public final Context context;
    public final RssiListener listener;

    public RssiPollStep(GattConnectionManager owner, String bucket, long interval, Context context, RssiListener listener) {
        this.owner = owner;
        this.bucket = bucket;
        this.interval = interval;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onComplete(BlePeripheral peripheral, GattStep error) {
        if (listener != null) {
            try {
                listener.onComplete(peripheral, error);
            } catch (Exception ignored) {
            }
        }
        if (owner.rssiListener == listener) {
            WatchdogRegistry.start(bucket, interval, peripheral, this);
        }
    }

    @Override
    public void onTimer(WatchdogRegistry timer, Object userInfo) {
        if (owner.rssiListener == listener && owner.gatt != null) {
            owner.startRssiPolling(context, interval, listener);
        }
    }
}
