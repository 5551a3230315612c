package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

/** Progress of one firmware image of a flash; it carries no fields yet. */
public final class TRFlashImageProgress implements Parcelable {

    public static final Parcelable.Creator CREATOR = new TRParcelCreator(10);

    public TRFlashImageProgress() {
    }

    public TRFlashImageProgress(Parcel parcel) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }
}
