package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

/** A kind of device information; it carries no fields yet. */
public final class DeviceInfoType implements Parcelable {

    public static final Parcelable.Creator CREATOR = new TRParcelCreator(17);

    public DeviceInfoType() {
    }

    public DeviceInfoType(Parcel parcel) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }
}
