package com.brivono.fs.trframework;

/** A hex payload to write to a lock (TRFramework.updatePayload). */
public final class TRPayloadRequest {

    public final String payload;

    public TRPayloadRequest(String payload) {
        this.payload = payload;
    }
}
