/*
 * Mutable record of one lock operation, which JSON_ADAPTER converts. Fields that are not set keep
 * their defaults.
 */
package com.brivono.fs.trframework;

/** The tracking record of one operation on a lock. */
public final class DKTracking {

    public static final DKJsonAdapter JSON_ADAPTER = new DKJsonAdapter(15);
    public static final DKDownloadType DEFAULT_DOWNLOAD_TYPE = DKDownloadType.None;
    /**
     * One shared empty array is the starting value of every instance. To give a battery status,
     * assign a new array to the field.
     */
    public static final byte[] DEFAULT_BATTERY_STATUS = new byte[0];

    public long keySerial;
    public int operationCode;
    public long deviceSerial;
    public long keyTimestamp;
    public long deviceSystemCode;
    /**
     * The location values are boxed, so they can be null, unlike the primitive fields.
     */
    public Double latitude;
    public Double longitude;
    public Double locationAccuracy;
    public long locationTimestamp;
    public long remoteProgrammingId;
    public String keyInfo;
    public long activityDate;
    /**
     * Starts at None, not null.
     */
    public DKDownloadType downloadType = DEFAULT_DOWNLOAD_TYPE;
    public byte[] deviceBatteryStatus = DEFAULT_BATTERY_STATUS;
    public int checksum;
    public long keySystemCode;
    public long brokerReferenceTime;
}
