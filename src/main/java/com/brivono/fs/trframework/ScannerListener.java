package com.brivono.fs.trframework;

/**
 * Told the Bluetooth adapter's state (BluetoothAdapter.STATE_*), or null when it is not known.
 */
public interface ScannerListener {
    void onBluetoothStateChanged(Integer state);
}
