/*
 * Result of reading a broker config. Tracking and the extra tracking list are always null, because
 * the constructor passes null for both.
 */
package com.brivono.fs.trframework;

public final class DKReadConfigResponse extends DKOperationResponse {

    public static final DKJsonAdapter JSON_ADAPTER = new DKJsonAdapter(10);

    public final TRBrokerConfig brokerConfig;

    public DKReadConfigResponse(DKOperationRequest request, TRDevice device, TRError error, TRBrokerConfig brokerConfig) {
        super(request, device, error, null, null);
        this.brokerConfig = brokerConfig;
    }
}
