/*
 * Robolectric tests that drive discovery through the shadow BLE scanner. setUp enables the default
 * adapter, initialises the shared framework and keeps the shadow of its LE scanner. start()
 * registers a discovery request whose delegate appends each reported device to found, and
 * advertise() hands one ScanResult to every scan callback the scanner holds. Each test then checks
 * what reached found, the beacon log, the registered callbacks and the active scans.
 */
package com.brivono.fs.trframework;

import static android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;

import stubs.LockAdvertiser;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ArrayList<TRDevice> found = new ArrayList<>();
    private TRFramework framework;
    private ShadowBluetoothLeScanner scanner;

    /** The passive-scan receiver an app registers; it hands results to the running discovery. */
    public static final class Receiver extends BleScanReceiver {
        @Override
        public BleScanSession getScanner(Context context) {
            // Reads the static BleScanner.active on each call instead of holding a session, so a
            // receiver built after stopDiscovery sees whatever value is current then.
            return BleScanner.active;
        }
    }

    @Before
    public void setUp() {
        // The adapter is enabled first because getBluetoothLeScanner returns null while the
        // adapter is off, and the scanner shadow is taken from it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TRFramework.initFramework(app, "password");
        framework = TRFramework.sharedInstance();
        scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    private TRDiscoveryRequest start() {
        // found::add collects the devices in the order the discovery reports them.
        TRDiscoveryRequest request = new TRDiscoveryRequest(found::add);
        framework.startDiscovery(request);
        return request;
    }

    private void advertise(ScanResult result) {
        // Every registered callback gets the result, so with one discovery running each call
        // delivers it once.
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    @Test
    public void discoveryTurnsALockAdvertisementIntoOneDevice() {
        TRDiscoveryRequest request = start();
        assertSame(request, framework.getActiveDiscovery());
        // The serial 0x01020304 has four distinct bytes, so the assertion on serialNumber below
        // also checks their order.
        LockAdvertiser lock = new LockAdvertiser("00:11:22:33:44:55", 0x01020304L);
        lock.doorOpen = true;
        lock.supportsMode6 = true;
        advertise(lock.advertise(-60));
        // A second advertisement from the same address at -58; the checks expect still one device,
        // carrying the first report's RSSI of -60.
        advertise(lock.advertise(-58));

        assertEquals(1, found.size());
        TRDevice device = found.get(0);
        assertEquals("00:11:22:33:44:55", device.bleConnection.getAddress());
        assertEquals(-60, device.rssi);
        assertEquals(0x01020304L, device.advertisement.serialNumber);
        assertEquals(0x1A2B, device.advertisement.productCode);
        assertTrue(device.advertisement.productCapabilities.tetheringSupported);
        assertEquals(90, device.advertisement.batteryCapacity);
        assertTrue(device.advertisement.isDoorOpen && !device.advertisement.isDoorUnlocked);
        assertTrue(device.advertisement.supportsCredentialingMode6 && !device.advertisement.supportsCredentialingMode4);
        assertEquals("Front door", device.advertisement.friendlyName);
        assertEquals("AB12", device.advertisement.manufacturingCode);

        // Stopping has to unregister the scan callback and clear the active discovery, as the two
        // assertions show.
        framework.stopDiscovery();
        assertTrue(scanner.getScanCallbacks().isEmpty());
        assertNull(framework.getActiveDiscovery());
    }

    @Test
    public void discoveryLogsEachLockInTheBeaconLog() {
        start();
        advertise(new LockAdvertiser("00:11:22:33:44:55", 5).advertise(-60));
        advertise(new LockAdvertiser("00:11:22:33:44:66", 6).advertise(-70));
        // One beacon row per lock, two addresses giving two rows.
        assertEquals(2, framework.countBeaconLogs());
        // The range 0..Long.MAX_VALUE takes every row; index 1 is expected to hold the second
        // lock, serial 6, at RSSI -70.
        TRBeacon beacon = framework.listBeacons(0, Long.MAX_VALUE).get(1);
        assertEquals(6L, beacon.serialNumber);
        assertEquals(7L, beacon.systemCode);
        assertEquals(-70, beacon.rssi);
    }

    @Test
    public void filtersIgnoreOtherDevicesForeverAndShortAdvertisementsOnce() {
        start();
        LockAdvertiser other = new LockAdvertiser("00:11:22:33:44:66", 1);
        // otherDevice builds a non-lock advertisement from this same address.
        advertise(LockAdvertiser.otherDevice(other.device, -50));
        // IgnoreForever: the address stays ignored even when it later advertises lock data.
        advertise(other.advertise(-50));
        LockAdvertiser shortOne = new LockAdvertiser("00:11:22:33:44:77", 2);
        // With truncateTo at 10 the advertisement is cut short; setting it to -1 below gives the
        // whole one again.
        shortOne.truncateTo = 10;
        advertise(shortOne.advertise(-70));
        assertTrue(found.isEmpty());
        // IgnoreOnce: the next whole advertisement is discovered.
        shortOne.truncateTo = -1;
        advertise(shortOne.advertise(-70));
        assertEquals(1, found.size());
        assertEquals(2L, found.get(0).advertisement.serialNumber);
    }

    @Test
    public void passiveScanBroadcastsReachTheDiscoveryAndStopTheScanWithoutOne() {
        start();
        Intent broadcast = new Intent();
        // Builds the intent a PendingIntent scan would deliver: the callback type and the result
        // list under the scanner's extra keys.
        broadcast.putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, CALLBACK_TYPE_ALL_MATCHES);
        ArrayList<ScanResult> results = new ArrayList<>();
        results.add(new LockAdvertiser("00:11:22:33:44:88", 3).advertise(-65));
        broadcast.putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, results);
        // onReceive is called directly, with no system broadcast in between.
        new Receiver().onReceive(app, broadcast);
        assertEquals(1, found.size());
        assertEquals(3L, found.get(0).advertisement.serialNumber);

        // With no discovery running, the receiver stops the passive scan that feeds it.
        framework.stopDiscovery();
        // FLAG_MUTABLE lets the system add the scan extras to this intent when it fires.
        PendingIntent pending = PendingIntent.getBroadcast(app, 95097611, new Intent(app, Receiver.class), PendingIntent.FLAG_MUTABLE);
        // A PendingIntent scan aimed at Receiver, so the shadow lists one active scan for the
        // receiver to stop.
        BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().startScan(null, null, pending);
        assertEquals(1, scanner.getActiveScans().size());
        new Receiver().onReceive(app, broadcast);
        // found stays at one: with no discovery running the broadcast reached nobody.
        assertEquals(1, found.size());
        assertEquals(0, scanner.getActiveScans().size());
    }
}
