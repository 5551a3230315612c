package com.brivono.fs.trframework;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;

/**
 * Base class for Bluetooth LE scanning with peripheral filtering.
 */
public abstract class BleScanSession implements BluetoothAdapter.LeScanCallback {
    public ArrayList<PeripheralFilter> filters;
    public ScanSettings scanSettings;
    // Addresses a filter answered IgnoreForever for; they stay ignored for the rest of the scan.
    public final HashSet<String> ignoredAddresses = new HashSet<>();

    public static void notifyPeripheral(BleScanSession session, BlePeripheral peripheral, BleScanListener listener) {
        Objects.toString(peripheral);
        session.startScan();
    }

    /**
     * Runs the peripheral through the configured filters.
     * @return false if a filter asks to ignore the peripheral
     */
    public static boolean shouldDiscover(BleScanSession session, BlePeripheral peripheral) {
        // With no filter list, every peripheral is discovered.
        ArrayList<PeripheralFilter> arrayList = session.filters;
        if (arrayList != null) {
            Iterator<PeripheralFilter> it = arrayList.iterator();
            while (it.hasNext()) {
                PeripheralFilterResult result = it.next().filter(peripheral);
                // Filters run in list order, and the first IgnoreOnce rejects the peripheral
                // without consulting the filters after it.
                if (result == PeripheralFilterResult.IgnoreForever) {
                    BluetoothDevice bluetoothDevice = peripheral.bluetoothDevice;
                    synchronized (session) {
                        session.ignoredAddresses.add(bluetoothDevice.getAddress());
                    }
                    return false;
                } else if (result == PeripheralFilterResult.IgnoreOnce) {
                    return false;
                }
            }
            // An empty list, or every filter letting the peripheral through, means it is
            // discovered.
            return true;
        }
        return true;
    }

    public abstract void handleScanResult(ScanResult scanResult, BleScanListener listener);

    public abstract void startScan();
}
