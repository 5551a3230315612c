/*
 * Describes one firmware component's version as major and minor numbers, a version string and a
 * component id. It moves through a Parcel, and JSON_ADAPTER gives it a second, JSON form.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

/** The version of one firmware component. */
public final class TRComponentVersion implements Parcelable {

    public static final DKJsonAdapter JSON_ADAPTER = new DKJsonAdapter(18);
    public static final Parcelable.Creator CREATOR = new TRParcelCreator(3);

    public int major;
    public int minor;
    public String version;
    public int component;

    public TRComponentVersion() {
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them; changing one side without the
     * other shifts every later field.
     */
    public TRComponentVersion(Parcel parcel) {
        major = parcel.readInt();
        minor = parcel.readInt();
        version = parcel.readString();
        component = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(major);
        parcel.writeInt(minor);
        parcel.writeString(version);
        parcel.writeInt(component);
    }
}
