package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the framework's debug log: level (android.util.Log.DEBUG/INFO/WARN/ERROR), where it came from, the
 * event, the device and owner it concerns (0: none), free text, and the time it was written (epoch ms).
 */
public final class TRLogEntry implements Parcelable {
    public static final Parcelable.Creator<TRLogEntry> CREATOR = new TRParcelCreator(11);

    public long id;
    public int level;
    public String originContext;
    public String event;
    public long deviceId;
    public long ownerId;
    public String details;
    public String extra;
    public long timestamp;

    public TRLogEntry() { }

    public TRLogEntry(Parcel parcel) {
        id = parcel.readLong();
        level = parcel.readInt();
        originContext = parcel.readString();
        event = parcel.readString();
        deviceId = parcel.readLong();
        ownerId = parcel.readLong();
        details = parcel.readString();
        extra = parcel.readString();
        timestamp = parcel.readLong();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(id);
        parcel.writeInt(level);
        parcel.writeString(originContext);
        parcel.writeString(event);
        parcel.writeLong(deviceId);
        parcel.writeLong(ownerId);
        parcel.writeString(details);
        parcel.writeString(extra);
        parcel.writeLong(timestamp);
    }
}
