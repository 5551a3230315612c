package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattDescriptor;

import gatt.GattStep;

public interface DescriptorCallback {

    void onDescriptorResult(BleConnection2 peripheral, BluetoothGattDescriptor descriptor, GattStep error);
}
