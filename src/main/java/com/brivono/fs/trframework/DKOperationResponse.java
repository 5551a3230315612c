package com.brivono.fs.trframework;

import java.util.ArrayList;

/** The outcome of an operation: the request, the device, the error (null on success) and the tracking. */
public class DKOperationResponse {

    public static final DKJsonAdapter JSON_ADAPTER = new DKJsonAdapter(4);

    public final DKOperationRequest request;
    public final TRDevice device;
    public final TRError error;
    public final DKTracking tracking;
    public final ArrayList extraTrackingList;

    public DKOperationResponse(DKOperationRequest request, TRDevice device, TRError error, DKTracking tracking, ArrayList extraTrackingList) {
        this.request = request;
        this.device = device;
        this.error = error;
        this.tracking = tracking;
        this.extraTrackingList = extraTrackingList;
    }
}
