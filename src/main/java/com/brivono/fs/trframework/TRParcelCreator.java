/*
 * One Parcelable.Creator serves many parcelable types and picks the type by the kind given at
 * construction. createFromParcel and newArray use the same numbering, so a creator built with kind
 * 2 reads TRBrokerConfig objects and makes TRBrokerConfig arrays. Any kind outside 0 to 18 falls
 * to AspectRatio.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import com.yalantis.ucrop.model.AspectRatio;

public final class TRParcelCreator implements Parcelable.Creator {

    /**
     * Must match the class the creator is registered for; a mismatch makes unparcelling build the
     * wrong type.
     */
    public final int kind;

    public TRParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        // Each kind calls that type's Parcel constructor, which must read fields in the order the
        // type wrote them.
        switch (this.kind) {
            case 0:
                return new DKWriteConfigResponse(parcel);
            case 1:
                return new TRBeacon(parcel);
            case 2:
                return new TRBrokerConfig(parcel);
            case 3:
                return new TRComponentVersion(parcel);
            case 4:
                return new TRDevice(parcel);
            case 5:
                return new TRDeviceFlashRequest(parcel);
            case 6:
                return new TRDeviceName(parcel);
            case 7:
                return new TRError(parcel);
            case 8:
                return new TRFirmwareImage(parcel);
            case 9:
                return new TRFirmwareSet(parcel);
            case 10:
                return new TRFlashImageProgress(parcel);
            case 11:
                return new TRLogEntry(parcel);
            case 12:
                return new TRMetering(parcel);
            case 13:
                return new TROwner(parcel);
            case 14:
                return new BlePeripheral(parcel);
            case 15:
                return new DeviceStatus(parcel);
            case 16:
                return new DeviceInfo(parcel);
            case 17:
                return new DeviceInfoType(parcel);
            case 18:
                return new DeviceInfoExtra(parcel);
            default:
                return new AspectRatio(parcel);
        }
    }

    /**
     * Android calls newArray to make typed arrays; the element type follows the same numbering as
     * createFromParcel, so kind 14 gives BlePeripheral[i].
     */
    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        switch (this.kind) {
            case 0:
                return new DKWriteConfigResponse[i];
            case 1:
                return new TRBeacon[i];
            case 2:
                return new TRBrokerConfig[i];
            case 3:
                return new TRComponentVersion[i];
            case 4:
                return new TRDevice[i];
            case 5:
                return new TRDeviceFlashRequest[i];
            case 6:
                return new TRDeviceName[i];
            case 7:
                return new TRError[i];
            case 8:
                return new TRFirmwareImage[i];
            case 9:
                return new TRFirmwareSet[i];
            case 10:
                return new TRFlashImageProgress[i];
            case 11:
                return new TRLogEntry[i];
            case 12:
                return new TRMetering[i];
            case 13:
                return new TROwner[i];
            case 14:
                return new BlePeripheral[i];
            case 15:
                return new DeviceStatus[i];
            case 16:
                return new DeviceInfo[i];
            case 17:
                return new DeviceInfoType[i];
            case 18:
                return new DeviceInfoExtra[i];
            default:
                return new AspectRatio[i];
        }
    }
}
