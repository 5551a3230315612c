package com.brivono.fs.trframework;

/** Opens a lock by its secondary open, reading the broker config first. */
public final class DKSecondaryOpenRequest extends DKOperationRequest {

    public static final DKJsonAdapter JSON_ADAPTER = new DKJsonAdapter(13);

    public DKSecondaryOpenRequest() {
    }
}
