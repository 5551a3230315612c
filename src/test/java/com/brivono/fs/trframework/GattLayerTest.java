/*
 * Robolectric tests of the GATT layer: named watchdog timers in WatchdogRegistry, a
 * GattConnectionManager link driven through a ShadowBluetoothGatt, frame reassembly from
 * notification packets in CharacteristicHandler, and the resend throttle driven by a
 * missing-packet mask. Callbacks append "name:value" or "name:error" text to events, so each test
 * checks order and outcome with one comparison. idle advances the main looper's clock and runs
 * whatever falls due.
 */
package com.brivono.fs.trframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;

import gatt.GattStep;

@RunWith(RobolectricTestRunner.class)
public class GattLayerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ArrayList<String> events = new ArrayList<>();

    /**
     * Runs every main-looper task due within ms, moving the fake clock forward.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void watchdogTimersFireOnceByNameAndCancel() {
        // Records the timer's bucket name and its userInfo, so the firing shows which start won.
        TimerDelegate record = (timer, userInfo) -> events.add(timer.bucket + "=" + userInfo);
        WatchdogRegistry.start("a", 100, "first", record);
        // The same name replaces the running timer.
        WatchdogRegistry.start("a", 200, "second", record);
        WatchdogRegistry.start("b", 50, "b", record);
        // Cancelled before its 50 ms elapse, so b never fires.
        WatchdogRegistry.cancel("b");
        // A negative interval starts no timer and start returns null.
        assertNull(WatchdogRegistry.start("c", -1, "c", record));
        idle(150);
        // At 150 ms "a" has not fired: the second start reset it to 200 ms.
        assertTrue(events.isEmpty());
        idle(100);
        // By 250 ms "a" fired once, with the second start's userInfo.
        assertEquals("[a=second]", events.toString());
        // A fired timer leaves activeTimers.
        assertNull(WatchdogRegistry.activeTimers.get("a"));
    }

    /**
     * Both UUIDs use the Bluetooth base UUID, differing only in the short id.
     */
    private static final UUID SERVICE = UUID.fromString("0000aa00-0000-1000-8000-00805f9b34fb");
    private static final UUID DATA = UUID.fromString("0000aa02-0000-1000-8000-00805f9b34fb");

    private ResendHandler step(String name) {
        // Records the error text, or "null" when the step succeeded.
        return (peripheral, error) -> events.add(name + ":" + error);
    }

    private CharacteristicCallback result(String name) {
        // On success records the characteristic's value read as text at that moment; on failure
        // the error.
        return (peripheral, ch, error) -> events.add(name + ":" + (error == null ? new String(ch.getValue()) : error.toString()));
    }

    @Test
    public void aLinkConnectsDiscoversReadsWritesNotifiesAndDisconnects() {
        BlePeripheral peripheral = new BlePeripheral(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), null, -60);
        GattConnectionManager link = new GattConnectionManager(peripheral);
        link.connect(app, 1000, step("connected"), step("disconnected"));
        // idle(0) runs the posted connect so link.gatt is set.
        idle(0);
        BluetoothGatt gatt = link.gatt;
        ShadowBluetoothGatt lock = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // The CCCD descriptor gives setNotifyState something to write ENABLE_NOTIFICATION_VALUE
        // into.
        data.addDescriptor(new BluetoothGattDescriptor(GattConnectionManager.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        lock.addDiscoverableService(service);
        lock.allowCharacteristicNotification(data);
        // Tells the shadow the connection is up, which produces "connected:null".
        lock.notifyConnection("00:11:22:33:44:55");
        link.discoverServices(1000, step("discovered"));
        idle(0);
        BluetoothGattCharacteristic ch = gatt.getService(SERVICE).getCharacteristic(DATA);

        // The shadow's read returns the characteristic's current value, so "state" is what the
        // read reports.
        ch.setValue("state");
        link.readCharacteristic(ch, 1000, result("read"));
        link.writeCharacteristic(ch, "open".getBytes(), 1000, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, result("written"));
        // The fourth callback receives notifications and the fifth the completion; the completion
        // reports "open" because the write left that value.
        link.setNotifyState(ch, true, 1000, result("notified"), result("notifying"));
        // The three operations are queued back to back; the expected list shows they ran one at a
        // time in request order.
        idle(0);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, lock.getLatestWrittenBytes());
        // Each change goes to the notification callback: notified:p1, then notified:p2.
        lock.getGattCallback().onCharacteristicChanged(gatt, ch, "p1".getBytes());
        lock.getGattCallback().onCharacteristicChanged(gatt, ch, "p2".getBytes());
        // No callback is passed here; the disconnected handler from connect still reports.
        link.disconnect(null);
        idle(10);
        assertEquals("[connected:null, discovered:null, read:state, written:open, notifying:open, notified:p1, notified:p2, disconnected:null]", events.toString());
        // Disconnecting closes the gatt and clears the peripheral's activeGatt.
        assertTrue(lock.isClosed());
        assertNull(peripheral.activeGatt);
        // Every timer of the link ended with it.
        assertTrue(WatchdogRegistry.activeTimers.keySet().stream().noneMatch(bucket -> bucket.startsWith("00:11:22:33:44:55")));
    }

    @Test
    public void anUnansweredConnectDropsTheLinkWithATimeout() {
        BlePeripheral peripheral = new BlePeripheral(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66"), null, -60);
        GattConnectionManager link = new GattConnectionManager(peripheral);
        // No notifyConnection follows, so only the 500 ms watchdog ends this attempt.
        link.connect(app, 500, step("connected"), step("disconnected"));
        idle(499);
        // At 499 ms the watchdog has not yet fired.
        assertTrue(events.isEmpty());
        idle(10);
        // By 509 ms the link was dropped, reporting GattStep.timeout() to the disconnect handler.
        assertEquals("[disconnected:" + GattStep.timeout() + "]", events.toString());
        // Without a link, operations report at once instead of waiting for their watchdog.
        link.readCharacteristic(new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_READ, 0), 1000, result("read"));
        idle(0);
        // events.get(1) is the entry after the timeout, reported without waiting for the 1000 ms
        // watchdog.
        assertEquals("read:" + GattStep.notConnected(), events.get(1));
        assertFalse(link.gatt != null);
    }

    /**
     * Builds one notification packet: a two-byte header, then up to size bytes of the frame from
     * index * size on. With a frame of 2 * size + 5 bytes, index 2 carries the last 5.
     */
    private static byte[] packet(byte[] frame, int index, int size) {
        int length = Math.min(size, frame.length - index * size);
        byte[] packet = new byte[length + 2];
        packet[0] = (byte) frame.length;
        // Shifts bind tighter than & and & tighter than |, so byte 1 is the index in the high
        // nibble and bits 8 to 11 of the frame length in the low nibble; byte 0 holds the low 8
        // bits.
        packet[1] = (byte) (index << 4 | frame.length >> 8 & 0xF);
        System.arraycopy(frame, index * size, packet, 2, length);
        return packet;
    }

    @Test
    public void framesReassembleInAnyOrderAndADuplicatePacketCountsOnce() {
        BleConnection connection = new BleConnection(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77"), null, -60);
        BleDevice device = BleDeviceRegistry.getOrCreate(connection, null);
        device.requestState = new BrokerRequestState(null);
        ArrayList<byte[]> frames = new ArrayList<>();
        device.receiveCallback = (error, bytes) -> frames.add(bytes);
        // The frame is two full packets plus 5 bytes, so it takes three packets, indices 0 to 2.
        int size = device.packetPayloadSize();
        byte[] frame = new byte[size * 2 + 5];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) i;
        }
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(BleDevice.DATA_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        CharacteristicHandler handler = new CharacteristicHandler(device, 0);
        int counted = device.session.counters.packetCounter;
        // Packets arrive out of order and packet 0 twice; the frame is whole only after index 2.
        for (int index : new int[]{1, 0, 0, 2}) {
            data.setValue(packet(frame, index, size));
            handler.onCharacteristicResult(connection, data, null);
        }
        // One frame out, equal to the bytes sent.
        assertEquals(1, frames.size());
        assertArrayEquals(frame, frames.get(0));
        // Four packets arrived but the counter grows by 3: the duplicate is not counted.
        assertEquals(counted + 3, device.session.counters.packetCounter);
    }

    @Test
    public void theLocksMissingPacketMaskSchedulesOneResendPerThrottle() {
        BleConnection connection = new BleConnection(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:88"), null, -60);
        BleDevice device = BleDeviceRegistry.getOrCreate(connection, null);
        ResendRequest request = new ResendRequest(device, step("sent"), 1000, false);
        BluetoothGattCharacteristic status = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_READ, 0);
        // Packet 2 of the frame sent did not reach the lock.
        status.setValue(new byte[]{0x04, 0x00});
        CharacteristicHandler handler = new CharacteristicHandler(request, 1);
        int reads = device.session.counters.resendCounter;
        handler.onCharacteristicResult(connection, status, null);
        // The throttle timer is taken after the first status read, to compare with the one after
        // the second.
        WatchdogRegistry throttle = WatchdogRegistry.activeTimers.get("00:11:22:33:44:88_ResendMissingPacketsThrottle");
        handler.onCharacteristicResult(connection, status, null);
        // missingPackets keeps the mask as read: 0x04 is 1 << 2, packet 2.
        assertEquals(4, device.missingPackets);
        // Each status read counts as a resend read, so two reads add 2.
        assertEquals(reads + 2, device.session.counters.resendCounter);
        // The second read within the throttle delay shares the first one's resend.
        assertEquals(throttle, WatchdogRegistry.activeTimers.get("00:11:22:33:44:88_ResendMissingPacketsThrottle"));
        assertTrue(throttle.delegate instanceof ResendThrottleStep);
        // A failed status read reaches the sender instead of a resend.
        new helpers.ResendFallback(request, 24).onComplete(connection, GattStep.timeout());
        status.setValue(new byte[]{0x01, 0x00});
        // A read that fails is not applied: missingPackets stays 4 despite the 0x01 value, and the
        // error goes to the sender as the second entry.
        handler.onCharacteristicResult(connection, status, GattStep.timeout());
        assertEquals(4, device.missingPackets);
        assertEquals("[sent:" + GattStep.timeout() + ", sent:" + GattStep.timeout() + "]", events.toString());
    }
}
