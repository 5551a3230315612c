package com.oblevex.justinmobile.sdk.ble

import android.annotation.SuppressLint
import android.app.Service
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.IBinder
import com.oblevex.justinmobile.obscured.ByteEncoding
import com.oblevex.justinmobile.sdk.ble.internal.BleServiceEventManager
import java.util.UUID

/**
 * Holds the GATT connection to a lock and publishes its events through BleServiceEventManager.
 * On connection it discovers the lock's services, then enables notifications on each
 * characteristic that can notify (setCharacteristicNotification and a CCCD write, one at a time).
 */
@SuppressLint("MissingPermission")
open class JustinBleService : Service() {

    companion object {
        const val ACTION_GATT_CONNECTED = "com.oblevex.justinmobile.ACTION_GATT_CONNECTED"
        const val ACTION_GATT_DISCONNECTED = "com.oblevex.justinmobile.ACTION_GATT_DISCONNECTED"
        /** data: the characteristic value in hex. */
        const val ACTION_DATA_AVAILABLE = "com.oblevex.justinmobile.ACTION_DATA_AVAILABLE"
        /** The client characteristic configuration descriptor (0x2902). */
        @JvmField val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    private var gatt: BluetoothGatt? = null

    private var pendingNotifications = ArrayDeque<BluetoothGattCharacteristic>()

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            val connected = newState == BluetoothProfile.STATE_CONNECTED
            BleServiceEventManager.dispatch(if (connected) ACTION_GATT_CONNECTED else ACTION_GATT_DISCONNECTED, null)
            if (connected) gatt.discoverServices()
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            pendingNotifications = ArrayDeque(gatt.services.flatMap { it.characteristics }.filter {
                it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 && it.getDescriptor(CCCD_UUID) != null
            })
            enableNextNotification(gatt)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            enableNextNotification(gatt)
        }

        @Deprecated("Deprecated in API 33")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            BleServiceEventManager.dispatch(ACTION_DATA_AVAILABLE, ByteEncoding.bytesToHex(characteristic.value ?: ByteArray(0)))
        }
    }

    @Suppress("DEPRECATION")
    private fun enableNextNotification(gatt: BluetoothGatt) {
        val characteristic = pendingNotifications.removeFirstOrNull() ?: return
        gatt.setCharacteristicNotification(characteristic, true)
        val descriptor = characteristic.getDescriptor(CCCD_UUID)
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        gatt.writeDescriptor(descriptor)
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
