package com.brivono.fs.trframework;

/** Reads a lock's audit log. */
public final class DKReadAuditLogRequest extends DKOperationRequest {

    public static final DKJsonAdapter JSON_ADAPTER = new DKJsonAdapter(7);

    public DKReadAuditLogRequest() {
    }
}
