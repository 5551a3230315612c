/*
 * Runs whole reader sessions on the main looper. A reader is delivered twice through the scan
 * callback, then the test advances the clock and reads the reader's counts and the session's
 * result. readyKit and start, also used by the other test classes, reset the static controller
 * state and start the reader service, so each test gets a new session. A listener added in setUp
 * records device events as strings. The last test checks how a message is split into numbered
 * blocks with check bytes and put back together.
 */
package com.evrivo.developmentkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.os.PersistableBundle;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.groovy.transform.stc.k_2;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DoorReader;

/** The reader session: scan, choose, connect, exchange, cards, result and close, against the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class ReaderSessionTest {
    /**
     * Settings the scan test reads back as site code 7, reader type 2 and firmware 9; shared by
     * the tests that need a reader that is accepted.
     */
    static final byte[] SETTINGS = {7, 2, 9, 1, 2, 0x01, 0, 0};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final DeviceListener listener = new DeviceListener() {
        public void onNewDeviceFound(BleDevice d) { events.add("new"); }
        public void onUpdateDeviceFound(BleDevice d) { events.add("update"); }
        public void onDeviceConnect(BleDevice d) { events.add("connect " + arcBlue.isConnected()); }
        public void onDeviceDisconnect(BleDevice d) { events.add("disconnect " + arcBlue.isConnected()); }
    };
    ArcBlue arcBlue;

    static void idle(long ms) {
        // Robolectric's paused main looper runs only the tasks that fall due as its clock moves,
        // so the tests step time explicitly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Vcard card(String siteCode, String options, String dataHex) {
        Vcard card = new Vcard(false);
        card.setSiteCode(siteCode);
        card.setOptions(options);
        card.setData(dataHex);
        return card;
    }

    /** A kit ready to scan: permissions, Bluetooth on, scanning enabled; the next start makes a fresh session. */
    static ArcBlue readyKit(Application app) {
        // Grants the Bluetooth scan, Bluetooth connect and vibrate permissions, then turns the
        // adapter on and enables scanning in the preferences.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.VIBRATE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.getSharedPreferences(ErrorReporter.prefsName, 0).edit().putBoolean(ErrorReporter.keyScanEnabled, true).commit();
        // Static fields keep their values between tests in one run, so these are reset before the
        // kit is built.
        ErrorReporter.scanEnabledState = -1;
        BleController.instance = null;
        BleController.dispatching = false;
        BleController.connecting = false;
        return new ArcBlue(app);
    }

    /** The host starts the reader service, which runs the kit and its scan manager. */
    static BleScanManager start() {
        return Robolectric.buildService(TaptapService.class).create().get().scanManager;
    }

    @Before
    public void setUp() {
        arcBlue = readyKit(app);
        k_2.deviceListeners.add(listener);
    }

    @After
    public void tearDown() {
        // The listener is removed after each test, so later tests' events do not land in this
        // instance's list.
        k_2.deviceListeners.remove(listener);
    }

    @Test
    public void aTappedReaderOpensForTheMatchingCardAndTheSessionCloses() {
        // This reader opens only for card data AABBCCDD, so only the site 7 card can open it.
        DoorReader reader = new DoorReader("AA:BB:CC:00:00:01", SETTINGS, "AABBCCDD");
        arcBlue.getVcardManager().cards.add(card("7", "01", "0004AABBCCDD"));
        arcBlue.getVcardManager().cards.add(card("8", "01", "0004EEEEEEEE"));
        BleScanManager manager = start();
        assertTrue(manager.scanning);
        manager.scanCallback.onScanResult(1, reader.scanResult(-45));
        manager.scanCallback.onScanResult(1, reader.scanResult(-45));
        // 100 ms is enough for connect, exchange and close to finish.
        idle(100);
        BleController session = manager.session;
        assertEquals(1, reader.openings);
        assertEquals(BleController.RESULT_OPENED, session.result);
        assertTrue(session.closed);
        assertNull(session.link);
        // Listeners heard of the reader (found, updated) and of the link (connect, disconnect), the kit connected while it was up.
        java.util.Collections.sort(events);
        assertEquals("[connect true, disconnect false, new, update]", events.toString());
        assertFalse(arcBlue.getVcardManager().busy);
        // The same reader again at once is the repeat-tap guard; after retryDelay the session is ready.
        idle(1000);
        assertTrue(session.ready);
        manager.scanCallback.onScanResult(1, reader.scanResult(-45));
        idle(100);
        assertEquals(1, reader.openings);
        // The phone leaves its range (not heard for RANGE_TIMEOUT_MS) and comes back: it opens again.
        idle(BleDevice.RANGE_TIMEOUT_MS);
        manager.scanCallback.onScanResult(1, reader.scanResult(-45));
        idle(100);
        assertEquals(2, reader.openings);
    }

    @Test
    public void aCardRevokedByTheVisitorJobIsNoLongerSent() {
        DoorReader reader = new DoorReader("AA:BB:CC:00:00:04", SETTINGS, "AABBCCDD");
        Vcard visitor = card("7", "01", "0004AABBCCDD");
        // The card's name is the hex of visitor-1, the plain name the job is given.
        visitor.setConfName(Util.bytesToHex("visitor-1".getBytes()));
        arcBlue.getVcardManager().cards.add(visitor);
        arcBlue.getVcardManager().cards.add(card("7", "01", "0004EEEEEEEE"));
        PersistableBundle extras = new PersistableBundle();
        extras.putString("confName", "visitor-1");
        // The job runs before the service starts, so the kit already lacks the visitor card when
        // the reader is seen.
        Robolectric.buildService(VisitorHandlerJobService.class).create().get().onStartJob(ComponentsTest.job(7, extras));
        BleScanManager manager = start();
        manager.scanCallback.onScanResult(1, reader.scanResult(-45));
        manager.scanCallback.onScanResult(1, reader.scanResult(-45));
        idle(100);
        // The remaining site 7 card carries EEEEEEEE, which this reader does not accept, so the
        // access ends in one refusal.
        assertEquals(1, reader.refusals);
    }

    @Test
    public void aReaderThatDoesNotKnowTheCardRefusesIt() {
        // The reader accepts only 01020304, so the AABBCCDD card is refused.
        DoorReader reader = new DoorReader("AA:BB:CC:00:00:02", SETTINGS, "01020304");
        arcBlue.getVcardManager().cards.add(card("7", "01", "0004AABBCCDD"));
        BleScanManager manager = start();
        manager.scanCallback.onScanResult(1, reader.scanResult(-45));
        manager.scanCallback.onScanResult(1, reader.scanResult(-45));
        idle(100);
        assertEquals(1, reader.refusals);
        assertEquals(BleController.RESULT_REFUSED, manager.session.result);
    }

    @Test
    public void aReaderThatNeverAnswersEndsTheAccessAsFailed() {
        DoorReader reader = new DoorReader("AA:BB:CC:00:00:03", SETTINGS, "AABBCCDD");
        // An interceptor that does nothing means the GATT link never connects.
        shadowOf(reader.device).setGattConnectionInterceptor(gatt -> { });
        arcBlue.getVcardManager().cards.add(card("7", "01", "0004AABBCCDD"));
        BleScanManager manager = start();
        manager.scanCallback.onScanResult(1, reader.scanResult(-45));
        manager.scanCallback.onScanResult(1, reader.scanResult(-45));
        BleController session = manager.session;
        // At 4900 ms the 5000 ms connect timeout has not yet run: there is no result yet (-1) and
        // the session is still connecting.
        idle(4900);
        assertEquals(-1, session.result);
        assertTrue(BleController.connecting);
        // The link's connect timeout (transfer.timeoutMs) ends it; the session takes a new access a second later.
        idle(200);
        // By 5100 ms the timeout has fired, the access has failed and the connecting flag is
        // cleared.
        assertEquals(BleController.RESULT_FAILED, session.result);
        assertTrue(session.closed && !BleController.connecting);
        assertFalse(arcBlue.getVcardManager().busy);
        idle(1000);
        assertTrue(session.ready && !session.accessInProgress);
    }

    @Test
    public void framesCarryTheirCheckBytesAndABadOneIsRefused() {
        BlockTransferState phone = new BlockTransferState(0);
        BlockTransferState reader = new BlockTransferState();
        byte[] payload = new byte[40];
        for (int i = 0; i < payload.length; i++) payload[i] = (byte) i;
        // frames returns one array per block, each starting with its sequence number and then its
        // check byte.
        ArrayList<byte[]> frames = BleController.frames(phone, BleController.CARDS, payload);
        // 3 header bytes + 40 = 43 bytes: three blocks, check 2 and 4 rotated, 6 plain on the last.
        assertEquals(3, frames.size());
        assertEquals(1, frames.get(0)[0]);
        assertEquals(Util.rotateLeft((byte) 2, 7), frames.get(0)[1]);
        assertEquals(6, frames.get(2)[1]);
        // receive returns null for each frame before the last one, then the whole message with its
        // type byte first.
        assertNull(BleController.receive(reader, frames.get(0)));
        assertNull(BleController.receive(reader, frames.get(1)));
        byte[] message = BleController.receive(reader, frames.get(2));
        assertEquals(BleController.CARDS, message[0]);
        // Bytes 3 to 43 of the message are the 40-byte payload.
        assertArrayEquals(payload, Util.copyRange(3, 43, message));
        // The next message is phase 2: a frame numbered for phase 1 no longer fits.
        assertThrows(IllegalStateException.class, () -> BleController.receive(reader, frames.get(0)));
    }
}
