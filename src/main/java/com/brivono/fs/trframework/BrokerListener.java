package com.brivono.fs.trframework;

/**
 * Told the broker config a read chain filled and the chain's status (0 success).
 */
public interface BrokerListener {
    void onBrokerConfig(TRBrokerConfig config, int status);
}
