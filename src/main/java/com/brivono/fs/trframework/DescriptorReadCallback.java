package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattDescriptor;

import gatt.GattStep;

/**
 * Descriptor callback that hands the result back to {@link GattConnectionManager}.
 */
public final class DescriptorReadCallback implements DescriptorCallback {

	public final DescriptorOperation context;

	public DescriptorReadCallback(DescriptorOperation context) {
		this.context = context;
	}

	@Override
	public final void onDescriptorResult(BlePeripheral connection, BluetoothGattDescriptor descriptor, GattStep step) {
		// The connection and descriptor are dropped; only the step reaches the owner, together
		// with the operation's listener.
		GattConnectionManager.onCharacteristicChanged(context.owner, context.listener, step);
	}
}
