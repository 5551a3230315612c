package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattCharacteristic;

/** A set-notify request: its link, its characteristic (listener) and the state asked for. */
public final class DescriptorOperation {

    public final GattConnectionManager owner;
    public final BluetoothGattCharacteristic listener;
    public final boolean enabled;

    public DescriptorOperation(GattConnectionManager owner, BluetoothGattCharacteristic listener, boolean enabled) {
        this.owner = owner;
        this.listener = listener;
        this.enabled = enabled;
    }
}
