package com.evrivo.developmentkit;

/** Told about readers found, updated, connected and disconnected (DeviceEventNotifier events 1 to 4). */
public interface DeviceListener {
    void onNewDeviceFound(BleDevice device);

    void onUpdateDeviceFound(BleDevice device);

    void onDeviceConnect(BleDevice device);

    void onDeviceDisconnect(BleDevice device);
}
