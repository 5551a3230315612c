package com.brivono.fs.trframework;

/** The app's location source for operations (TRFramework.setLocationProvider); no member is called yet. */
public interface TRLocationProvider {
}
