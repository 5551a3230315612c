/*
 * Handles a watchdog timeout for GattConnectionManager: whichever timer fires and whatever its
 * user info, onTimer disconnects the owner with GattStep.timeout(), and mode does not change this.
 */
package com.brivono.fs.trframework;

import gatt.GattStep;

import java.util.Objects;

/**
 * Watchdog timer listener for {@link GattConnectionManager}.
 */
public final class TimerActionHandler implements TimerDelegate {
    public final int mode;

    public final GattConnectionManager owner;

    public TimerActionHandler(GattConnectionManager gattConnectionManager, int mode) {
        this.mode = mode;
        this.owner = gattConnectionManager;
    }

    @Override
    public final void onTimer(WatchdogRegistry timer, Object userInfo) {
        Objects.toString(this.owner.device);
        this.owner.disconnect(GattStep.timeout());
    }
}
