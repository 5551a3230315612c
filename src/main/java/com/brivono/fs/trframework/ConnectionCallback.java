package com.brivono.fs.trframework;

/**
 * Announces a device whose link is up and authenticated.
 */
public interface ConnectionCallback {
    void onConnection(BleDevice bleDevice);
}
