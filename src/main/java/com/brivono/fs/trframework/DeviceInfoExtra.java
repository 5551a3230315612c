/*
 * Parcelable holder of a single completion flag that survives parcelling.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

/** Extra device information of an install; complete once the install has finished. */
public final class DeviceInfoExtra implements Parcelable {

    public static final Parcelable.Creator CREATOR = new TRParcelCreator(18);

    public boolean complete;

    public DeviceInfoExtra() {
    }

    public DeviceInfoExtra(Parcel parcel) {
        // Any non-zero int reads back as true. writeToParcel writes only 1 or 0.
        complete = parcel.readInt() != 0;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The flag travels as an int because it is written with writeInt, and the parcel
        // constructor reads it back with readInt.
        parcel.writeInt(complete ? 1 : 0);
    }
}
