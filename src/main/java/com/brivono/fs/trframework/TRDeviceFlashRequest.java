package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Flashes firmwareSet (from the library; ServerClient.readFirmwareImage gives an image's bytes) onto
 * a lock; see TRFramework.flashFirmware and cancelFlash. progress runs from 0 to 1.
 */
public final class TRDeviceFlashRequest extends DKOperationRequest implements Parcelable {

    public static final Parcelable.Creator CREATOR = new TRParcelCreator(5);

    public enum State {
        NotStarted,
        InProgress,
        Complete
    }

    public TRFirmwareSet firmwareSet;
    public State state = State.NotStarted;
    public float progress;
    /** Set and cleared under the request's monitor. */
    public boolean cancelled;

    public TRDeviceFlashRequest(TRDevice device, TRFirmwareSet firmwareSet) {
        super(device);
        this.firmwareSet = firmwareSet;
    }

    public TRDeviceFlashRequest(Parcel parcel) {
        this((TRDevice) parcel.readParcelable(TRDevice.class.getClassLoader()), (TRFirmwareSet) parcel.readParcelable(TRFirmwareSet.class.getClassLoader()));
        pin = (DKOperationAuthentication) DKOperationAuthentication.JSON_ADAPTER.read(parcel.readString());
        state = State.valueOf(parcel.readString());
        cancelled = parcel.readInt() != 0;
        progress = parcel.readFloat();
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    /** The first missing input as an invalid-argument error, or null when the request can run. */
    public TRError validateInputs() {
        if (device == null) return TRError.invalidArgument("device", "device is nil");
        if (pin == null || pin.code == null) return TRError.invalidArgument("pin", "pin is nil");
        if (firmwareSet == null || firmwareSet.images.isEmpty()) return TRError.invalidArgument("firmwareSet", "firmwareSet has no images");
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(device, flags);
        parcel.writeParcelable(firmwareSet, flags);
        parcel.writeString(DKOperationAuthentication.JSON_ADAPTER.write(pin));
        parcel.writeString(state.name());
        parcel.writeInt(cancelled ? 1 : 0);
        parcel.writeFloat(progress);
    }
}
