/*
 * These tests check that the model types survive the two ways the framework serializes them: JSON
 * through DKJsonAdapter, and Android Parcels through each type's public CREATOR. The factory
 * methods at the bottom build one fully populated device, broker config, tracking record and
 * firmware set, so every test works on the same content. Each round trip writes a value, reads it
 * back and writes the copy again, then compares the two written forms instead of checking fields
 * one by one. A third test covers lenient reading of partial or unknown JSON values.
 */
package com.brivono.fs.trframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies working Parcel and org.json classes on the JVM, so these model tests run
 * without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

  @Test
  public void jsonAdapterRoundTripsEachVariant() throws Exception {
    TRDevice device = device();
    DKOperationAuthentication pin = new DKOperationAuthentication("1234", "99", 3);
    TRError error = TRError.invalidArgument("pin", "pin is nil");
    TRBrokerConfig config = config();
    DKTracking tracking = tracking();
    ArrayList<DKTracking> extra = new ArrayList<>(Arrays.asList(tracking(), tracking()));
    DKAuditLogRecord record = new DKAuditLogRecord();
    // Every audit-record field gets its own value, so two swapped fields would change the
    // rewritten JSON.
    record.deviceSerial = 11; record.keySerial = 12; record.deviceTimestamp = 13; record.keyInfoString = "k";
    record.keyReadTime = 14; record.operationCode = 2; record.checksum = 15; record.keySystemCode = 16; record.brokerReferenceTime = 17;
    DKOperationRequest request = new DKOperationRequest(device, pin);
    // Sets a flag away from its default, so the written JSON has to carry it.
    request.useTethering = true;
    DKReadAuditLogRequest auditRequest = fill(new DKReadAuditLogRequest(), device, pin);
    DKReadConfigRequest readRequest = new DKReadConfigRequest(device, pin);
    DKRemoteUpdateRtcRequest rtcRequest = new DKRemoteUpdateRtcRequest(device);
    DKSecondaryOpenRequest secondaryRequest = fill(new DKSecondaryOpenRequest(), device, pin);
    DKWriteConfigRequest writeRequest = new DKWriteConfigRequest(device, pin, config);
    DKPrimaryOpenRequest openRequest = new DKPrimaryOpenRequest(device, DKOperationAuthentication.userPin("55"), true);
    TRFirmwareSet set = firmwareSet();

    // Each element is written and read by a DKJsonAdapter built from its own index, so reordering
    // or inserting an entry changes which adapter a value meets. The null errors and null extra
    // lists on some responses bring absent fields into the round trip.
    Object[] variants = {
        record, device.advertisement, pin, request,
        new DKOperationResponse(request, device, error, tracking, extra),
        openRequest, new DKPrimaryOpenResponse(openRequest, device, null, tracking, null),
        auditRequest, new DKReadAuditLogResponse(auditRequest, device, error, config, tracking, extra, new ArrayList<>(Arrays.asList(record))),
        readRequest, new DKReadConfigResponse(readRequest, device, null, config),
        rtcRequest, new DKRemoteUpdateRtcResponse(rtcRequest, device, error),
        secondaryRequest, new DKSecondaryOpenResponse(secondaryRequest, device, null, config, tracking, extra),
        tracking, writeRequest, new DKWriteConfigResponse(writeRequest, device, error),
        set.images.get(0).componentVersion, set.images.get(0), set,
        ProductCapabilities.lookup(0x1A2B, 1)};
    Object[] read = new Object[variants.length];
    for (int i = 0; i < variants.length; i++) {
      DKJsonAdapter adapter = new DKJsonAdapter(i);
      String written = adapter.toJson(variants[i]).toString();
      read[i] = adapter.fromJson(new JSONObject(written));
      // A read that returns a different class fails here, before the text comparison.
      assertEquals("variant " + i, variants[i].getClass(), read[i].getClass());
      // The comparison is on text, so it holds only while toJson writes equal content with its
      // keys in the same order.
      assertEquals("variant " + i, written, adapter.toJson(read[i]).toString());
    }
    // The response keeps its device and error; the advertisement gets its capabilities back from the table.
    DKReadAuditLogResponse auditResponse = (DKReadAuditLogResponse) read[8];
    // Indices 1, 8 and 14 are the positions of the advertisement, the audit-log response and the
    // secondary-open response in variants; they shift if the array changes. 4242 is the serial set
    // in device().
    assertEquals(4242L, auditResponse.device.advertisement.serialNumber);
    assertEquals(TRFrameworkError.TRFrameworkErrorInvalidArgument, auditResponse.error.code);
    assertEquals("pin", auditResponse.error.details.get("argument"));
    assertTrue(((DKModuleAdvertisement) read[1]).productCapabilities.mode6Supported);
    assertTrue(((DKReadAuditLogResponse) read[8]).device.supportsMode6());
    // List equals compares element by element, so 1, 515 and 65535 must come back in the same
    // order.
    assertEquals(config.configEntries, ((DKSecondaryOpenResponse) read[14]).brokerConfig.configEntries);
  }

  @Test
  public void parcelCreatorReadsBackEachKindTheTypeWrote() throws Exception {
    // The error carries a Throwable cause and an empty details map, so both reach writeToParcel.
    TRError error = new TRError(TRFrameworkError.TRFrameworkErrorUserCancelled, "why", "cancelled", new IllegalStateException("x"), new HashMap<>());
    TRDeviceFlashRequest flash = new TRDeviceFlashRequest(device(), firmwareSet());
    flash.pin = DKOperationAuthentication.userPin("1234");
    flash.state = TRDeviceFlashRequest.State.Complete;
    flash.progress = 0.5f;
    DeviceInfoExtra extra = new DeviceInfoExtra();
    extra.setComplete(true);
    TRFirmwareSet set = firmwareSet();
    Parcelable[] values = {
        new DKWriteConfigResponse(new DKWriteConfigRequest(device(), null, config()), device(), error),
        config(), set.images.get(0).componentVersion, device(), flash, error, set.images.get(0), set,
        new TRFlashImageProgress(), new DeviceStatus(), new DeviceInfo(), new DeviceInfoType(), extra};
    for (Parcelable value : values) {
      // getField finds only public fields and throws NoSuchFieldException when CREATOR is missing,
      // which fails the test; get(null) works because CREATOR is static.
      Parcelable.Creator creator = (Parcelable.Creator) value.getClass().getField("CREATOR").get(null);
      byte[] written = marshall(value);
      Parcel parcel = Parcel.obtain();
      parcel.unmarshall(written, 0, written.length);
      // unmarshall leaves the position at the end of the data, so without this rewind
      // createFromParcel would read past everything written.
      parcel.setDataPosition(0);
      Object read = creator.createFromParcel(parcel);
      assertEquals(value.getClass(), read.getClass());
      // newArray(1) must return an array of the exact type, for example TRDevice[] for a TRDevice.
      assertEquals(value.getClass(), creator.newArray(1).getClass().getComponentType());
      // Byte equality of the second write catches any field lost or changed by createFromParcel;
      // the class name labels the failing kind.
      assertArrayEquals(value.getClass().getName(), written, marshall((Parcelable) read));
    }
  }

  @Test
  public void slipsMissingCapabilityTextsAndUnknownDownloadType() throws Exception {
    // Missing texts give 0 instead of throwing.
    ProductCapabilities capabilities = (ProductCapabilities) ProductCapabilities.JSON_ADAPTER.fromJson(new JSONObject("{\"ProductCode\":\"1a2b\"}"));
    // The code is read from hex text, and lower-case "1a2b" gives 0x1A2B.
    assertEquals(0x1A2B, capabilities.productCode);
    // The three fields are checked together through their sum.
    assertEquals(0, capabilities.firmwareImageType + capabilities.accessLogFormat + capabilities.advertisingRateUnits);

    // An unknown download type reads as null and no longer empties the written list.
    JSONArray trackingJson = new JSONArray("[{\"keySerial\":1,\"downloadType\":99},{\"keySerial\":2,\"downloadType\":1}]");
    // The first element has an unknown type code, 99; the second has code 1.
    ArrayList list = DKTracking.JSON_ADAPTER.fromJsonArray(trackingJson);
    assertNull(((DKTracking) list.get(0)).downloadType);
    JSONArray written = DKTracking.JSON_ADAPTER.toJsonArray(list);
    assertEquals(2, written.length());
    // A null download type is written in a form that reads back as DEFAULT_DOWNLOAD_TYPE, and both
    // elements survive.
    assertEquals(DKTracking.DEFAULT_DOWNLOAD_TYPE, ((DKTracking) DKTracking.JSON_ADAPTER.fromJsonArray(written).get(0)).downloadType);
    assertEquals(DKDownloadType.Full, ((DKTracking) DKTracking.JSON_ADAPTER.fromJsonArray(written).get(1)).downloadType);

    // The database-key cipher keeps 48 aligned bytes at 48 (no padding block added).
    assertEquals(48, org.codehaus.groovy.transform.stc.k_2.runCipher(new byte[16], new byte[16], new byte[48], 1, "AES/CBC/ZeroBytePadding").length);
  }

  /**
   * Writes with flags 0 into a fresh Parcel and returns its raw bytes, so two writes can be
   * compared byte for byte.
   */
  private static byte[] marshall(Parcelable value) {
    Parcel parcel = Parcel.obtain();
    value.writeToParcel(parcel, 0);
    return parcel.marshall();
  }

  /**
   * Sets device and pin on requests built with no-argument constructors; the generic return hands
   * back the subtype without a cast.
   */
  private static <T extends DKOperationRequest> T fill(T request, TRDevice device, DKOperationAuthentication pin) {
    request.device = device;
    request.pin = pin;
    return request;
  }

  /**
   * Every advertisement field gets a non-default value. The capabilities come from the same lookup
   * that appears as the last JSON variant, which is the table the adapter consults when it reads
   * the advertisement back.
   */
  private static TRDevice device() {
    DKModuleAdvertisement ad = new DKModuleAdvertisement();
    ad.serialNumber = 4242; ad.systemCode = 77; ad.statusFlags = 3; ad.batteryCapacity = 90; ad.manufacturingCode = "M1";
    ad.friendlyName = "Front door"; ad.capabilityBits = "0F"; ad.capabilityBitsVersion = 2; ad.productCode = 0x1A2B;
    ad.capabilitiesReferenceId = 1; ad.capabilityFlags = 5; ad.isDoorOpen = true; ad.supportsCredentialingMode6 = true;
    ad.isTwoWayOrmsEnabled = true; ad.eventCounter = 7; ad.encryptedEventData = new byte[] {1, 2, 3};
    ad.productCapabilities = ProductCapabilities.lookup(ad.productCode, ad.capabilitiesReferenceId);
    return new TRDevice(null, ad, -60);
  }

  /**
   * Entries and fields span one-byte, two-byte and long values, for example 300 in secondSlotWord
   * and a millisecond time in deviceTime.
   */
  private static TRBrokerConfig config() {
    TRBrokerConfig config = new TRBrokerConfig();
    config.configEntries.addAll(Arrays.asList(1, 515, 65535));
    config.hasModule = true; config.moduleInfoAvailable = true; config.deviceTime = 1_700_000_000_000L;
    config.advancedBeaconSupported = true; config.advancedBeaconHeader = 0xA1; config.secondSlotWord = 300; config.thirdSlotByte = 9;
    config.calibration = 7; config.firmwareVersion = "2.5.1"; config.moduleCode = 3; config.moduleInfo = "M";
    return config;
  }

  private static DKTracking tracking() {
    DKTracking tracking = new DKTracking();
    tracking.keySerial = 1; tracking.operationCode = 4; tracking.deviceSerial = 4242; tracking.keyTimestamp = 5;
    tracking.deviceSystemCode = 77; tracking.latitude = 47.5; tracking.longitude = -122.25; tracking.locationTimestamp = 6;
    tracking.remoteProgrammingId = 8; tracking.keyInfo = "info"; tracking.activityDate = 9; tracking.downloadType = DKDownloadType.Partial;
    tracking.deviceBatteryStatus = new byte[] {80, 1}; tracking.checksum = 10; tracking.keySystemCode = 11; tracking.brokerReferenceTime = 12;
    return tracking;
  }

  /**
   * The set holds exactly one image, so set.images.get(0) in both tests means this image and its
   * version.
   */
  private static TRFirmwareSet firmwareSet() {
    TRComponentVersion version = new TRComponentVersion();
    version.major = 2; version.minor = 5; version.version = "2.5.1"; version.component = 1;
    TRFirmwareImage image = new TRFirmwareImage();
    image.componentVersion = version; image.firmwareImageId = 31L; image.format = "Binary";
    TRFirmwareSet set = new TRFirmwareSet();
    set.name = "Lock fw"; set.version = "2.5"; set.source = "inventory"; set.product = "1A2B"; set.guid = "set-1";
    set.images.add(image);
    return set;
  }
}
