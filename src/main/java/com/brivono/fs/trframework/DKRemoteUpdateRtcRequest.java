/*
 * Request to set a lock's clock. Its constructor takes only the device and leaves the pin null,
 * and it keeps the base JSON form.
 */
package com.brivono.fs.trframework;

/** Sets a lock's clock. */
public final class DKRemoteUpdateRtcRequest extends DKOperationRequest {

    public static final DKJsonAdapter JSON_ADAPTER = new DKJsonAdapter(11);

    public DKRemoteUpdateRtcRequest() {
    }

    public DKRemoteUpdateRtcRequest(TRDevice device) {
        super(device);
    }
}
