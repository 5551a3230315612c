package com.brivono.fs.trframework;

import java.util.ArrayList;

/** Told of each discovered device; error, tracking and the extra tracking list are null from a scan. */
public interface DiscoveryListener {

    void onResult(TRDevice device, TRError error, DKTracking tracking, ArrayList list);
}
