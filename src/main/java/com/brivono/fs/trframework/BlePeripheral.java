package com.brivono.fs.trframework;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A peripheral seen by a scan: its device, the last advertisement bytes and signal. activeGatt is
 * the link while one is open; it is not parcelled.
 */
public class BlePeripheral implements Parcelable {

    public static final Parcelable.Creator CREATOR = new TRParcelCreator(14);

    public BluetoothDevice bluetoothDevice;
    public byte[] scanRecord;
    public int rssi;
    public int mtu = 23;
    public GattConnectionManager activeGatt;

    public BlePeripheral(BluetoothDevice bluetoothDevice, byte[] scanRecord, int rssi) {
        this.bluetoothDevice = bluetoothDevice;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
    }

    public BlePeripheral(Parcel parcel) {
        this.bluetoothDevice = (BluetoothDevice) parcel.readParcelable(BluetoothDevice.class.getClassLoader());
        this.scanRecord = parcel.createByteArray();
        this.rssi = parcel.readInt();
    }

    public String getAddress() {
        return bluetoothDevice != null ? bluetoothDevice.getAddress() : null;
    }

    // Every timer bucket of this peripheral starts with its address.
    public String bucketPrefix() {
        return getAddress();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(bluetoothDevice, flags);
        parcel.writeByteArray(scanRecord);
        parcel.writeInt(rssi);
    }

    @Override
    public String toString() {
        return String.valueOf(getAddress());
    }
}
