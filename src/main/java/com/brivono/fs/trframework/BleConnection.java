/*
 * Subclasses BlePeripheral so a discovered device's peripheral keeps its own type when it is
 * parceled and read back.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/** The peripheral of a discovered TRDevice; parcels back as itself. */
public class BleConnection extends BlePeripheral {

    public static final Parcelable.Creator<BleConnection> CREATOR = new Parcelable.Creator<BleConnection>() {
        @Override
        public BleConnection createFromParcel(Parcel parcel) {
            return new BleConnection(parcel);
        }

        @Override
        public BleConnection[] newArray(int size) {
            // The new array holds size null slots for the Parcelable machinery to fill.
            return new BleConnection[size];
        }
    };

    public BleConnection(BluetoothDevice bluetoothDevice, byte[] scanRecord, int rssi) {
        super(bluetoothDevice, scanRecord, rssi);
    }

    public BleConnection(Parcel parcel) {
        // All field reading is left to the BlePeripheral parcel constructor.
        super(parcel);
    }
}
