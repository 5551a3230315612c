/*
 * Fieldless Parcelable. writeToParcel writes nothing and the parcel constructor reads nothing, so
 * the two stay in step.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

/** A device status; it carries no fields yet. */
public final class DeviceStatus implements Parcelable {

    /**
     * Android finds this static CREATOR to rebuild instances from a parcel.
     */
    public static final Parcelable.Creator CREATOR = new TRParcelCreator(15);

    public DeviceStatus() {
    }

    public DeviceStatus(Parcel parcel) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }
}
