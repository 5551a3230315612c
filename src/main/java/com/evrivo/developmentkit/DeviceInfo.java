package com.evrivo.developmentkit;

import android.content.Context;

/** The phone's identifier as hex text. */
public final class DeviceInfo {
    private DeviceInfo() {
    }

    public static String getIdentifier(Context context) {
        return Util.bytesToHex(AppIdentity.getIdBytes(context));
    }
}
