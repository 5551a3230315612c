/*
 * Extends the base response with two references that the constructor sets once. Both are untyped
 * ArrayLists, and this code does not fix their element types.
 */
package com.brivono.fs.trframework;

import java.util.ArrayList;

/** The audit log read, with the broker config when it was read first. */
public final class DKReadAuditLogResponse extends DKOperationResponse {

    public static final DKJsonAdapter JSON_ADAPTER = new DKJsonAdapter(8);

    public final TRBrokerConfig brokerConfig;
    /**
     * The list is stored as given, not copied, so a caller that changes the list changes what this
     * response reports.
     */
    public final ArrayList auditLogRecords;

    public DKReadAuditLogResponse(DKOperationRequest request, TRDevice device, TRError error, TRBrokerConfig brokerConfig,
                                  DKTracking tracking, ArrayList extraTrackingList, ArrayList auditLogRecords) {
        super(request, device, error, tracking, extraTrackingList);
        this.brokerConfig = brokerConfig;
        this.auditLogRecords = auditLogRecords;
    }
}
