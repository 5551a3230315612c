package com.brivono.fs.trframework;

/** Server features, by the server API version that brings them (TRFramework.hasFeature). */
public enum TRFeature {
    BeaconLogging,
    GeolocationSync,
    PublicKeys,
    BinaryFirmwareSets
}
