package com.brivono.fs.trframework;

/**
 * Told when a device's link has reached the state asked for (authenticated, or closed after a cancel).
 */
public interface ConnectedListener {
    void onConnected(BleDevice bleDevice);
}
