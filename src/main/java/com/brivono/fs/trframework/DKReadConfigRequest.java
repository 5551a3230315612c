/*
 * Request to read a lock's broker config. It adds no fields, so its JSON form is exactly the base
 * request's.
 */
package com.brivono.fs.trframework;

/** Reads a lock's broker config. */
public final class DKReadConfigRequest extends DKOperationRequest {

    public static final DKJsonAdapter JSON_ADAPTER = new DKJsonAdapter(9);

    public DKReadConfigRequest() {
    }

    public DKReadConfigRequest(TRDevice device, DKOperationAuthentication pin) {
        super(device, pin);
    }
}
