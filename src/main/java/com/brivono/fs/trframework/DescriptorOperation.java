package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattCharacteristic;

/** A set-notify request: its link, its characteristic and the state asked for. */
public final class DescriptorOperation {

    public final GattConnectionManager owner;
    public final BluetoothGattCharacteristic characteristic;
    public final boolean enabled;

    public DescriptorOperation(GattConnectionManager owner, BluetoothGattCharacteristic characteristic, boolean enabled) {
        this.owner = owner;
        this.characteristic = characteristic;
        this.enabled = enabled;
    }
}
