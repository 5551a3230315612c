/*
 * Turns each platform GATT callback into an Event that carries a kind number (0 for connection
 * state up to 7 for MTU), an optional target, an optional value copy, the status and one extra
 * int. ErrorReporter.runOnMainThread then runs the Event at once when the caller is already on the
 * main looper, and posts it otherwise. Event.run switches on the kind and calls the matching
 * GattConnectionManager static with this watcher's manager.
 */
package com.evrivo.developmentkit;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.brivono.fs.trframework.GattConnectionManager;

import gatt.GattStep;

/**
 * The GATT callback of a GattConnectionManager link. Every event goes to the manager's statics on
 * the main thread; a status other than 0 becomes a GattStep error. Characteristic values are
 * copied on the callback thread, since the next packet may overwrite the characteristic.
 */
public final class BluetoothStateWatcher extends BluetoothGattCallback {

    /**
     * The one manager that every Event from this watcher is delivered to, so each GATT link needs
     * its own watcher.
     */
    public final GattConnectionManager manager;

    public BluetoothStateWatcher(GattConnectionManager manager) {
        this.manager = manager;
    }

    /**
     * Maps status 0 to null, which the manager takes as success; any other status, for example 8,
     * becomes GattStep.gattStatus(8).
     */
    private static GattStep error(int status) {
        return status == 0 ? null : GattStep.gattStatus(status);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Unlike the other events, the raw status goes through rather than error(status), and
        // newState travels in arg.
        ErrorReporter.runOnMainThread(new Event(this, 0, null, null, status, newState));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        ErrorReporter.runOnMainThread(new Event(this, 1, null, null, status, 0));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // getValue() is read here on the callback thread, and the Event constructor clones it
        // before the main thread sees it.
        ErrorReporter.runOnMainThread(new Event(this, 2, characteristic, characteristic.getValue(), status, 0));
    }

    // Android 13 and later give the value apart from the characteristic.
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        ErrorReporter.runOnMainThread(new Event(this, 2, characteristic, value, status, 0));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        ErrorReporter.runOnMainThread(new Event(this, 3, characteristic, null, status, 0));
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        ErrorReporter.runOnMainThread(new Event(this, 4, characteristic, characteristic.getValue(), 0, 0));
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        ErrorReporter.runOnMainThread(new Event(this, 4, characteristic, value, 0, 0));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        ErrorReporter.runOnMainThread(new Event(this, 5, descriptor, null, status, 0));
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // The RSSI reading rides in arg, with status converted later in run.
        ErrorReporter.runOnMainThread(new Event(this, 6, null, null, status, rssi));
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // The negotiated MTU travels in arg; kind 7 is handled by the default branch of run.
        ErrorReporter.runOnMainThread(new Event(this, 7, null, null, status, mtu));
    }

    /** One GATT event, handed to the manager on the main thread. */
    static final class Event implements Runnable {
        final BluetoothStateWatcher watcher;
        final int kind;
        final Object target;
        final byte[] value;
        final int status;
        final int arg;

        Event(BluetoothStateWatcher watcher, int kind, Object target, byte[] value, int status, int arg) {
            this.watcher = watcher;
            this.kind = kind;
            this.target = target;
            // Only characteristic reads and notifications pass a value; writes, descriptor writes
            // and the rest pass null, which stays null.
            this.value = value == null ? null : value.clone();
            this.status = status;
            this.arg = arg;
        }

        @Override
        public void run() {
            GattConnectionManager manager = watcher.manager;
            // The kind numbers are set by the callback methods above; any kind not matched by
            // cases 0 to 6 falls to onMtuChanged.
            switch (kind) {
                case 0:
                    GattConnectionManager.onConnectionStateChange(manager, status, arg);
                    return;
                case 1:
                    GattConnectionManager.onServicesDiscovered(manager, error(status));
                    return;
                case 2:
                    ((BluetoothGattCharacteristic) target).setValue(value);
                    // The copied value was written back into the characteristic just before, so
                    // the manager reads this event's bytes from it rather than whatever the stack
                    // stored later.
                    GattConnectionManager.onCharacteristicRead(manager, (BluetoothGattCharacteristic) target, error(status));
                    return;
                case 3:
                    GattConnectionManager.onCharacteristicWrite(manager, (BluetoothGattCharacteristic) target, error(status));
                    return;
                case 4:
                    ((BluetoothGattCharacteristic) target).setValue(value);
                    // Notifications carry no status, so no error is computed and the manager gets
                    // only the characteristic.
                    GattConnectionManager.onCharacteristicNotify(manager, (BluetoothGattCharacteristic) target);
                    return;
                case 5:
                    GattConnectionManager.onDescriptorWrite(manager, (BluetoothGattDescriptor) target, error(status));
                    return;
                case 6:
                    GattConnectionManager.onReadRemoteRssi(manager, arg, error(status));
                    return;
                default:
                    GattConnectionManager.onMtuChanged(manager, arg, error(status));
                    return;
            }
        }
    }
}
