/*
 * Holds one audit-log entry as plain mutable fields, which its shared JSON_ADAPTER converts to and
 * from JSON.
 */
package com.brivono.fs.trframework;

/** One entry of a lock's audit log. */
public final class DKAuditLogRecord {

    public static final DKJsonAdapter JSON_ADAPTER = new DKJsonAdapter(0);

    public long deviceSerial;
    public long keySerial;
    public long deviceTimestamp;
    public String keyInfoString;
    public long keyReadTime;
    public int operationCode;
    public int checksum;
    public long keySystemCode;
    public long brokerReferenceTime;
}
