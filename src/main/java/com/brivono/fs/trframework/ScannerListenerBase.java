/*
 * Abstract scan listener that combines three listener interfaces; subclasses handle discovered and
 * updated devices.
 */
package com.brivono.fs.trframework;

public abstract class ScannerListenerBase implements BleScanListener, ScannerListener, TRAppLifecycleObserver.Listener {

    public abstract void onDeviceDiscovered(BleDevice bleDevice);

    public abstract void onDeviceUpdated(BleDevice bleDevice, DeviceInfo deviceInfo);
}
