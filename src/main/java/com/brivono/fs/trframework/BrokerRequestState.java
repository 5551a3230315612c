package com.brivono.fs.trframework;

import java.util.ArrayList;

/**
 * The state of one request to a lock (also called OpenSession): the device and request, the broker
 * settings copied from TRFramework when it was created (timeouts in ms), the options and what the
 * request read (audit-log records).
 */
public final class BrokerRequestState {
    public TRDevice device;
    public DKOperationRequest request;
    public long commSetupTimeout = 10000;
    public long btleMessageTimeout = 10000;
    public long connectTimeout = 10000;
    public int connectAttempts = 1;
    public TRLocationProvider locationProvider;
    public int postConnectSleepTime;
    public int invalidFrameAckLimit;
    public final Options options = new Options();
    public ArrayList<DKAuditLogRecord> auditLogRecords = new ArrayList<>();

    public BrokerRequestState(DKOperationRequest request) {
        this.request = request;
    }

    public static final class Options {
        /** An audit-log read reads the broker config first. */
        public boolean shouldReadConfig = true;
    }
}
