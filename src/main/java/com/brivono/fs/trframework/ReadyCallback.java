package com.brivono.fs.trframework;

/**
 * Callback invoked once a device is ready for further operations.
 */
public interface ReadyCallback {
	/**
	 * The device is passed together with the callback that continues setup.
	 */
	void onReady(BleDevice bleDevice, BrokerStepCallback setupCallback);
}
