package com.brivono.fs.trframework;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The lock's advertisement, in one place. The code holds no layout of it, so this is our own:
 * manufacturer-specific data (AD type 0xFF) under company id 0xFFFF, little-endian:
 * <pre>
 *  0  u32 serialNumber          12 u8  capabilitiesReferenceId
 *  4  u32 systemCode            13 u8  capabilityBitsVersion
 *  8  u8  statusFlags           14 u16 capabilityFlags
 *  9  u8  batteryCapacity       16 u16 eventCounter
 * 10  u16 productCode           18 4 ASCII bytes manufacturingCode
 * 22.. encryptedEventData (absent when empty)
 * </pre>
 * statusFlags bits 0-3: door unlocked, door open, privacy deadbolt set, RTC reset required.
 * capabilityFlags bits 0-8: credentialing modes 4, 6, 7, 8, one-way RMS, its encryption, iBeacon,
 * two-way ORMS, OPL. friendlyName is the advertised local name. As a filter it ignores for the
 * rest of the scan a peripheral without this company's data, and once one whose data is short.
 */
public final class AdvertisementParser implements PeripheralFilter {

    public static final int COMPANY_ID = 0xFFFF;
    public static final int MIN_LENGTH = 22;

    @Override
    public PeripheralFilterResult filter(BlePeripheral peripheral) {
        byte[] data = field(peripheral.scanRecord, 0xFF);
        if (data == null) {
            return PeripheralFilterResult.IgnoreForever;
        }
        return data.length < MIN_LENGTH ? PeripheralFilterResult.IgnoreOnce : PeripheralFilterResult.Discover;
    }

    /**
     * The data of the first AD structure of the type (for 0xFF: of this company, without the id),
     * or null.
     */
    public static byte[] field(byte[] scanRecord, int type) {
        int i = 0;
        while (scanRecord != null && i + 1 < scanRecord.length) {
            int length = scanRecord[i] & 0xFF;
            if (length == 0 || i + 1 + length > scanRecord.length) {
                return null;
            }
            if ((scanRecord[i + 1] & 0xFF) == type) {
                if (type != 0xFF) {
                    return Arrays.copyOfRange(scanRecord, i + 2, i + 1 + length);
                }
                if (length >= 3 && u16(scanRecord, i + 2) == COMPANY_ID) {
                    return Arrays.copyOfRange(scanRecord, i + 4, i + 1 + length);
                }
            }
            i += 1 + length;
        }
        return null;
    }

    /** The advertisement of a scan record, or null when it carries none of this layout. */
    public static DKModuleAdvertisement parse(byte[] scanRecord) {
        byte[] d = field(scanRecord, 0xFF);
        if (d == null || d.length < MIN_LENGTH) {
            return null;
        }
        DKModuleAdvertisement ad = new DKModuleAdvertisement();
        ad.serialNumber = u16(d, 0) | (long) u16(d, 2) << 16;
        ad.systemCode = u16(d, 4) | (long) u16(d, 6) << 16;
        int status = d[8] & 0xFF;
        ad.statusFlags = status;
        ad.isDoorUnlocked = (status & 1) != 0;
        ad.isDoorOpen = (status & 2) != 0;
        ad.isPrivacyDeadboltSet = (status & 4) != 0;
        ad.isRtcResetRequired = (status & 8) != 0;
        ad.batteryCapacity = d[9] & 0xFF;
        ad.productCode = u16(d, 10);
        ad.capabilitiesReferenceId = d[12] & 0xFF;
        ad.capabilityBitsVersion = d[13] & 0xFF;
        int flags = u16(d, 14);
        ad.capabilityFlags = flags;
        ad.capabilityBits = Integer.toBinaryString(flags);
        ad.supportsCredentialingMode4 = (flags & 1) != 0;
        ad.supportsCredentialingMode6 = (flags & 2) != 0;
        ad.supportsCredentialingMode7 = (flags & 4) != 0;
        ad.supportsCredentialingMode8 = (flags & 8) != 0;
        ad.isOneWayRmsEnabled = (flags & 16) != 0;
        ad.isOneWayRmsEncryptionEnabled = (flags & 32) != 0;
        ad.isIBeaconEnabled = (flags & 64) != 0;
        ad.isTwoWayOrmsEnabled = (flags & 128) != 0;
        ad.isOplEnabled = (flags & 256) != 0;
        ad.eventCounter = u16(d, 16);
        ad.manufacturingCode = new String(d, 18, 4, StandardCharsets.US_ASCII);
        ad.encryptedEventData = d.length > MIN_LENGTH ? Arrays.copyOfRange(d, MIN_LENGTH, d.length) : null;
        byte[] name = field(scanRecord, 0x09);
        ad.friendlyName = name != null ? new String(name, StandardCharsets.UTF_8) : null;
        ad.productCapabilities = ProductCapabilities.lookup(ad.productCode, ad.capabilitiesReferenceId);
        return ad;
    }

    private static int u16(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8;
    }
}
