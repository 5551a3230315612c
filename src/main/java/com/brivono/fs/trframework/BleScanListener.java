package com.brivono.fs.trframework;

/** A scan listener; no member of it is called. */
public interface BleScanListener {
}
