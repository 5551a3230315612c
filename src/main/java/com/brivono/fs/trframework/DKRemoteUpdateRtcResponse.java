/*
 * Result of setting a lock's clock: only the request, device and error, with both tracking values
 * fixed at null.
 */
package com.brivono.fs.trframework;

public final class DKRemoteUpdateRtcResponse extends DKOperationResponse {

    public static final DKJsonAdapter JSON_ADAPTER = new DKJsonAdapter(12);

    public DKRemoteUpdateRtcResponse(DKOperationRequest request, TRDevice device, TRError error) {
        super(request, device, error, null, null);
    }
}
