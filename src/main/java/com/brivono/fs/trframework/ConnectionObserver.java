package com.brivono.fs.trframework;

/** Declared as a field of GattConnectionManager; nothing calls it. */
public interface ConnectionObserver {
}
