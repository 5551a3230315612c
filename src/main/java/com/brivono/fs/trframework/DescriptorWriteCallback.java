/*
 * Finishes one pending characteristic operation of GattConnectionManager when its result arrives:
 * it removes the entry for that characteristic from the owner's map chosen by mode, cancels the
 * watchdog timer registered under key, and then passes the unchanged peripheral, characteristic
 * and step on to next. Mode 0 uses readCallbacks, mode 1 writeCallbacks, and any other mode
 * notifyCallbacks.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattCharacteristic;

import gatt.GattStep;

import java.util.Objects;

/**
 * Characteristic callback for {@link GattConnectionManager}. Removes the pending
 * operation, cancels its timer and forwards the result.
 */
public final class DescriptorWriteCallback implements CharacteristicCallback {
    public final int mode;
    public final String key;
    public final CharacteristicCallback next;
    public final GattConnectionManager owner;

    public DescriptorWriteCallback(GattConnectionManager owner, String key, CharacteristicCallback next, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.key = key;
        this.next = next;
    }

    @Override
    public final void onCharacteristicResult(BlePeripheral peripheral, BluetoothGattCharacteristic bluetoothGattCharacteristic, GattStep gattStep) {
        switch (this.mode) {
            case 0:
                Objects.toString(peripheral);
                Objects.toString(gattStep);
                com.evrivo.developmentkit.KitUtils.toHex(bluetoothGattCharacteristic.getValue());
                // The entry is found through characteristicKey on the characteristic that arrived,
                // not through key, which this class uses only for the watchdog timer.
                this.owner.readCallbacks.remove(GattConnectionManager.characteristicKey(bluetoothGattCharacteristic));
                WatchdogRegistry.cancel(this.key);
                // Both clean-up steps come before next runs, so next sees the operation already
                // removed from the owner's map.
                this.next.onCharacteristicResult(peripheral, bluetoothGattCharacteristic, gattStep);
                return;
            case 1:
                Objects.toString(peripheral);
                Objects.toString(gattStep);
                com.evrivo.developmentkit.KitUtils.toHex(bluetoothGattCharacteristic.getValue());
                this.owner.writeCallbacks.remove(GattConnectionManager.characteristicKey(bluetoothGattCharacteristic));
                WatchdogRegistry.cancel(this.key);
                this.next.onCharacteristicResult(peripheral, bluetoothGattCharacteristic, gattStep);
                return;
            default:
                Objects.toString(peripheral);
                Objects.toString(gattStep);
                com.evrivo.developmentkit.KitUtils.toHex(bluetoothGattCharacteristic.getValue());
                // Here the timer is cancelled before the map entry is removed; the order differs
                // from the other modes, but both still precede next.
                WatchdogRegistry.cancel(this.key);
                this.owner.notifyCallbacks.remove(GattConnectionManager.characteristicKey(bluetoothGattCharacteristic));
                this.next.onCharacteristicResult(peripheral, bluetoothGattCharacteristic, gattStep);
                return;
        }
    }
}
