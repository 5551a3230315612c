package com.brivono.fs.trframework;

/**
 * Told an error of a device.
 */
public interface DeviceErrorListener {
    void onDeviceError(TRDevice device, TRError error);
}
