/*
 * Finds a lock product's capabilities by parsing each JSON entry of TABLE with JSON_ADAPTER.
 * lookup returns the first entry whose product code and configuration both match. Configuration
 * plays the role of the advertisement's capabilitiesReferenceId.
 */
package com.brivono.fs.trframework;

/**
 * What a lock product can do, found by its product code and configuration (the advertisement's
 * capabilitiesReferenceId) in the table below, which uses the JSON form of JSON_ADAPTER.
 */
public final class ProductCapabilities {

    /**
     * lookup casts whatever this adapter reads to ProductCapabilities, so the adapter has to
     * produce that type.
     */
    public static final DKJsonAdapter JSON_ADAPTER = new DKJsonAdapter(21);

    /** The products this framework knows (values of our own choosing). */
    private static final String[] TABLE = {
            "{\"ProductCode\":\"1A2B\",\"Configuration\":1,\"Description\":\"Lock with install and tethering\",\"WWORMaxMessageSize\":256,\"FirmwareChunkSize\":128,"
                    + "\"Mode4Supported\":true,\"Mode6Supported\":true,\"SecondaryOpenSupported\":true,\"FirmwareImageTypeSupported\":\"Binary\",\"AccessLogFormat\":\"Linked List\","
                    + "\"AdvertisingRateUnits\":\"625 microseconds\",\"TetheringSupported\":true,\"TwoWayOrmsSupported\":true}",
            "{\"ProductCode\":\"1A2B\",\"Configuration\":2,\"Description\":\"Lock without install\",\"WWORMaxMessageSize\":128,\"FirmwareChunkSize\":64,"
                    + "\"Mode4Supported\":true,\"FirmwareImageTypeSupported\":\"S-Record\",\"AccessLogFormat\":\"Indexed List\",\"AdvertisingRateUnits\":\"32 milliseconds\"}"
    };

    /**
     * Read from the table's "ProductCode" text, such as "1A2B". lookup compares it with the
     * caller's int, so both sides need the same conversion.
     */
    public int productCode;
    /**
     * Both table entries share one product code and differ only in this field, so it alone picks
     * between them.
     */
    public int configuration;
    public String description;
    public int wworMaxMessageSize;
    public int firmwareChunkSize;
    public boolean mode4Supported;
    public boolean mode6Supported;
    public boolean mode7Supported;
    public boolean mode8Supported;
    public boolean remoteMcsSupported;
    public boolean hostCommissioningSupported;
    public boolean hostPassthroughSupported;
    public boolean publicKeyStorageLocationsSupported;
    public boolean moduleCodeAuthenticationSupported;
    public boolean accessCodeSupported;
    public boolean secondaryOpenSupported;
    public boolean timedAccessSupported;
    public int numberOfTimedAccessSlots;
    public int flashFlagLocation;
    /**
     * The table gives this as text such as "Binary" or "S-Record". The adapter's mapping decides
     * the int, and the same holds for accessLogFormat and advertisingRateUnits.
     */
    public int firmwareImageType;
    public boolean hostVersioningSupported;
    public int accessLogFormat;
    public int timezoneMemorySize;
    public int advertisingRateUnits;
    public boolean burstAdvertisingRateSupported;
    public boolean lowPowerAdvertisingRateSupported;
    public boolean iBeaconSupported;
    public boolean tetheringSupported;
    public boolean oneWayRmsSupported;
    public boolean oneWayRmsEncryptionSupported;
    public boolean twoWayOrmsSupported;
    public boolean oplSupported;

    /** The table's entry for the product and configuration, or null for an unknown product. */
    public static ProductCapabilities lookup(int productCode, int capabilitiesReferenceId) {
        // Entries are parsed again on every call and tried in table order, so the first match
        // wins. Example: for the "1A2B" product with reference id 2, the first entry fails on
        // configuration 1 and the second is returned. Reference id 3 finds no entry and returns
        // null.
        for (String entry : TABLE) {
            ProductCapabilities capabilities = (ProductCapabilities) JSON_ADAPTER.read(entry);
            if (capabilities.productCode == productCode && capabilities.configuration == capabilitiesReferenceId) {
                return capabilities;
            }
        }
        return null;
    }
}
