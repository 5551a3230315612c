/*
 * Runs one GATT operation, chosen by kind, on the link that owner holds. Kind 0 reads RSSI, 1
 * disconnects, 2 connects, 3 discovers services and 4 requests an MTU; any other kind switches
 * notifications for a characteristic. arg carries the kind's input: a Context for kind 2, an
 * Integer MTU for kind 4, or a DescriptorOperation. When there is no link, or a platform call
 * returns false, the matching static GattConnectionManager callback is called with the failure, so
 * the waiting step still hears an outcome.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import gatt.GattStep;

/**
 * The GATT calls of GattConnectionManager, run on the main thread. A call that cannot start is
 * reported at once through the same static the GATT callback would use.
 */
public final class MainThreadTask implements Runnable {

    public final GattConnectionManager owner;
    public final Object arg;
    public final int kind;

    public MainThreadTask(GattConnectionManager owner, int kind) {
        this(owner, null, kind);
    }

    public MainThreadTask(GattConnectionManager owner, Object arg, int kind) {
        this.owner = owner;
        this.arg = arg;
        this.kind = kind;
    }

    @Override
    public void run() {
        GattConnectionManager owner = this.owner;
        // gatt is read once, so each branch tests and uses the same link; only case 2 writes
        // owner.gatt.
        BluetoothGatt gatt = owner.gatt;
        switch (kind) {
            case 0:
                if (gatt == null) {
                    GattConnectionManager.onReadRemoteRssi(owner, 0, GattStep.notConnected());
                } else if (!gatt.readRemoteRssi()) {
                    GattConnectionManager.onReadRemoteRssi(owner, 0, GattStep.failed("readRemoteRssi"));
                }
                return;
            case 1:
                if (gatt == null) {
                    // With no link, no connection-state callback will arrive, so closeGatt is
                    // handed the disconnect delegate directly.
                    GattConnectionManager.closeGatt(owner, owner.disconnectDelegate);
                } else {
                    gatt.disconnect();
                }
                return;
            case 2:
                // autoConnect false asks for a direct connection, and TRANSPORT_LE forces the LE
                // transport on dual-mode devices; later results arrive through
                // bluetoothStateWatcher.
                owner.gatt = owner.device.bluetoothDevice.connectGatt((Context) arg, false, owner.bluetoothStateWatcher, BluetoothDevice.TRANSPORT_LE);
                // A null gatt means no callback will ever come, so the failure is sent through
                // disconnect instead.
                if (owner.gatt == null) {
                    owner.disconnect(GattStep.failed("connectGatt"));
                }
                return;
            case 3:
                if (gatt == null) {
                    GattConnectionManager.onServicesDiscovered(owner, GattStep.notConnected());
                } else if (!gatt.discoverServices()) {
                    GattConnectionManager.onServicesDiscovered(owner, GattStep.failed("discoverServices"));
                }
                return;
            case 4:
                if (gatt == null) {
                    GattConnectionManager.onMtuChanged(owner, 0, GattStep.notConnected());
                } else if (!gatt.requestMtu((Integer) arg)) {
                    GattConnectionManager.onMtuChanged(owner, 0, GattStep.failed("requestMtu"));
                }
                return;
            default:
                DescriptorOperation operation = (DescriptorOperation) arg;
                BluetoothGattCharacteristic characteristic = operation.characteristic;
                if (gatt == null) {
                    GattConnectionManager.onCharacteristicChanged(owner, characteristic, GattStep.notConnected());
                    return;
                }
                // CCCD_UUID names the client characteristic configuration descriptor, which the
                // peripheral reads to decide whether to send notifications.
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattConnectionManager.CCCD_UUID);
                // setCharacteristicNotification only enables delivery on the phone; the descriptor
                // write below tells the peripheral, so both steps are needed.
                if (!gatt.setCharacteristicNotification(characteristic, operation.enabled) || descriptor == null) {
                    GattConnectionManager.onCharacteristicChanged(owner, characteristic, GattStep.failed("setCharacteristicNotification"));
                    return;
                }
                // The descriptor result comes back as the set-notify result of the characteristic.
                owner.descriptorCallbacks.put(GattConnectionManager.descriptorKey(descriptor), new DescriptorReadCallback(operation));
                descriptor.setValue(operation.enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                // When the write cannot start, onDescriptorWrite gets the failure, so the callback
                // registered above still hears a result.
                if (!gatt.writeDescriptor(descriptor)) {
                    GattConnectionManager.onDescriptorWrite(owner, descriptor, GattStep.failed("writeDescriptor"));
                }
                return;
        }
    }
}
