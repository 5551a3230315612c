/*
 * Reports the result of a descriptor operation for a peripheral, giving any error as a GattStep.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattDescriptor;

import gatt.GattStep;

public interface DescriptorCallback {

    void onDescriptorResult(BlePeripheral peripheral, BluetoothGattDescriptor descriptor, GattStep error);
}
