package com.brivono.fs.trframework;

/**
 * Told the outcome of a config read: the config, the error (null on success) and the tracking.
 */
public interface ConfigResultListener {
    void onConfigResult(TRBrokerConfig config, TRError error, DKTracking tracking);
}
