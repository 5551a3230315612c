package com.brivono.fs.trframework;

/** The app's location source for syncs (TRFramework.setSyncGeoLocationProvider); no member is called yet. */
public interface TRSyncGeoLocationProvider {
}
