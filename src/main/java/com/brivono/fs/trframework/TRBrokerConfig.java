package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Locale;

import org.codehaus.groovy.transform.stc.k_2;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A lock's broker config as the read chain fills it and the write chain sends it: the config
 * entries (16-bit values), the module flags, the lock clock, the advanced beacon block (written to
 * memory 4912) and the firmware component versions. A Parcel carries its JSON text.
 */
public final class TRBrokerConfig implements Parcelable {

    public static final Parcelable.Creator CREATOR = new TRParcelCreator(2);

    public ArrayList<Integer> configEntries = new ArrayList<>();
    public boolean hasModule;
    public boolean moduleInfoEnabled;
    public boolean moduleInfoAvailable;
    /** Epoch ms of the lock clock (o_2.Q). */
    public long deviceTime;
    /** 0 when the lock has no advanced beacon block. */
    public int advancedBeaconHeader;
    public int firstSlotWord;
    public int secondSlotWord;
    public int thirdSlotWord;
    public int firstSlotByte;
    public int secondSlotByte;
    public int thirdSlotByte;
    public ArrayList firmwareVersions = new ArrayList();

    public TRBrokerConfig() {
    }

    public TRBrokerConfig(Parcel parcel) {
        try {
            fillFromJson(new JSONObject(parcel.readString()));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public boolean isAdvancedBeaconSupported() {
        return advancedBeaconHeader != 0;
    }

    /** "component:version" of each firmware component, comma-separated. */
    public String getFirmwareVersionSummary() {
        StringBuilder summary = new StringBuilder();
        for (Object item : firmwareVersions) {
            TRComponentVersion version = (TRComponentVersion) item;
            summary.append(summary.length() > 0 ? "," : "").append(String.format(Locale.US, "%d:%s", version.component, version.version));
        }
        return summary.toString();
    }

    public void fillFromJson(JSONObject json) {
        configEntries.clear();
        JSONArray entries = k_2.H0("configEntries", json);
        for (int i = 0; entries != null && i < entries.length(); i++) {
            configEntries.add(Integer.valueOf(entries.optInt(i)));
        }
        hasModule = k_2.E("hasModule", json);
        moduleInfoEnabled = k_2.E("moduleInfoEnabled", json);
        moduleInfoAvailable = k_2.E("moduleInfoAvailable", json);
        deviceTime = k_2.e(0L, "deviceTime", json);
        advancedBeaconHeader = k_2.V(json, "advancedBeaconHeader", 0);
        firstSlotWord = k_2.V(json, "firstSlotWord", 0);
        secondSlotWord = k_2.V(json, "secondSlotWord", 0);
        thirdSlotWord = k_2.V(json, "thirdSlotWord", 0);
        firstSlotByte = k_2.V(json, "firstSlotByte", 0);
        secondSlotByte = k_2.V(json, "secondSlotByte", 0);
        thirdSlotByte = k_2.V(json, "thirdSlotByte", 0);
        firmwareVersions = TRComponentVersion.JSON_ADAPTER.l(k_2.H0("firmwareVersions", json));
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        k_2.B(json, "configEntries", new JSONArray(configEntries));
        k_2.B(json, "hasModule", Boolean.valueOf(hasModule));
        k_2.B(json, "moduleInfoEnabled", Boolean.valueOf(moduleInfoEnabled));
        k_2.B(json, "moduleInfoAvailable", Boolean.valueOf(moduleInfoAvailable));
        k_2.B(json, "deviceTime", Long.valueOf(deviceTime));
        k_2.B(json, "advancedBeaconHeader", Integer.valueOf(advancedBeaconHeader));
        k_2.B(json, "firstSlotWord", Integer.valueOf(firstSlotWord));
        k_2.B(json, "secondSlotWord", Integer.valueOf(secondSlotWord));
        k_2.B(json, "thirdSlotWord", Integer.valueOf(thirdSlotWord));
        k_2.B(json, "firstSlotByte", Integer.valueOf(firstSlotByte));
        k_2.B(json, "secondSlotByte", Integer.valueOf(secondSlotByte));
        k_2.B(json, "thirdSlotByte", Integer.valueOf(thirdSlotByte));
        k_2.B(json, "firmwareVersions", TRComponentVersion.JSON_ADAPTER.m(firmwareVersions));
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(toJsonObject().toString());
    }
}
