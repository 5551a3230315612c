/*
 * An immutable record of one device's name under its owner, parcelled as two longs and a string.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The name an owner gives one of its devices (by serial number), as the sync server lists it.
 */
public final class TRDeviceName implements Parcelable {

    public static final Parcelable.Creator<TRDeviceName> CREATOR = new TRParcelCreator(6);

    public final long ownerId;
    public final long deviceSerial;
    public final String name;

    public TRDeviceName(long ownerId, long deviceSerial, String name) {
        this.ownerId = ownerId;
        this.deviceSerial = deviceSerial;
        this.name = name;
    }

    public TRDeviceName(Parcel parcel) {
        // Java evaluates arguments left to right, so the two longs and the string are read in the
        // order writeToParcel wrote ownerId, deviceSerial and name.
        this(parcel.readLong(), parcel.readLong(), parcel.readString());
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(ownerId);
        parcel.writeLong(deviceSerial);
        parcel.writeString(name);
    }
}
