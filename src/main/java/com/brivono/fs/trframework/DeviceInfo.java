package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

/** Device information handed along with an error (ErrorReporter); it carries no fields yet. */
public final class DeviceInfo implements Parcelable {

    public static final Parcelable.Creator CREATOR = new TRParcelCreator(16);

    public DeviceInfo() {
    }

    public DeviceInfo(Parcel parcel) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }
}
