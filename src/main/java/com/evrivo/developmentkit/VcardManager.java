package com.evrivo.developmentkit;

import java.util.ArrayList;

/**
 * The cards the phone holds. getMatchingCards returns the cards whose site code is the reader's
 * (the hands-free flag is not used yet);
 * busy is set while an access runs.
 */
public class VcardManager {
    public final ArrayList cards = new ArrayList();
    public volatile boolean busy;

    public ArrayList getMatchingCards(BleDevice device, boolean handsFree) {
        ArrayList result = new ArrayList();
        if (device == null) return result;
        String site = "" + Util.toUnsigned(device.siteCode);
        for (Object o : cards) {
            if (o instanceof Vcard && site.equals(((Vcard) o).getSiteCode())) result.add(o);
        }
        return result;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }
}
