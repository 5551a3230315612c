/*
 * Result of a config write, also Parcelable. The request travels as JSON text through
 * DKWriteConfigRequest's adapter, and the device and error travel as nested parcelables.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

public final class DKWriteConfigResponse extends DKOperationResponse implements Parcelable {

    public static final DKJsonAdapter JSON_ADAPTER = new DKJsonAdapter(17);
    /**
     * Android looks up this static CREATOR to rebuild instances from a parcel.
     */
    public static final Parcelable.Creator CREATOR = new TRParcelCreator(0);

    public DKWriteConfigResponse(DKOperationRequest request, TRDevice device, TRError error) {
        super(request, device, error, null, null);
    }

    /**
     * Reads the fields in the order writeToParcel writes them: request string, device, error.
     * Changing one side without the other misreads the parcel.
     */
    public DKWriteConfigResponse(Parcel parcel) {
        this((DKOperationRequest) DKWriteConfigRequest.JSON_ADAPTER.read(parcel.readString()),
                (TRDevice) parcel.readParcelable(TRDevice.class.getClassLoader()), (TRError) parcel.readParcelable(TRError.class.getClassLoader()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Only a DKWriteConfigRequest is serialized. Any other request type is written as a null
        // string.
        parcel.writeString(request instanceof DKWriteConfigRequest ? DKWriteConfigRequest.JSON_ADAPTER.write(request) : null);
        parcel.writeParcelable(device, flags);
        parcel.writeParcelable(error, flags);
    }
}
