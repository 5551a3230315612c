/*
 * Receives the outcome of a characteristic operation; a null error marks success.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattCharacteristic;

import gatt.GattStep;

public interface CharacteristicCallback {

   void onCharacteristicResult(BlePeripheral connection, BluetoothGattCharacteristic characteristic, GattStep error);
}
