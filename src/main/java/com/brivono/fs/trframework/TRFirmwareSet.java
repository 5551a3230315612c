/*
 * Groups a product's firmware images with the set's name, version, source, product and guid. It is
 * parcelled as those five strings followed by the typed image list.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/** A firmware bundle for one product: its names and its images. */
public final class TRFirmwareSet implements Parcelable {

    public static final DKJsonAdapter JSON_ADAPTER = new DKJsonAdapter(20);
    public static final Parcelable.Creator CREATOR = new TRParcelCreator(9);

    public String name;
    public String version;
    public String source;
    public String product;
    public String guid;
    /**
     * Final and filled in place by the Parcel constructor; TRDeviceFlashRequest.validateInputs
     * rejects a set whose list is empty.
     */
    public final ArrayList<TRFirmwareImage> images = new ArrayList<>();

    public TRFirmwareSet() {
    }

    public TRFirmwareSet(Parcel parcel) {
        name = parcel.readString();
        version = parcel.readString();
        source = parcel.readString();
        product = parcel.readString();
        guid = parcel.readString();
        // Rebuilds each image through TRFirmwareImage.CREATOR, matching the writeTypedList call in
        // writeToParcel.
        parcel.readTypedList(images, TRFirmwareImage.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name);
        parcel.writeString(version);
        parcel.writeString(source);
        parcel.writeString(product);
        parcel.writeString(guid);
        parcel.writeTypedList(images);
    }
}
