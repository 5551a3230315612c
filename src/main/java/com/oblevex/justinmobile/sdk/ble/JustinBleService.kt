package com.oblevex.justinmobile.sdk.ble

import android.annotation.SuppressLint
import android.app.Service
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.IBinder
import com.oblevex.justinmobile.obscured.ByteEncoding
import com.oblevex.justinmobile.sdk.ble.internal.BleServiceEventManager

/**
 * Holds the GATT connection to a lock and publishes its events through BleServiceEventManager.
 */
@SuppressLint("MissingPermission")
open class JustinBleService : Service() {

    companion object {
        const val ACTION_GATT_CONNECTED = "com.oblevex.justinmobile.ACTION_GATT_CONNECTED"
        const val ACTION_GATT_DISCONNECTED = "com.oblevex.justinmobile.ACTION_GATT_DISCONNECTED"
        /** data: the characteristic value in hex. */
        const val ACTION_DATA_AVAILABLE = "com.oblevex.justinmobile.ACTION_DATA_AVAILABLE"
    }

    private var gatt: BluetoothGatt? = null

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            val connected = newState == BluetoothProfile.STATE_CONNECTED
            BleServiceEventManager.dispatch(if (connected) ACTION_GATT_CONNECTED else ACTION_GATT_DISCONNECTED, null)
        }

        @Deprecated("Deprecated in API 33")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            BleServiceEventManager.dispatch(ACTION_DATA_AVAILABLE, ByteEncoding.bytesToHex(characteristic.value ?: ByteArray(0)))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    open fun connect(address: String): Boolean {
        val adapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter ?: return false
        gatt = adapter.getRemoteDevice(address).connectGatt(this, false, gattCallback)
        return gatt != null
    }

    open fun disconnect() { gatt?.disconnect() }

    open fun close() {
        gatt?.close()
        gatt = null
    }
}
