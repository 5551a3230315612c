/*
 * Carries the decoded fields of a lock's advertisement as public mutable fields, which
 * JSON_ADAPTER reads and writes. Primitive fields default to zero or false until they are set.
 */
package com.brivono.fs.trframework;

/** What a lock advertises; productCapabilities is looked up from productCode and capabilitiesReferenceId. */
public final class DKModuleAdvertisement {

    public static final DKJsonAdapter JSON_ADAPTER = new DKJsonAdapter(1);

    public long serialNumber;
    public long systemCode;
    public int statusFlags;
    public int batteryCapacity;
    public String manufacturingCode;
    public String friendlyName;
    public String capabilityBits;
    public int capabilityBitsVersion;
    public int productCode;
    public int capabilitiesReferenceId;
    public int capabilityFlags;
    public boolean isDoorUnlocked;
    public boolean isDoorOpen;
    public boolean isPrivacyDeadboltSet;
    public boolean isRtcResetRequired;
    public boolean supportsCredentialingMode4;
    public boolean supportsCredentialingMode6;
    public boolean supportsCredentialingMode7;
    public boolean supportsCredentialingMode8;
    public boolean isOneWayRmsEnabled;
    public boolean isOneWayRmsEncryptionEnabled;
    public boolean isIBeaconEnabled;
    public boolean isTwoWayOrmsEnabled;
    public boolean isOplEnabled;
    /**
     * This field is boxed, so an event counter can be null, unlike the primitive fields around it.
     */
    public Integer eventCounter;
    /**
     * Stays null until it is assigned. No length is checked here.
     */
    public byte[] encryptedEventData;
    public ProductCapabilities productCapabilities;
}
