/*
 * Result of a primary open. It adds no fields and passes the request, device, error and both
 * tracking values to DKOperationResponse.
 */
package com.brivono.fs.trframework;

import java.util.ArrayList;

public final class DKPrimaryOpenResponse extends DKOperationResponse {

    public static final DKJsonAdapter JSON_ADAPTER = new DKJsonAdapter(6);

    public DKPrimaryOpenResponse(DKOperationRequest request, TRDevice device, TRError error, DKTracking tracking, ArrayList extraTrackingList) {
        super(request, device, error, tracking, extraTrackingList);
    }
}
