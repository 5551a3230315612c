/*
 * Holds a lock's broker config in public fields that callers read and set directly, and moves it
 * as JSON. toJsonObject writes every field under a key of the same name, and fillFromJson reads
 * the same keys back. A Parcel goes through that same pair as one JSON string, so both methods
 * must list the same keys for a round trip to keep every field.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.codehaus.groovy.transform.stc.k_2;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A lock's broker config as the read chain fills it and the write chain sends it: the config
 * entries (16-bit values, entry i at config address i), the calibration answer (with the firmware
 * version and advanced beacon support), the module info, the lock clock and the advanced beacon
 * block (written to memory 4912). A Parcel carries its JSON text.
 */
public final class TRBrokerConfig implements Parcelable {

    public static final Parcelable.Creator CREATOR = new TRParcelCreator(2);

    /**
     * One list instance for the object's life: fillFromJson empties and refills it in place rather
     * than replacing it.
     */
    public ArrayList<Integer> configEntries = new ArrayList<>();
    public boolean hasModule;
    public boolean moduleInfoEnabled;
    public boolean moduleInfoAvailable;
    public int calibration;
    public String firmwareVersion;
    public boolean advancedBeaconSupported;
    public int moduleCode;
    public String moduleInfo;
    /** Epoch ms of the lock clock (KitUtils.lockClockMillis). */
    public long deviceTime;
    public int advancedBeaconHeader;
    public int firstSlotWord;
    public int secondSlotWord;
    public int thirdSlotWord;
    public int firstSlotByte;
    public int secondSlotByte;
    public int thirdSlotByte;

    public TRBrokerConfig() {
    }

    /**
     * The whole config arrives as one JSON string. A null or malformed string, or any failure
     * while filling, is rethrown as IllegalStateException, so a bad parcel fails here instead of
     * yielding a half-filled config.
     */
    public TRBrokerConfig(Parcel parcel) {
        try {
            fillFromJson(new JSONObject(parcel.readString()));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public boolean isAdvancedBeaconSupported() {
        return advancedBeaconSupported;
    }

    /**
     * Returns the stored firmwareVersion unchanged; it stays null until fillFromJson or a caller
     * sets it.
     */
    public String getFirmwareVersionSummary() {
        return firmwareVersion;
    }

    /**
     * Every scalar field is overwritten rather than merged, so a reused config keeps nothing from
     * its earlier contents.
     */
    public void fillFromJson(JSONObject json) {
        // Clearing first keeps a second fill from appending to the entries of the first.
        configEntries.clear();
        JSONArray entries = k_2.H0("configEntries", json);
        // When the array is absent, the null check ends the loop at once and the list stays empty.
        // optInt gives 0 for an element that is not a number, so [5, "x"] yields [5, 0].
        for (int i = 0; entries != null && i < entries.length(); i++) {
            configEntries.add(Integer.valueOf(entries.optInt(i)));
        }
        hasModule = k_2.E("hasModule", json);
        moduleInfoEnabled = k_2.E("moduleInfoEnabled", json);
        moduleInfoAvailable = k_2.E("moduleInfoAvailable", json);
        calibration = k_2.V(json, "calibration", 0);
        firmwareVersion = k_2.o(json, "firmwareVersion", null);
        advancedBeaconSupported = k_2.E("advancedBeaconSupported", json);
        moduleCode = k_2.V(json, "moduleCode", 0);
        moduleInfo = k_2.o(json, "moduleInfo", null);
        deviceTime = k_2.e(0L, "deviceTime", json);
        advancedBeaconHeader = k_2.V(json, "advancedBeaconHeader", 0);
        firstSlotWord = k_2.V(json, "firstSlotWord", 0);
        secondSlotWord = k_2.V(json, "secondSlotWord", 0);
        thirdSlotWord = k_2.V(json, "thirdSlotWord", 0);
        firstSlotByte = k_2.V(json, "firstSlotByte", 0);
        secondSlotByte = k_2.V(json, "secondSlotByte", 0);
        thirdSlotByte = k_2.V(json, "thirdSlotByte", 0);
    }

    /**
     * Builds a fresh object with all fields under the keys fillFromJson reads, so
     * fillFromJson(toJsonObject()) restores the same values; a new field needs adding in both
     * methods.
     */
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        k_2.B(json, "configEntries", new JSONArray(configEntries));
        k_2.B(json, "hasModule", Boolean.valueOf(hasModule));
        k_2.B(json, "moduleInfoEnabled", Boolean.valueOf(moduleInfoEnabled));
        k_2.B(json, "moduleInfoAvailable", Boolean.valueOf(moduleInfoAvailable));
        k_2.B(json, "calibration", Integer.valueOf(calibration));
        k_2.B(json, "firmwareVersion", firmwareVersion);
        k_2.B(json, "advancedBeaconSupported", Boolean.valueOf(advancedBeaconSupported));
        k_2.B(json, "moduleCode", Integer.valueOf(moduleCode));
        k_2.B(json, "moduleInfo", moduleInfo);
        k_2.B(json, "deviceTime", Long.valueOf(deviceTime));
        k_2.B(json, "advancedBeaconHeader", Integer.valueOf(advancedBeaconHeader));
        k_2.B(json, "firstSlotWord", Integer.valueOf(firstSlotWord));
        k_2.B(json, "secondSlotWord", Integer.valueOf(secondSlotWord));
        k_2.B(json, "thirdSlotWord", Integer.valueOf(thirdSlotWord));
        k_2.B(json, "firstSlotByte", Integer.valueOf(firstSlotByte));
        k_2.B(json, "secondSlotByte", Integer.valueOf(secondSlotByte));
        k_2.B(json, "thirdSlotByte", Integer.valueOf(thirdSlotByte));
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes the single string that the Parcel constructor reads back.
        parcel.writeString(toJsonObject().toString());
    }
}
