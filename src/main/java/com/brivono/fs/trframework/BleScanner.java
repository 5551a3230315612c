/*
 * Runs a low-latency Bluetooth LE scan and turns each advertisement into a discovery result.
 * Results from the scan callback go through handleScanResult to onLeScan, which skips known
 * addresses, checks the peripheral with shouldDiscover, logs a beacon and hands a TRDevice to the
 * listener. The discoveredAddresses set is shared by the scan callbacks and onTimer. startScan
 * must run before any result arrives, and onTimer acts only while this scanner is the static
 * active one.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The discovery scan. Each peripheral that passes the filters (the lock advertisement first) is
 * turned into a TRDevice and given to the listener once per scan. If no device turns up within
 * the no-device delay, an automatic sync is asked for.
 */
public final class BleScanner extends BleScanSession implements TimerDelegate {

    public static final String NO_DEVICE_TIMER = "TRDiscoveryNoDeviceOnScanTimer";
    // The running discovery, or null.
    public static BleScanner active;

    public final Context context;
    public final TRDiscoveryRequest request;
    public final DiscoveryListener listener;
    /**
     * Addresses already reported in this scan; read and written only while holding this object's
     * lock.
     */
    public final HashSet<String> discoveredAddresses = new HashSet<>();
    /**
     * Keeps startScan from starting twice and stopScan from stopping a scan that never ran; a
     * failed scan clears it so a later startScan can try again.
     */
    public boolean scanning;

    public final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handleScanResult(result, null);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                handleScanResult(result, null);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            scanning = false;
        }
    };

    public BleScanner(Context context, TRDiscoveryRequest request, DiscoveryListener listener) {
        this.context = context;
        this.request = request;
        this.listener = listener;
        this.filters = new ArrayList<>();
        this.filters.add(new AdvertisementParser());
        this.scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
    }

    public BluetoothLeScanner leScanner() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter == null ? null : adapter.getBluetoothLeScanner();
    }

    // Starts the scan unless it runs already.
    @Override
    public void startScan() {
        BluetoothLeScanner scanner = leScanner();
        if (!scanning && scanner != null) {
            // With no scan filters every advertisement arrives here, so all filtering happens in
            // onLeScan.
            scanner.startScan(null, this.scanSettings, this.callback);
            scanning = true;
        }
    }

    public void stopScan() {
        BluetoothLeScanner scanner = leScanner();
        if (scanning && scanner != null) {
            scanner.stopScan(this.callback);
        }
        // Cleared even when no scanner is available, so the next startScan can start fresh.
        scanning = false;
    }

    @Override
    public void handleScanResult(ScanResult scanResult, BleScanListener listener) {
        // A result without a scan record passes null bytes on to onLeScan.
        onLeScan(scanResult.getDevice(), scanResult.getRssi(), scanResult.getScanRecord() == null ? null : scanResult.getScanRecord().getBytes());
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String address = device.getAddress();
        synchronized (this) {
            // Skipping known addresses first means a repeat sighting never builds a connection
            // object.
            if (ignoredAddresses.contains(address) || discoveredAddresses.contains(address)) {
                return;
            }
        }
        BleConnection peripheral = new BleConnection(device, scanRecord, rssi);
        if (!shouldDiscover(this, peripheral)) {
            return;
        }
        synchronized (this) {
            // Recorded only after shouldDiscover accepts it, so a rejected peripheral is checked
            // again on its next advertisement.
            discoveredAddresses.add(address);
        }
        DKModuleAdvertisement advertisement = AdvertisementParser.parse(scanRecord);
        // Each lock sighting goes to the framework's beacon log.
        TRFramework framework = TRFramework.sharedInstance();
        if (framework != null) {
            framework.logBeacon(new TRBeacon(advertisement.serialNumber, advertisement.systemCode, rssi, System.currentTimeMillis()));
        }
        // A device reaches the listener only once per scan, because its address is now in
        // discoveredAddresses.
        listener.onResult(new TRDevice(peripheral, advertisement, rssi), null, null, null);
    }

    @Override
    public void onTimer(WatchdogRegistry timer, Object userInfo) {
        TRFramework framework = TRFramework.sharedInstance();
        // A timer from an older scanner does nothing once active points elsewhere; a sync is asked
        // for only when this scan found nothing at all.
        if (active == this && discoveredAddresses.isEmpty() && framework != null) {
            framework.autoSyncIfNeeded("TRSyncTriggerNoDeviceOnScan");
        }
    }
}
