/*
 * Holds one image of a firmware set. It parcels the nested component version, an optional numeric
 * id and the format string in a fixed order.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

/** One image of a firmware set: the component version it carries, its id and format. */
public final class TRFirmwareImage implements Parcelable {

    public static final DKJsonAdapter JSON_ADAPTER = new DKJsonAdapter(19);
    public static final Parcelable.Creator CREATOR = new TRParcelCreator(8);

    public TRComponentVersion componentVersion;
    public Long firmwareImageId;
    public String format;

    public TRFirmwareImage() {
    }

    public TRFirmwareImage(Parcel parcel) {
        componentVersion = parcel.readParcelable(TRComponentVersion.class.getClassLoader());
        firmwareImageId = (Long) parcel.readValue(null);
        format = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(componentVersion, flags);
        // writeValue stores a type tag with the boxed Long, so a null id comes back as null
        // instead of 0.
        parcel.writeValue(firmwareImageId);
        parcel.writeString(format);
    }
}
