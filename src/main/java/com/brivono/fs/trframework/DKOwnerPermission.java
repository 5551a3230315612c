package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A permission an owner grants this phone's credential (by name), as the sync server lists it.
 * TRParcelCreator has no kind for this type, so it carries its own Creator.
 */
public final class DKOwnerPermission implements Parcelable {

    public static final Parcelable.Creator<DKOwnerPermission> CREATOR = new Parcelable.Creator<DKOwnerPermission>() {
        @Override
        public DKOwnerPermission createFromParcel(Parcel parcel) {
            return new DKOwnerPermission(parcel);
        }

        @Override
        public DKOwnerPermission[] newArray(int size) {
            return new DKOwnerPermission[size];
        }
    };

    public final long ownerId;
    public final String permission;

    public DKOwnerPermission(long ownerId, String permission) {
        this.ownerId = ownerId;
        this.permission = permission;
    }

    public DKOwnerPermission(Parcel parcel) {
        this(parcel.readLong(), parcel.readString());
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(ownerId);
        parcel.writeString(permission);
    }
}
