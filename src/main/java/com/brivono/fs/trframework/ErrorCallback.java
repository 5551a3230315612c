package com.brivono.fs.trframework;

/**
 * Callback invoked with the affected {@link BleDevice}.
 */
public interface ErrorCallback {
    /**
     * Only the device is passed; no error detail reaches the callback.
     */
    void onFailed(BleDevice bleDevice);
}
