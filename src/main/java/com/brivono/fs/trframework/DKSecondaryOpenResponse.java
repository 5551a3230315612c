/*
 * Result of a secondary open. It keeps the base response's tracking and extra tracking and adds
 * the broker config, which the constructor stores once.
 */
package com.brivono.fs.trframework;

import java.util.ArrayList;

public final class DKSecondaryOpenResponse extends DKOperationResponse {

    public static final DKJsonAdapter JSON_ADAPTER = new DKJsonAdapter(14);

    public final TRBrokerConfig brokerConfig;

    public DKSecondaryOpenResponse(DKOperationRequest request, TRDevice device, TRError error, TRBrokerConfig brokerConfig,
                                   DKTracking tracking, ArrayList extraTrackingList) {
        super(request, device, error, tracking, extraTrackingList);
        this.brokerConfig = brokerConfig;
    }
}
