/*
 * Abstract discovery listener; subclasses receive the device, the error, the tracking data and the
 * result list.
 */
package com.brivono.fs.trframework;

import java.util.ArrayList;

public abstract class DiscoveryCallback implements DiscoveryListener {

    public abstract void onResult(TRDevice device, TRError error, DKTracking tracking, ArrayList list);
}
