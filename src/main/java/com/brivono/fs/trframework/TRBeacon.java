package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the beacon log: a lock seen advertising (its serial number and system code), the signal strength it was
 * seen with, and when (epoch ms).
 */
public final class TRBeacon implements Parcelable {
    public static final Parcelable.Creator<TRBeacon> CREATOR = new TRParcelCreator(1);

    public long id;
    public long serialNumber;
    public long systemCode;
    public int rssi;
    public long timestamp;

    public TRBeacon() { }

    public TRBeacon(long serialNumber, long systemCode, int rssi, long timestamp) {
        this.serialNumber = serialNumber;
        this.systemCode = systemCode;
        this.rssi = rssi;
        this.timestamp = timestamp;
    }

    public TRBeacon(Parcel parcel) {
        id = parcel.readLong();
        serialNumber = parcel.readLong();
        systemCode = parcel.readLong();
        rssi = parcel.readInt();
        timestamp = parcel.readLong();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(id);
        parcel.writeLong(serialNumber);
        parcel.writeLong(systemCode);
        parcel.writeInt(rssi);
        parcel.writeLong(timestamp);
    }
}
