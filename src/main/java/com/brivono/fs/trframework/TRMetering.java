package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One metering of an owner (a named count, such as uses left, and when the server took it), as
 * the sync server lists it.
 */
public final class TRMetering implements Parcelable {

    public static final Parcelable.Creator<TRMetering> CREATOR = new TRParcelCreator(12);

    public final long ownerId;
    public final String name;
    public final long value;
    public final long timestamp;

    public TRMetering(long ownerId, String name, long value, long timestamp) {
        this.ownerId = ownerId;
        this.name = name;
        this.value = value;
        this.timestamp = timestamp;
    }

    public TRMetering(Parcel parcel) {
        this(parcel.readLong(), parcel.readString(), parcel.readLong(), parcel.readLong());
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(ownerId);
        parcel.writeString(name);
        parcel.writeLong(value);
        parcel.writeLong(timestamp);
    }
}
