package com.brivono.fs.trframework;

/**
 * What a sync with the server brings. A full sync brings everything the server holds for the
 * phone's credential.
 */
public enum TRSyncType {
    TRSyncTypeFull
}
