package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.groovy.transform.stc.k_2;
import org.json.JSONObject;

/**
 * A lock found by discovery: its peripheral, what it advertised, the signal strength, and the
 * install info an install attaches. In JSON the device is the keys "advertisement" and "rssi" of
 * the object it sits in (a response writes them beside "request").
 */
public final class TRDevice implements Parcelable {

    public static final Parcelable.Creator CREATOR = new TRParcelCreator(4);

    public enum TRDeviceConnectionState {
        Disconnected,
        Connecting,
        Connected,
        Tethered
    }

    public BleConnection bleConnection;
    public DKModuleAdvertisement advertisement;
    public int rssi;
    public InstallInfo installInfo;
    /** Set by the broker engine as the link changes. */
    public TRDeviceConnectionState connectionState = TRDeviceConnectionState.Disconnected;

    public TRDevice(BleConnection bleConnection, DKModuleAdvertisement advertisement, int rssi) {
        this.bleConnection = bleConnection;
        this.advertisement = advertisement;
        this.rssi = rssi;
    }

    public TRDevice(Parcel parcel) {
        this((BleConnection) parcel.readParcelable(BleConnection.class.getClassLoader()),
                (DKModuleAdvertisement) DKModuleAdvertisement.JSON_ADAPTER.read(parcel.readString()), parcel.readInt());
        connectionState = TRDeviceConnectionState.valueOf(parcel.readString());
    }

    /** The device whose keys toJsonObject put into json; null when json holds none. */
    public static TRDevice fromJsonObject(JSONObject json) {
        if (json == null || !(json.has("advertisement") || json.has("rssi"))) return null;
        JSONObject advertisementJson = k_2.J0("advertisement", json);
        return new TRDevice(null, advertisementJson == null ? null : (DKModuleAdvertisement) DKModuleAdvertisement.JSON_ADAPTER.fromJson(advertisementJson), k_2.V(json, "rssi", 0));
    }

    /** Puts the device's keys into json and returns it. */
    public JSONObject toJsonObject(JSONObject json) {
        k_2.B(json, "advertisement", advertisement == null ? null : DKModuleAdvertisement.JSON_ADAPTER.toJson(advertisement));
        k_2.B(json, "rssi", Integer.valueOf(rssi));
        return json;
    }

    public TRDeviceConnectionState getConnectionState() {
        return connectionState;
    }

    /** The product (looked up from the advertised product code) can install in credentialing mode 6. */
    public boolean supportsMode6() {
        ProductCapabilities capabilities = capabilities();
        return capabilities != null && capabilities.mode6Supported;
    }

    public boolean isTetheringSupported() {
        ProductCapabilities capabilities = capabilities();
        return capabilities != null && capabilities.tetheringSupported;
    }

    /** Taken from the advertisement's two-way ORMS flag (the lock relays through the phone). */
    public boolean isTetheringEnabled() {
        return advertisement != null && advertisement.isTwoWayOrmsEnabled;
    }

    private ProductCapabilities capabilities() {
        return advertisement == null ? null : advertisement.productCapabilities;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(bleConnection, flags);
        parcel.writeString(DKModuleAdvertisement.JSON_ADAPTER.write(advertisement));
        parcel.writeInt(rssi);
        parcel.writeString(connectionState.name());
    }
}
