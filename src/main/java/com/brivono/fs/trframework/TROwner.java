package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An owner (the party that grants credentials for its devices), as the sync server lists it.
 */
public final class TROwner implements Parcelable {

    public static final Parcelable.Creator<TROwner> CREATOR = new TRParcelCreator(13);

    public final long ownerId;
    public final String name;

    public TROwner(long ownerId, String name) {
        this.ownerId = ownerId;
        this.name = name;
    }

    public TROwner(Parcel parcel) {
        this(parcel.readLong(), parcel.readString());
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(ownerId);
        parcel.writeString(name);
    }
}
