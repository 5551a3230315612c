/*
 * Tests how the scan manager turns reader advertisements into a chosen reader and an access mode.
 * Each test starts from a kit prepared by ReaderSessionTest.readyKit with the pending mode reset.
 * The helper seen builds a new session and delivers the same reader to it twice. The tests then
 * read the session's device, state and pending transfer, ErrorReporter.pendingMode and the latest
 * toast, to see whether a card went out and, if not, why.
 */
package com.evrivo.developmentkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import stubs.DoorReader;

/** Scanning for readers and choosing one for tap, hands-free or remote access, with the refusal toasts. */
@RunWith(RobolectricTestRunner.class)
public class ReaderScanTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ArcBlue arcBlue;

    @Before
    public void setUp() {
        arcBlue = ReaderSessionTest.readyKit(app);
        // pendingMode is static, so a mode left by an earlier test is cleared here.
        ErrorReporter.pendingMode = 0;
    }

    /** A new start's scan manager (and session) sees the reader twice: the first adds it, the second runs the choice. */
    private BleScanManager seen(DoorReader reader, int rssi) {
        // Clearing the controller instance makes the next start build a new session instead of
        // reusing the last one.
        BleController.instance = null;
        BleScanManager manager = ReaderSessionTest.start();
        manager.scanCallback.onScanResult(1, reader.scanResult(rssi));
        manager.scanCallback.onScanResult(1, reader.scanResult(rssi));
        return manager;
    }

    @Test
    public void onlyARecordWithTheReaderMarkersAddsAReader() {
        DoorReader reader = new DoorReader("AA:BB:CC:00:01:01", ReaderSessionTest.SETTINGS);
        BleScanManager manager = ReaderSessionTest.start();
        byte[] record = reader.advertisement();
        // Each bad record changes one part of a good one: byte 6, byte 18, or the record cut short
        // by one byte with byte 16 rewritten to 12.
        byte[] otherUuid = record.clone();
        otherUuid[6] = 0x54;
        byte[] otherMarker = record.clone();
        otherMarker[18] = 0x00;
        byte[] shortData = java.util.Arrays.copyOf(record, record.length - 1);
        shortData[16] = 12;
        for (byte[] bad : new byte[][] {otherUuid, otherMarker, shortData}) {
            BleScanManager.handleScanRecord(manager, reader.device, -50, bad);
        }
        // None of the three altered records adds a device; only the untouched record does.
        assertTrue(manager.devices.isEmpty());
        BleScanManager.handleScanRecord(manager, reader.device, -50, record);
        BleDevice found = (BleDevice) manager.devices.get(0);
        // The reader found carries site code 7, type 2 and firmware 9, the first three settings
        // bytes.
        assertEquals(7, found.siteCode);
        assertEquals(2, found.getReaderType());
        assertEquals(9, found.firmwareVersion);
        assertTrue(found.tapEnabled);
    }

    @Test
    public void theKitRunsFromTheServiceStartToItsEnd() {
        ServiceController<TaptapService> service = Robolectric.buildService(TaptapService.class).create();
        BleScanManager manager = service.get().scanManager;
        manager.scanCallback.onScanResult(1, new DoorReader("AA:BB:CC:00:01:0A", ReaderSessionTest.SETTINGS).scanResult(-45));
        // A result while the service runs leaves the scan state at 0; destroying the service moves
        // it to 10.
        assertEquals(0, manager.getScanState());
        service.destroy();
        assertEquals(10, manager.getScanState());
        // A phone without Bluetooth starts the service too, and does not scan.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BleController.instance = null;
        service = Robolectric.buildService(TaptapService.class).create();
        assertEquals(12, service.get().scanManager.getScanState());
        service.destroy();
    }

    @Test
    public void aCloseReaderIsTappedAFarOneIsLeftAndAHandsFreeOneIsChosenByDistance() {
        arcBlue.getVcardManager().cards.add(ReaderSessionTest.card("7", "01", "0004AABBCCDD"));
        BleScanManager far = seen(new DoorReader("AA:BB:CC:00:01:02", ReaderSessionTest.SETTINGS), -80);
        // At -80 no reader is chosen, so the session has no device.
        assertNull(far.session.device);
        BleScanManager near = seen(new DoorReader("AA:BB:CC:00:01:03", ReaderSessionTest.SETTINGS), -45);
        // At -45 the reader is chosen, with mode 2 and session state 99.
        assertEquals(2, ErrorReporter.pendingMode);
        assertEquals(99, near.session.state);
        assertEquals("AA:BB:CC:00:01:03", near.session.device.getKey());
        // Tap off, hands-free on and allowed, range 0 (1 m): mode 3.
        BleScanManager handsFree = seen(new DoorReader("AA:BB:CC:00:01:04", new byte[] {7, 2, 9, 1, 2, 0x06, 0, 0}), -50);
        assertEquals(3, ErrorReporter.pendingMode);
        assertEquals("AA:BB:CC:00:01:04", handsFree.session.device.getKey());
    }

    @Test
    public void refusalsShowTheirToasts() {
        // No card of the reader's site: toast 50.
        arcBlue.getVcardManager().cards.add(ReaderSessionTest.card("8", "01", "0004AABBCCDD"));
        // The card is for site 8 while the reader advertises site 7, so no card matches.
        seen(new DoorReader("AA:BB:CC:00:01:05", ReaderSessionTest.SETTINGS), -45);
        assertEquals(app.getString(R.string.toast_contact_NoSiteCode), ShadowToast.getTextOfLatestToast());
        // An old firmware is not eligible: no access.
        BleScanManager old = seen(new DoorReader("AA:BB:CC:00:01:06", new byte[] {8, 2, 4, 1, 2, 0x01, 0, 0}), -45);
        assertNull(old.session.device);
    }

    @Test
    public void aCardThatNeedsScreenUnlockGoesOnlyFromAnUnlockedSecuredPhone() {
        // Second options byte 02: screen unlock required.
        arcBlue.getVcardManager().cards.add(ReaderSessionTest.card("7", "0102", "0004AABBCCDD"));
        BleScanManager unsecured = seen(new DoorReader("AA:BB:CC:00:01:07", ReaderSessionTest.SETTINGS), -45);
        assertEquals(app.getString(R.string.toast_phone_not_secured), ShadowToast.getTextOfLatestToast());
        assertNull(unsecured.session.device);
        // No access and no dispatch are under way after the refusal.
        assertTrue(!unsecured.session.accessInProgress && !BleController.dispatching);

        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // A secured phone that is still locked is refused as well.
        shadowOf(keyguard).setIsDeviceSecure(true);
        shadowOf(keyguard).setKeyguardLocked(true);
        BleScanManager locked = seen(new DoorReader("AA:BB:CC:00:01:08", ReaderSessionTest.SETTINGS), -45);
        assertNull(locked.session.device);

        shadowOf(keyguard).setKeyguardLocked(false);
        BleScanManager unlocked = seen(new DoorReader("AA:BB:CC:00:01:09", ReaderSessionTest.SETTINGS), -45);
        // Once the phone is unlocked, the card is queued as the first pending item of the
        // session's transfer.
        assertSame(arcBlue.getVcardManager().cards.get(0), unlocked.session.transfer.pending.get(0));
    }
}
