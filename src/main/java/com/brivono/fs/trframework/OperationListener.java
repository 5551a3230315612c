package com.brivono.fs.trframework;

/**
 * Told the end of an audit-log read: the broker config read with it (null when not read) and the
 * error (null on success). The records are in the request state.
 */
public interface OperationListener {
    void onOperationComplete(TRBrokerConfig config, TRError error);
}
