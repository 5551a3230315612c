/*
 * Handles the broadcasts that deliver batched BLE scan results to a PendingIntent-driven scan.
 * When a broadcast carries a callback type, each ScanResult in its list goes to the session that
 * the subclass's getScanner returns. When there is no session, the receiver stops the scan whose
 * PendingIntent targets this receiver class. Every exception on this path is caught and dropped,
 * so onReceive never throws.
 */
package com.brivono.fs.trframework;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class BleScanReceiver extends BroadcastReceiver {

    /**
     * Subclasses return the live session for this context, or null when none is running; null
     * makes onReceive stop the scan.
     */
    public abstract BleScanSession getScanner(Context context);

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        try {
            toString();
            int defaults = ScanDefaults.value;
            // Only broadcasts that carry a callback type are scan deliveries; -1 is the default
            // returned when the extra is absent, and such intents are ignored.
            if (intent.getIntExtra("android.bluetooth.le.extra.CALLBACK_TYPE", -1) != -1) {
                ArrayList parcelableArrayListExtra = intent.getParcelableArrayListExtra("android.bluetooth.le.extra.LIST_SCAN_RESULT");
                BleScanSession scanner = getScanner(context);
                if (scanner != null) {
                    if (parcelableArrayListExtra != null) {
                        Iterator it = parcelableArrayListExtra.iterator();
                        while (it.hasNext()) {
                            ScanResult scanResult = (ScanResult) it.next();
                            scanner.getClass();
                            // Results are handed over one at a time in list order, with null as
                            // the second argument.
                            scanner.handleScanResult(scanResult, null);
                        }
                    } else {
                        // A delivery with no result list does nothing.
                        return;
                    }
                } else {
                    // No scanner is alive any more, so stop the passive scan that delivers to this receiver.
                    try {
                        BluetoothManager systemService = (BluetoothManager) context.getSystemService("bluetooth");
                        if (systemService != null) {
                            BluetoothAdapter adapter = systemService.getAdapter();
                            if (adapter != null) {
                                BluetoothLeScanner bluetoothLeScanner = adapter.getBluetoothLeScanner();
                                if (bluetoothLeScanner != null) {
                                    Class cls = getClass();
                                    Intent intent2 = new Intent(context, cls);
                                    intent2.putExtra("UUCoreBluetoothPassiveScan", 95097611);
                                    // With FLAG_NO_CREATE, getBroadcast returns only an existing
                                    // matching PendingIntent, so the request code and target class
                                    // here must match those the scan was started with; nothing new
                                    // is created just to stop it.
                                    bluetoothLeScanner.stopScan(PendingIntent.getBroadcast(context, 95097611, intent2, PendingIntent.FLAG_NO_CREATE));
                                }
                            }
                        }
                    } catch (Exception e) {
                        int stopDefaults = ScanDefaults.value;
                        synchronized (ScanDefaults.class) {}
                    }
                }
            }
        } catch (Exception e) {
            int failureDefaults = ScanDefaults.value;
            synchronized (ScanDefaults.class) {}
        }
    }
}
