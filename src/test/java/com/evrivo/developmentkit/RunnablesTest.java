/*
 * Runs the kit's runnables one at a time by calling run() directly on the test thread, then checks
 * what they left in shared state, listeners, observers, a GATT link and streams. Work that a task
 * leaves for later is let through with ReaderSessionTest.idle before the delayed effects are
 * checked; its argument is a span in milliseconds. Listeners and observers go into static lists
 * and are removed in finally blocks, so a failing assertion does not leave them attached for later
 * tests. Callbacks append strings to events, so their order is checked with one comparison.
 */
package com.evrivo.developmentkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.brivono.fs.trframework.BlePeripheral;
import com.brivono.fs.trframework.GattConnectionManager;

import groovy.lang.GroovyRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.codehaus.groovy.transform.stc.k_2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import gatt.GattStep;
import tasks.QueuedTask;

/** The kit's runnables: GattConnectTask, DeviceEventNotifier, TimingNotifyTask and ActionTask's own kinds. */
@RunWith(RobolectricTestRunner.class)
public class RunnablesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test method, so every test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void gattConnectTaskClosesWithRetryOrLowersTheScanMode() {
        BleScanManager manager = new BleScanManager(app, ReaderSessionTest.readyKit(app));
        BleController session = manager.session;
        // The session is put in a busy, not-ready state so the task's close and retry steps have
        // flags to clear.
        session.ready = false;
        session.accessInProgress = true;
        session.connectionBusy = true;
        new GattConnectTask(manager, 1).run();
        // run() closes at once with reason 99 and frees the connection, while ready and
        // accessInProgress are only restored after the 1000 ms wait below.
        assertEquals(99, session.closeReason);
        assertTrue(session.closed && !session.connectionBusy);
        ReaderSessionTest.idle(1000);
        assertTrue(session.ready && !session.accessInProgress);
        // The 30 s task lowers the scan mode to 0 and restarts the running scan.
        session.closed = false;
        // The scan mode starts at 1 and only drops to 0 once the 30 s delay has passed.
        assertEquals(1, manager.scanMode);
        ReaderSessionTest.idle(30_000);
        assertEquals(0, manager.scanMode);
        assertTrue(manager.scanning);
    }

    @Test
    public void deviceEventsReachTheListenersExceptTheDisconnectMark() {
        DeviceListener listener = new DeviceListener() {
            public void onNewDeviceFound(BleDevice d) { events.add("new"); }
            public void onUpdateDeviceFound(BleDevice d) { events.add("update"); }
            public void onDeviceConnect(BleDevice d) { events.add("connect"); }
            public void onDeviceDisconnect(BleDevice d) { events.add("disconnect"); }
        };
        k_2.deviceListeners.add(listener);
        try {
            BleDevice device = new BleDevice(app, null, -50, ReaderSessionTest.SETTINGS, null);
            device.connected = true;
            // Five kinds, 0 to 4, are run but only four callbacks arrive, so one kind reaches no
            // listener; device.connected also ends false after the runs.
            for (int event = 0; event <= 4; event++) new DeviceEventNotifier(device, event).run();
            assertEquals("[new, update, connect, disconnect]", events.toString());
            assertFalse(device.connected);
        } finally {
            k_2.deviceListeners.remove(listener);
        }
    }

    @Test
    public void timingObserversHearStartsAndResponses() {
        onRevokeTimingNotification observer = new onRevokeTimingNotification() {
            public void requestStart(int n, String m) { events.add("start " + n + " " + m); }
            public void responseRecieved(int n, String m) { events.add("response " + n + " " + m); }
        };
        onRevokeTimingSubject.observers.add(observer);
        try {
            // The last argument picks the callback: 0 gives requestStart and 1 gives
            // responseRecieved, each with the number and text passed through unchanged.
            new TimingNotifyTask(4, "revoke", 0).run();
            new TimingNotifyTask(4, "done", 1).run();
            assertEquals("[start 4 revoke, response 4 done]", events.toString());
        } finally {
            onRevokeTimingSubject.observers.remove(observer);
        }
    }

    @Test
    public void actionTaskReadsACharacteristicAndSetsThePriorityOfALink() throws InterruptedException {
        UUID serviceUuid = UUID.fromString("0000aa00-0000-1000-8000-00805f9b34fb");
        BluetoothGattCharacteristic state = new BluetoothGattCharacteristic(
                UUID.fromString("0000aa01-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ, 0);
        GattConnectionManager link = new GattConnectionManager(new BlePeripheral(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:00:03:01"), null, -50));
        // Kind 4 without a link reports notConnected at once.
        link.readCharacteristic(state, 1000, (p, ch, e) -> events.add(String.valueOf(e)));
        ReaderSessionTest.idle(0);
        assertEquals("[" + GattStep.notConnected() + "]", events.toString());

        link.connect(app, 1000, (p, e) -> events.add("connected"), (p, e) -> events.add("closed"));
        ReaderSessionTest.idle(0);
        // connect() has created link.gatt by now, so its Robolectric shadow can be driven as the
        // remote side.
        ShadowBluetoothGatt peer = shadowOf(link.gatt);
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(state);
        // The service is made discoverable before the connection is reported, so discovery after
        // connecting can find the characteristic being read.
        peer.addDiscoverableService(service);
        peer.notifyConnection("AA:BB:CC:00:03:01");
        // The value is set before the read, so the callback sees two bytes and a null error,
        // recorded as "null 2".
        state.setValue(new byte[] {1, 2});
        link.readCharacteristic(state, 1000, (p, ch, e) -> events.add(e + " " + ch.getValue().length));
        ReaderSessionTest.idle(0);
        assertEquals("connected", events.get(1));
        assertEquals("null 2", events.get(2));

        // Kind 5: high connection priority, then the queued task starts.
        CountDownLatch ran = new CountDownLatch(1);
        // The method reference is cast to the framework's Task type for QueuedTask; kind 5 sets
        // the link's priority and starts the queued task.
        new ActionTask(link, new QueuedTask((com.brivono.fs.trframework.Task) ran::countDown), 5).run();
        // The shadow records 1, the value of BluetoothGatt.CONNECTION_PRIORITY_HIGH.
        assertEquals(1, peer.getConnectionPriority());
        // The latch waits up to two seconds, so the queued task's countDown need not have happened
        // inside run().
        assertTrue(ran.await(2, TimeUnit.SECONDS));
    }

    @Test
    public void actionTaskCopiesStreams() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] data = new byte[20000];
        // The byte cast wraps every 256 values, giving a repeating pattern that the copy must keep
        // complete and in order.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        new ActionTask(new ByteArrayInputStream(data), out).run();
        assertArrayEquals(data, out.toByteArray());
        StringBuilder text = new StringBuilder();
        // Kind 18 reads text lines and appends each one followed by a line break, so input without
        // a trailing newline still comes back with one.
        new ActionTask(text, new ByteArrayInputStream("a\nb".getBytes()), 18).run();
        assertEquals("a\nb\n", text.toString());
        InputStream broken = new InputStream() {
            public int read() throws IOException { throw new IOException("gone"); }
        };
        // An IOException from the stream leaves run() as a GroovyRuntimeException.
        assertThrows(GroovyRuntimeException.class, () -> new ActionTask(new StringBuilder(), broken, 18).run());
    }
}
