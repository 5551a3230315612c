/*
 * Adds a status read after a step that reports through ResendHandler. An error goes straight to
 * callback. Success reads the device's status characteristic with the stored timeout and retry
 * flag, handing the value to CharacteristicHandler in its non-zero mode with ResendFallback mode
 * 24 as the second handler.
 */
package com.brivono.fs.trframework;

import helpers.ResendFallback;
import gatt.GattStep;

public final class ResendRequest implements ResendHandler {

    public final BleDevice device;
    public final ResendHandler callback;
    public final long timeout;
    public final boolean retry;

    public ResendRequest(BleDevice device, ResendHandler callback, long timeout, boolean retry) {
        this.device = device;
        this.callback = callback;
        this.timeout = timeout;
        this.retry = retry;
    }

    @Override
    public final void onComplete(BlePeripheral peripheral, GattStep gattStep) {
        if (gattStep != null) {
            this.callback.onComplete(peripheral, gattStep);
        } else {
            BleDevice device = this.device;
            device.readCharacteristic(peripheral, device.statusCharacteristic, this.timeout, this.retry, new CharacteristicHandler(this, 1), new ResendFallback(this, 24));
        }
    }
}
