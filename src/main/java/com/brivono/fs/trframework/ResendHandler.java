package com.brivono.fs.trframework;

import gatt.GattStep;

/**
 * Completion of a GATT step on a peripheral (connect, discover, disconnect, a resend's status
 * read); error is null on success.
 */
public interface ResendHandler {

    void onComplete(BlePeripheral peripheral, GattStep error);
}
