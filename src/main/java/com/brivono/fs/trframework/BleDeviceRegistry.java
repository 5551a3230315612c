package com.brivono.fs.trframework;

import java.util.HashMap;
import java.util.Map;

/**
 * One BleDevice per peripheral, keyed by its bucket prefix (the address).
 */
public final class BleDeviceRegistry {
    public static final Map<String, BleDevice> devices = new HashMap<>();

    /**
     * The device of the connection, made on first use: a TetheringBleDevice when the request's device
     * supports tethering. A request's device becomes the device's TRDevice.
     */
    public static BleDevice getOrCreate(BleConnection connection, DKOperationRequest request) {
        synchronized (devices) {
            BleDevice bleDevice = devices.get(connection.bucketPrefix());
            if (bleDevice == null) {
                boolean tethering = request != null && request.device != null && request.device.isTetheringSupported();
                bleDevice = tethering ? new TetheringBleDevice(connection) : new BleDevice(connection);
                devices.put(connection.bucketPrefix(), bleDevice);
            }
            if (request != null && request.device != null) {
                bleDevice.device = request.device;
            }
            return bleDevice;
        }
    }
}
