package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattDescriptor;

import gatt.GattStep;

/**
 * Descriptor callback that hands the result back to {@link GattConnectionManager}.
 */
public final class DescriptorReadCallback implements DescriptorCallback {

	public final DescriptorOperation operation;

	public DescriptorReadCallback(DescriptorOperation operation) {
		this.operation = operation;
	}

	@Override
	public final void onDescriptorResult(BlePeripheral connection, BluetoothGattDescriptor descriptor, GattStep step) {
		// The connection and descriptor are dropped; only the step reaches the owner, together
		// with the operation's characteristic.
		GattConnectionManager.onCharacteristicChanged(operation.owner, operation.characteristic, step);
	}
}
