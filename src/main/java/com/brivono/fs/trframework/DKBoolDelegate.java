package com.brivono.fs.trframework;

/**
 * Told on the main thread whether an operation succeeded (powerCycleBluetooth).
 */
public interface DKBoolDelegate {
    void onComplete(boolean success);
}
