/*
 * Converts the framework's data objects to and from org.json values, and the int fixed at
 * construction selects the single type an instance handles. fromJson creates a new object from a
 * JSONObject, and toJson writes one into a new JSONObject using the same key for each field, so a
 * round trip restores the values. fromJsonArray and toJsonArray have their own loops for audit log
 * records and tracking entries and pass every other variant to the superclass. Response types nest
 * other types: the request sits under "request", the device's keys sit beside it, an error travels
 * as hex text of parcel bytes, and tracking, broker config and record lists are optional entries
 * handled through each type's JSON_ADAPTER. Request types and broker configs fill and write
 * themselves through their own methods, so this class only routes them. The final variant is the
 * only field declared here.
 */
package com.brivono.fs.trframework;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON adapter shared by the framework's data types; the variant picks the type it reads and writes.
 */
public final class DKJsonAdapter extends json.JsonObjectAdapter {
    /**
     * Fixed at construction; fromJson, fromJsonArray, toJsonArray and toJson all switch on it, so one instance reads and writes
     * exactly one type. Mapping: 0 DKAuditLogRecord, 1 DKModuleAdvertisement, 2
     * DKOperationAuthentication, 3 and 4 DKOperationRequest and DKOperationResponse, 5 and 6
     * primary open, 7 and 8 read audit log, 9 and 10 read config, 11 and 12 remote RTC update, 13
     * and 14 secondary open, 15 DKTracking, 16 and 17 write config, 18 TRComponentVersion, 19
     * TRFirmwareImage, 20 TRFirmwareSet. Any other number means ProductCapabilities.
     */
    public final int variant;

    /**
     * Accepts any int without checking it, so a number outside 0 to 20, negative ones included,
     * selects the ProductCapabilities handling in all four methods instead of failing. The number
     * must match the type the caller passes to toJson, because each toJson case casts its argument
     * to its own type and a mismatch throws ClassCastException.
     */
    public DKJsonAdapter(int variant) {
        this.variant = variant;
    }

    /**
     * Returns a new object built from the given JSONObject for this instance's variant, typed as
     * Object, so callers cast the result, as the response cases here do for nested requests and
     * tracking entries. Plain data types are filled key by key here, request types fill themselves
     * through fillFromJsonObject, and response types combine a nested request, the device, an
     * error and optional parts. Each case reads the keys that the toJson case for the same variant
     * writes.
     */
    @Override
    public final Object fromJson(JSONObject jSONObject) {
        switch (this.variant) {
            case 0:
                // The record starts from its constructor and only the listed fields are assigned,
                // so any DKAuditLogRecord field not read here keeps whatever the constructor gave
                // it.
                DKAuditLogRecord dKAuditLogRecord = new DKAuditLogRecord();
                // Key names here must match the ones toJson writes for variant 0, or a round trip loses
                // that field.
                dKAuditLogRecord.deviceSerial = org.codehaus.groovy.transform.stc.k_2.e(0L, "deviceSerial", jSONObject);
                dKAuditLogRecord.keySerial = org.codehaus.groovy.transform.stc.k_2.e(0L, "keySerial", jSONObject);
                dKAuditLogRecord.deviceTimestamp = org.codehaus.groovy.transform.stc.k_2.e(0L, "deviceTimestamp", jSONObject);
                dKAuditLogRecord.keyInfoString = org.codehaus.groovy.transform.stc.k_2.o(jSONObject, "keyInfoString", "");
                dKAuditLogRecord.keyReadTime = org.codehaus.groovy.transform.stc.k_2.e(0L, "keyReadTime", jSONObject);
                // operationCode is read with -1 as the first argument after the key, while
                // checksum passes 0 and the long fields pass 0L. The tracking case uses the same
                // -1 for its operationCode.
                dKAuditLogRecord.operationCode = org.codehaus.groovy.transform.stc.k_2.V(jSONObject, "operationCode", -1);
                dKAuditLogRecord.checksum = org.codehaus.groovy.transform.stc.k_2.V(jSONObject, "checksum", 0);
                dKAuditLogRecord.keySystemCode = org.codehaus.groovy.transform.stc.k_2.e(0L, "keySystemCode", jSONObject);
                dKAuditLogRecord.brokerReferenceTime = org.codehaus.groovy.transform.stc.k_2.e(0L, "brokerReferenceTime", jSONObject);
                return dKAuditLogRecord;
            case 1:
                DKModuleAdvertisement dKModuleAdvertisement = new DKModuleAdvertisement();
                // Unlike the audit record's longs, serialNumber and systemCode go through optLong,
                // which is given no explicit fallback argument here.
                dKModuleAdvertisement.serialNumber = org.codehaus.groovy.transform.stc.k_2.optLong("serialNumber", jSONObject);
                dKModuleAdvertisement.systemCode = org.codehaus.groovy.transform.stc.k_2.optLong("systemCode", jSONObject);
                dKModuleAdvertisement.statusFlags = org.codehaus.groovy.transform.stc.k_2.V(jSONObject, "statusFlags", 0);
                dKModuleAdvertisement.batteryCapacity = org.codehaus.groovy.transform.stc.k_2.V(jSONObject, "batteryCapacity", 0);
                // These three fields pass null as the third argument, whereas keyInfoString in the
                // audit record passes an empty string.
                dKModuleAdvertisement.manufacturingCode = org.codehaus.groovy.transform.stc.k_2.o(jSONObject, "manufacturingCode", null);
                dKModuleAdvertisement.friendlyName = org.codehaus.groovy.transform.stc.k_2.o(jSONObject, "friendlyName", null);
                dKModuleAdvertisement.capabilityBits = org.codehaus.groovy.transform.stc.k_2.o(jSONObject, "capabilityBits", null);
                dKModuleAdvertisement.capabilityBitsVersion = org.codehaus.groovy.transform.stc.k_2.V(jSONObject, "capabilityBitsVersion", 0);
                dKModuleAdvertisement.productCode = org.codehaus.groovy.transform.stc.k_2.V(jSONObject, "productCode", 0);
                dKModuleAdvertisement.capabilitiesReferenceId = org.codehaus.groovy.transform.stc.k_2.V(jSONObject, "capabilitiesReferenceId", 0);
                dKModuleAdvertisement.capabilityFlags = org.codehaus.groovy.transform.stc.k_2.V(jSONObject, "capabilityFlags", 0);
                // The flags from isDoorUnlocked through isOplEnabled are plain boolean keys, and
                // each is matched by a Boolean.valueOf write in toJson case 1. A new flag needs
                // the same key added in both places, or it is lost on a round trip.
                dKModuleAdvertisement.isDoorUnlocked = org.codehaus.groovy.transform.stc.k_2.E("isDoorUnlocked", jSONObject);
                dKModuleAdvertisement.isDoorOpen = org.codehaus.groovy.transform.stc.k_2.E("isDoorOpen", jSONObject);
                dKModuleAdvertisement.isPrivacyDeadboltSet = org.codehaus.groovy.transform.stc.k_2.E("isPrivacyDeadboltSet", jSONObject);
                dKModuleAdvertisement.isRtcResetRequired = org.codehaus.groovy.transform.stc.k_2.E("isRtcResetRequired", jSONObject);
                dKModuleAdvertisement.supportsCredentialingMode4 = org.codehaus.groovy.transform.stc.k_2.E("supportsCredentialingMode4", jSONObject);
                dKModuleAdvertisement.supportsCredentialingMode6 = org.codehaus.groovy.transform.stc.k_2.E("supportsCredentialingMode6", jSONObject);
                dKModuleAdvertisement.supportsCredentialingMode7 = org.codehaus.groovy.transform.stc.k_2.E("supportsCredentialingMode7", jSONObject);
                dKModuleAdvertisement.supportsCredentialingMode8 = org.codehaus.groovy.transform.stc.k_2.E("supportsCredentialingMode8", jSONObject);
                dKModuleAdvertisement.isOneWayRmsEnabled = org.codehaus.groovy.transform.stc.k_2.E("isOneWayRmsEnabled", jSONObject);
                dKModuleAdvertisement.isOneWayRmsEncryptionEnabled = org.codehaus.groovy.transform.stc.k_2.E("isOneWayRmsEncryptionEnabled", jSONObject);
                dKModuleAdvertisement.isIBeaconEnabled = org.codehaus.groovy.transform.stc.k_2.E("isIBeaconEnabled", jSONObject);
                dKModuleAdvertisement.isTwoWayOrmsEnabled = org.codehaus.groovy.transform.stc.k_2.E("isTwoWayOrmsEnabled", jSONObject);
                dKModuleAdvertisement.isOplEnabled = org.codehaus.groovy.transform.stc.k_2.E("isOplEnabled", jSONObject);
                // eventCounter goes through integerOrNull instead of the int helper used for the
                // other counters. This matches toJson, which writes the field as an object without
                // boxing it.
                dKModuleAdvertisement.eventCounter = org.codehaus.groovy.transform.stc.k_2.integerOrNull(jSONObject, "eventCounter");
                // toJson leaves this key out when the byte array is null. Otherwise it writes Base64
                // text made with flag 0, so reading has to accept both a missing key and that
                // encoding.
                dKModuleAdvertisement.encryptedEventData = org.codehaus.groovy.transform.stc.k_2.base64Bytes(jSONObject, "encryptedEventData", null);
                // This value is derived, not stored: toJson never writes productCapabilities. It is
                // rebuilt here, so this line must stay after productCode and
                // capabilitiesReferenceId are read.
                dKModuleAdvertisement.productCapabilities = ProductCapabilities.lookup(dKModuleAdvertisement.productCode, dKModuleAdvertisement.capabilitiesReferenceId);
                return dKModuleAdvertisement;
            case 2:
                // The constructor takes code, accessCode and codeType in that order. Swapping the
                // two string arguments would still compile and would exchange the values without
                // any error. codeType passes -1 beside its key, like operationCode elsewhere.
                return new DKOperationAuthentication(org.codehaus.groovy.transform.stc.k_2.o(jSONObject, "code", null), org.codehaus.groovy.transform.stc.k_2.o(jSONObject, "accessCode", null), org.codehaus.groovy.transform.stc.k_2.V(jSONObject, "codeType", -1));
            case 3:
                // Request types fill their own fields, so the request keys are defined by
                // fillFromJsonObject and must agree with the type's toJsonObject, which toJson
                // uses for the same variant.
                DKOperationRequest dKOperationRequest = new DKOperationRequest();
                dKOperationRequest.fillFromJsonObject(jSONObject);
                return dKOperationRequest;
            case 4:
                // The request is taken from under the "request" key and parsed by
                // DKOperationRequest's own adapter, while TRDevice.fromJsonObject is given the
                // outer object itself. The device's keys therefore share one level with "request",
                // "error", "operationTracking" and "extraTrackingList", so none of them may reuse
                // those names.
                DKOperationRequest dKOperationRequest2 = (DKOperationRequest) (DKOperationRequest.JSON_ADAPTER.fromJson((JSONObject) org.codehaus.groovy.transform.stc.k_2.h(JSONObject.class, jSONObject, "request")));
                TRDevice tRDevice = TRDevice.fromJsonObject(jSONObject);
                // The "error" entry is turned back into a TRError through TRError.CREATOR. toJson
                // writes it only for a non-null error, so a missing key is the usual case.
                TRError tRError = (TRError) com.evrivo.developmentkit.KitUtils.fromParcelBytes(com.evrivo.developmentkit.KitUtils.fromHex(org.codehaus.groovy.transform.stc.k_2.o(jSONObject, "error", null)), TRError.CREATOR);
                // Tracking is parsed only when the lookup yields an object, and otherwise stays
                // null. This mirrors toJson, which writes operationTracking only for non-null
                // tracking.
                JSONObject trackingJson = org.codehaus.groovy.transform.stc.k_2.J0("operationTracking", jSONObject);
                DKTracking dKTracking = trackingJson != null ? (DKTracking) (DKTracking.JSON_ADAPTER.fromJson(trackingJson)) : null;
                // The extra list follows the same rule: a missing array gives a null list, not an
                // empty one. A present array is parsed element by element by DKTracking's adapter,
                // independently of whether operationTracking was present.
                JSONArray extraTrackingArray = org.codehaus.groovy.transform.stc.k_2.H0("extraTrackingList", jSONObject);
                return new DKOperationResponse(dKOperationRequest2, tRDevice, tRError, dKTracking, extraTrackingArray != null ? DKTracking.JSON_ADAPTER.fromJsonArray(extraTrackingArray) : null);
            case 5:
                DKPrimaryOpenRequest dKPrimaryOpenRequest = new DKPrimaryOpenRequest();
                dKPrimaryOpenRequest.fillFromJsonObject(jSONObject);
                return dKPrimaryOpenRequest;
            case 6:
                // This case has the same shape as variant 4, but the nested request is parsed by
                // DKPrimaryOpenRequest's adapter and cast to that class. That adapter must
                // therefore produce a DKPrimaryOpenRequest.
                JSONObject jSONObject2 = (JSONObject) org.codehaus.groovy.transform.stc.k_2.h(JSONObject.class, jSONObject, "request");
                DKPrimaryOpenRequest dKPrimaryOpenRequest2 = (DKPrimaryOpenRequest) (DKPrimaryOpenRequest.JSON_ADAPTER.fromJson(jSONObject2));
                TRDevice tRDevice2 = TRDevice.fromJsonObject(jSONObject);
                TRError tRError2 = (TRError) com.evrivo.developmentkit.KitUtils.fromParcelBytes(com.evrivo.developmentkit.KitUtils.fromHex(org.codehaus.groovy.transform.stc.k_2.o(jSONObject, "error", null)), TRError.CREATOR);
                JSONObject trackingJson2 = org.codehaus.groovy.transform.stc.k_2.J0("operationTracking", jSONObject);
                DKTracking dKTracking2 = trackingJson2 != null ? (DKTracking) (DKTracking.JSON_ADAPTER.fromJson(trackingJson2)) : null;
                JSONArray extraTrackingArray2 = org.codehaus.groovy.transform.stc.k_2.H0("extraTrackingList", jSONObject);
                return new DKPrimaryOpenResponse(dKPrimaryOpenRequest2, tRDevice2, tRError2, dKTracking2, extraTrackingArray2 != null ? DKTracking.JSON_ADAPTER.fromJsonArray(extraTrackingArray2) : null);
            case 7:
                // The local is typed as DKOperationRequest but holds a DKReadAuditLogRequest.
                // fillFromJsonObject dispatches on the object, so an override in the subclass is
                // the one that runs.
                DKOperationRequest dKOperationRequest3 = new DKReadAuditLogRequest();
                dKOperationRequest3.fillFromJsonObject(jSONObject);
                return dKOperationRequest3;
            case 8:
                JSONObject jSONObject3 = (JSONObject) org.codehaus.groovy.transform.stc.k_2.h(JSONObject.class, jSONObject, "request");
                DKReadAuditLogRequest dKReadAuditLogRequest = (DKReadAuditLogRequest) (DKReadAuditLogRequest.JSON_ADAPTER.fromJson(jSONObject3));
                TRDevice tRDevice3 = TRDevice.fromJsonObject(jSONObject);
                TRError tRError3 = (TRError) com.evrivo.developmentkit.KitUtils.fromParcelBytes(com.evrivo.developmentkit.KitUtils.fromHex(org.codehaus.groovy.transform.stc.k_2.o(jSONObject, "error", null)), TRError.CREATOR);
                JSONObject trackingJson3 = org.codehaus.groovy.transform.stc.k_2.J0("operationTracking", jSONObject);
                DKTracking dKTracking3 = trackingJson3 != null ? (DKTracking) (DKTracking.JSON_ADAPTER.fromJson(trackingJson3)) : null;
                JSONArray extraTrackingArray3 = org.codehaus.groovy.transform.stc.k_2.H0("extraTrackingList", jSONObject);
                ArrayList extraTrackingList = extraTrackingArray3 != null ? DKTracking.JSON_ADAPTER.fromJsonArray(extraTrackingArray3) : null;
                // Besides the shared response parts, this variant reads audit log records and a
                // broker config. Each is optional and stays null when its key does not yield an
                // array or object.
                JSONArray auditLogArray = org.codehaus.groovy.transform.stc.k_2.H0("auditLogRecords", jSONObject);
                ArrayList auditLogRecords = auditLogArray != null ? DKAuditLogRecord.JSON_ADAPTER.fromJsonArray(auditLogArray) : null;
                JSONObject brokerConfigJson = org.codehaus.groovy.transform.stc.k_2.J0("brokerConfig", jSONObject);
                TRBrokerConfig tRBrokerConfig = null;
                if (brokerConfigJson != null) {
                    // TRBrokerConfig is filled in place through fillFromJson after construction,
                    // unlike the tracking entries, which come back from an adapter. toJson writes
                    // it through toJsonObject under the same "brokerConfig" key.
                    tRBrokerConfig = new TRBrokerConfig();
                    tRBrokerConfig.fillFromJson(brokerConfigJson);
                }
                // The argument order here differs from the tracking-only responses: broker config
                // comes before tracking, and audit records come last. Moving two list arguments
                // would compile because both are raw ArrayList.
                return new DKReadAuditLogResponse(dKReadAuditLogRequest, tRDevice3, tRError3, tRBrokerConfig, dKTracking3, extraTrackingList, auditLogRecords);
            case 9:
                DKReadConfigRequest dKReadConfigRequest2 = new DKReadConfigRequest();
                dKReadConfigRequest2.fillFromJsonObject(jSONObject);
                return dKReadConfigRequest2;
            case 10:
                JSONObject jSONObject4 = (JSONObject) org.codehaus.groovy.transform.stc.k_2.h(JSONObject.class, jSONObject, "request");
                // Read config responses take no tracking: the constructor gets only request,
                // device, error and broker config, so any tracking keys in the JSON are ignored
                // for this variant.
                DKReadConfigRequest dKReadConfigRequest3 = (DKReadConfigRequest) DKReadConfigRequest.JSON_ADAPTER.fromJson(jSONObject4);
                TRDevice tRDevice4 = TRDevice.fromJsonObject(jSONObject);
                TRError tRError4 = (TRError) com.evrivo.developmentkit.KitUtils.fromParcelBytes(com.evrivo.developmentkit.KitUtils.fromHex(org.codehaus.groovy.transform.stc.k_2.o(jSONObject, "error", null)), TRError.CREATOR);
                JSONObject brokerConfigJson2 = org.codehaus.groovy.transform.stc.k_2.J0("brokerConfig", jSONObject);
                TRBrokerConfig tRBrokerConfig2 = null;
                if (brokerConfigJson2 != null) {
                    tRBrokerConfig2 = new TRBrokerConfig();
                    tRBrokerConfig2.fillFromJson(brokerConfigJson2);
                }
                return new DKReadConfigResponse(dKReadConfigRequest3, tRDevice4, tRError4, tRBrokerConfig2);
            case 11:
                DKRemoteUpdateRtcRequest dKRemoteUpdateRtcRequest = new DKRemoteUpdateRtcRequest();
                dKRemoteUpdateRtcRequest.fillFromJsonObject(jSONObject);
                return dKRemoteUpdateRtcRequest;
            case 12:
                // A remote RTC update response reads only request, device and error. The error is
                // decoded inline, from hex to parcel bytes to TRError, in the same order as the
                // other response cases.
                DKRemoteUpdateRtcRequest dKRemoteUpdateRtcRequest2 = (DKRemoteUpdateRtcRequest) DKRemoteUpdateRtcRequest.JSON_ADAPTER.fromJson((JSONObject) org.codehaus.groovy.transform.stc.k_2.h(JSONObject.class, jSONObject, "request"));
                TRDevice tRDevice5 = TRDevice.fromJsonObject(jSONObject);
                return new DKRemoteUpdateRtcResponse(dKRemoteUpdateRtcRequest2, tRDevice5, (TRError) (com.evrivo.developmentkit.KitUtils.fromParcelBytes(com.evrivo.developmentkit.KitUtils.fromHex(org.codehaus.groovy.transform.stc.k_2.o(jSONObject, "error", null)), TRError.CREATOR)));
            case 13:
                DKSecondaryOpenRequest dKSecondaryOpenRequest = new DKSecondaryOpenRequest();
                dKSecondaryOpenRequest.fillFromJsonObject(jSONObject);
                return dKSecondaryOpenRequest;
            case 14:
                JSONObject jSONObject5 = (JSONObject) org.codehaus.groovy.transform.stc.k_2.h(JSONObject.class, jSONObject, "request");
                // Secondary open responses read broker config, tracking and extra tracking, but no
                // audit records, and their constructor takes broker config before tracking, as in
                // variant 8.
                DKSecondaryOpenRequest dKSecondaryOpenRequest2 = (DKSecondaryOpenRequest) DKSecondaryOpenRequest.JSON_ADAPTER.fromJson(jSONObject5);
                TRDevice tRDevice6 = TRDevice.fromJsonObject(jSONObject);
                TRError tRError5 = (TRError) com.evrivo.developmentkit.KitUtils.fromParcelBytes(com.evrivo.developmentkit.KitUtils.fromHex(org.codehaus.groovy.transform.stc.k_2.o(jSONObject, "error", null)), TRError.CREATOR);
                JSONObject trackingJson4 = org.codehaus.groovy.transform.stc.k_2.J0("operationTracking", jSONObject);
                DKTracking dKTracking4 = trackingJson4 != null ? (DKTracking) (DKTracking.JSON_ADAPTER.fromJson(trackingJson4)) : null;
                JSONArray extraTrackingArray4 = org.codehaus.groovy.transform.stc.k_2.H0("extraTrackingList", jSONObject);
                ArrayList extraTrackingList2 = extraTrackingArray4 != null ? DKTracking.JSON_ADAPTER.fromJsonArray(extraTrackingArray4) : null;
                JSONObject brokerConfigJson3 = org.codehaus.groovy.transform.stc.k_2.J0("brokerConfig", jSONObject);
                TRBrokerConfig tRBrokerConfig3 = null;
                if (brokerConfigJson3 != null) {
                    tRBrokerConfig3 = new TRBrokerConfig();
                    tRBrokerConfig3.fillFromJson(brokerConfigJson3);
                }
                return new DKSecondaryOpenResponse(dKSecondaryOpenRequest2, tRDevice6, tRError5, tRBrokerConfig3, dKTracking4, extraTrackingList2);
            case 15:
                DKTracking dKTracking5 = new DKTracking();
                // Each field of the tracking entry pairs with a key of the same spelling in toJson
                // case 15. The long fields pass 0L and operationCode passes -1, as in the audit
                // record.
                dKTracking5.keySerial = org.codehaus.groovy.transform.stc.k_2.e(0L, "keySerial", jSONObject);
                dKTracking5.operationCode = org.codehaus.groovy.transform.stc.k_2.V(jSONObject, "operationCode", -1);
                dKTracking5.deviceSerial = org.codehaus.groovy.transform.stc.k_2.e(0L, "deviceSerial", jSONObject);
                dKTracking5.keyTimestamp = org.codehaus.groovy.transform.stc.k_2.e(0L, "keyTimestamp", jSONObject);
                dKTracking5.deviceSystemCode = org.codehaus.groovy.transform.stc.k_2.e(0L, "deviceSystemCode", jSONObject);
                // toJson writes the three location fields back without boxing, so they hold
                // objects and an entry can carry null here instead of a number.
                dKTracking5.latitude = org.codehaus.groovy.transform.stc.k_2.doubleOrNull(jSONObject, "latitude");
                dKTracking5.longitude = org.codehaus.groovy.transform.stc.k_2.doubleOrNull(jSONObject, "longitude");
                dKTracking5.locationAccuracy = org.codehaus.groovy.transform.stc.k_2.doubleOrNull(jSONObject, "locationAccuracy");
                dKTracking5.locationTimestamp = org.codehaus.groovy.transform.stc.k_2.e(0L, "locationTimestamp", jSONObject);
                dKTracking5.remoteProgrammingId = org.codehaus.groovy.transform.stc.k_2.e(0L, "remoteProgrammingId", jSONObject);
                dKTracking5.keyInfo = org.codehaus.groovy.transform.stc.k_2.o(jSONObject, "keyInfo", "");
                dKTracking5.activityDate = org.codehaus.groovy.transform.stc.k_2.e(0L, "activityDate", jSONObject);
                // The number read here is matched against the DKDownloadType constants below.
                // DEFAULT_DOWNLOAD_TYPE's value is passed beside the key.
                int downloadTypeValue = org.codehaus.groovy.transform.stc.k_2.V(jSONObject, "downloadType", DKTracking.DEFAULT_DOWNLOAD_TYPE.value);
                DKDownloadType dKDownloadType = null;
                // A linear search through the enum's constants, where the first constant whose
                // value equals the number wins, so duplicate values would resolve to the earlier
                // constant. If no constant carries the number, downloadType stays null, and toJson
                // case 15 then writes null for it.
                for (DKDownloadType dKDownloadType2 : DKDownloadType.values()) {
                    if (dKDownloadType2.value == downloadTypeValue) {
                        dKDownloadType = dKDownloadType2;
                        break;
                    }
                }
                dKTracking5.downloadType = dKDownloadType;
                // deviceBatteryStatus is decoded by base64Bytes with DEFAULT_BATTERY_STATUS as its
                // third argument.
                dKTracking5.deviceBatteryStatus = org.codehaus.groovy.transform.stc.k_2.base64Bytes(jSONObject, "deviceBatteryStatus", DKTracking.DEFAULT_BATTERY_STATUS);
                dKTracking5.checksum = org.codehaus.groovy.transform.stc.k_2.V(jSONObject, "checksum", 0);
                dKTracking5.keySystemCode = org.codehaus.groovy.transform.stc.k_2.e(0L, "keySystemCode", jSONObject);
                dKTracking5.brokerReferenceTime = org.codehaus.groovy.transform.stc.k_2.e(0L, "brokerReferenceTime", jSONObject);
                return dKTracking5;
            case 16:
                DKWriteConfigRequest dKWriteConfigRequest = new DKWriteConfigRequest();
                dKWriteConfigRequest.fillFromJsonObject(jSONObject);
                return dKWriteConfigRequest;
            case 17:
                DKWriteConfigRequest dKWriteConfigRequest2 = (DKWriteConfigRequest) DKWriteConfigRequest.JSON_ADAPTER.fromJson((JSONObject) org.codehaus.groovy.transform.stc.k_2.h(JSONObject.class, jSONObject, "request"));
                TRDevice tRDevice7 = TRDevice.fromJsonObject(jSONObject);
                return new DKWriteConfigResponse(dKWriteConfigRequest2, tRDevice7, (TRError) (com.evrivo.developmentkit.KitUtils.fromParcelBytes(com.evrivo.developmentkit.KitUtils.fromHex(org.codehaus.groovy.transform.stc.k_2.o(jSONObject, "error", null)), TRError.CREATOR)));
            case 18:
                TRComponentVersion tRComponentVersion = new TRComponentVersion();
                // Component versions keep major, minor and component as ints and version as text.
                // toJson case 18 writes the same four keys.
                tRComponentVersion.major = org.codehaus.groovy.transform.stc.k_2.V(jSONObject, "major", 0);
                tRComponentVersion.minor = org.codehaus.groovy.transform.stc.k_2.V(jSONObject, "minor", 0);
                tRComponentVersion.version = org.codehaus.groovy.transform.stc.k_2.o(jSONObject, "version", null);
                tRComponentVersion.component = org.codehaus.groovy.transform.stc.k_2.V(jSONObject, "component", 0);
                return tRComponentVersion;
            case 19:
                TRFirmwareImage tRFirmwareImage = new TRFirmwareImage();
                // componentVersion is parsed only when the key yields an object. Otherwise the
                // field keeps whatever TRFirmwareImage's constructor assigned.
                JSONObject componentVersionJson = org.codehaus.groovy.transform.stc.k_2.J0("componentVersion", jSONObject);
                if (componentVersionJson != null) {
                    tRFirmwareImage.componentVersion = (TRComponentVersion) TRComponentVersion.JSON_ADAPTER.fromJson(componentVersionJson);
                }
                // The -1 passed beside the key is the same value the check below turns into null.
                // For example, a stored 42 gives firmwareImageId 42, while any read that yields -1
                // gives null, so -1 cannot survive as a real id.
                Long imageId = Long.valueOf(org.codehaus.groovy.transform.stc.k_2.e(-1L, "firmwareImageId", jSONObject));
                tRFirmwareImage.firmwareImageId = imageId;
                if (imageId.longValue() == -1) {
                    tRFirmwareImage.firmwareImageId = null;
                }
                tRFirmwareImage.format = org.codehaus.groovy.transform.stc.k_2.o(jSONObject, "format", null);
                return tRFirmwareImage;
            case 20:
                TRFirmwareSet tRFirmwareSet = new TRFirmwareSet();
                // The five firmware set strings pass null as the third argument, and toJson case
                // 20 writes them under the same keys.
                tRFirmwareSet.name = org.codehaus.groovy.transform.stc.k_2.o(jSONObject, "name", null);
                tRFirmwareSet.version = org.codehaus.groovy.transform.stc.k_2.o(jSONObject, "version", null);
                tRFirmwareSet.source = org.codehaus.groovy.transform.stc.k_2.o(jSONObject, "source", null);
                tRFirmwareSet.product = org.codehaus.groovy.transform.stc.k_2.o(jSONObject, "product", null);
                tRFirmwareSet.guid = org.codehaus.groovy.transform.stc.k_2.o(jSONObject, "guid", null);
                // images is the set's own list and is filled in place. clear() first drops any
                // entries the constructor put there, so the result holds only the images from this
                // JSON, in array order.
                ArrayList arrayList = tRFirmwareSet.images;
                arrayList.clear();
                JSONArray imagesArray = org.codehaus.groovy.transform.stc.k_2.H0("images", jSONObject);
                // Variant 19 has no case in fromJsonArray, so this list comes from the superclass's fromJsonArray.
                arrayList.addAll(TRFirmwareImage.JSON_ADAPTER.fromJsonArray(imagesArray));
                return tRFirmwareSet;
            default:
                // Variants outside 0..20 land here. Keys use capitalised names such as
                // "ProductCode", unlike the camelCase keys of the other variants, and fromJson and toJson must
                // keep the same spellings.
                ProductCapabilities productCapabilities = new ProductCapabilities();
                // ProductCode is held in the JSON as hexadecimal text rather than as a number.
                String productCodeText = org.codehaus.groovy.transform.stc.k_2.o(jSONObject, "ProductCode", "");
                int i = 0;
                try {
                    // Parses with radix 16, so "1A2B" gives 6699. Text that is not hex throws
                    // NumberFormatException, and so does text whose value exceeds 7FFFFFFF and
                    // overflows int. The empty catch swallows it and leaves productCode at 0.
                    i = Integer.parseInt(productCodeText, 16);
                } catch (Exception e) {
                }
                productCapabilities.productCode = i;
                productCapabilities.configuration = org.codehaus.groovy.transform.stc.k_2.V(jSONObject, "Configuration", 0);
                productCapabilities.description = org.codehaus.groovy.transform.stc.k_2.o(jSONObject, "Description", null);
                productCapabilities.wworMaxMessageSize = org.codehaus.groovy.transform.stc.k_2.V(jSONObject, "WWORMaxMessageSize", 0);
                productCapabilities.firmwareChunkSize = org.codehaus.groovy.transform.stc.k_2.V(jSONObject, "FirmwareChunkSize", 0);
                productCapabilities.mode4Supported = org.codehaus.groovy.transform.stc.k_2.E("Mode4Supported", jSONObject);
                productCapabilities.mode6Supported = org.codehaus.groovy.transform.stc.k_2.E("Mode6Supported", jSONObject);
                productCapabilities.mode7Supported = org.codehaus.groovy.transform.stc.k_2.E("Mode7Supported", jSONObject);
                productCapabilities.mode8Supported = org.codehaus.groovy.transform.stc.k_2.E("Mode8Supported", jSONObject);
                productCapabilities.remoteMcsSupported = org.codehaus.groovy.transform.stc.k_2.E("RemoteMcsSupported", jSONObject);
                productCapabilities.hostCommissioningSupported = org.codehaus.groovy.transform.stc.k_2.E("HostCommissioningSupported", jSONObject);
                productCapabilities.hostPassthroughSupported = org.codehaus.groovy.transform.stc.k_2.E("HostPassthroughSupported", jSONObject);
                productCapabilities.publicKeyStorageLocationsSupported = org.codehaus.groovy.transform.stc.k_2.E("PublicKeyStorageLocationsSupported", jSONObject);
                productCapabilities.moduleCodeAuthenticationSupported = org.codehaus.groovy.transform.stc.k_2.E("ModuleCodeAuthenticationSupported", jSONObject);
                productCapabilities.accessCodeSupported = org.codehaus.groovy.transform.stc.k_2.E("AccessCodeSupported", jSONObject);
                productCapabilities.secondaryOpenSupported = org.codehaus.groovy.transform.stc.k_2.E("SecondaryOpenSupported", jSONObject);
                productCapabilities.timedAccessSupported = org.codehaus.groovy.transform.stc.k_2.E("TimedAccessSupported", jSONObject);
                productCapabilities.numberOfTimedAccessSlots = org.codehaus.groovy.transform.stc.k_2.V(jSONObject, "NumberOfTimedAccessSlots", 0);
                productCapabilities.flashFlagLocation = org.codehaus.groovy.transform.stc.k_2.V(jSONObject, "FlashFlagLocation", 0);
                String imageType = org.codehaus.groovy.transform.stc.k_2.o(jSONObject, "FirmwareImageTypeSupported", null);
                // Only the exact, case-sensitive text "Binary" gives 1. "S-Record", a null value
                // and any other text give 0.
                productCapabilities.firmwareImageType = !"Binary".equals(imageType) ? 0 : 1;
                productCapabilities.hostVersioningSupported = org.codehaus.groovy.transform.stc.k_2.E("HostVersioningSupported", jSONObject);
                String logFormat = org.codehaus.groovy.transform.stc.k_2.o(jSONObject, "AccessLogFormat", null);
                // Only "Linked List" gives 1. "Indexed List", a null value and every other text
                // give 0.
                productCapabilities.accessLogFormat = !"Linked List".equals(logFormat) ? 0 : 1;
                productCapabilities.timezoneMemorySize = org.codehaus.groovy.transform.stc.k_2.V(jSONObject, "TimezoneMemorySize", 0);
                String rateUnits = org.codehaus.groovy.transform.stc.k_2.o(jSONObject, "AdvertisingRateUnits", null);
                // Anything other than the two listed unit strings maps to 0
                productCapabilities.advertisingRateUnits = !"32 milliseconds, 20 minimum".equals(rateUnits) ? !"625 microseconds".equals(rateUnits) ? 0 : 1 : 2;
                productCapabilities.burstAdvertisingRateSupported = org.codehaus.groovy.transform.stc.k_2.E("BurstAdvertisingRateSupported", jSONObject);
                productCapabilities.lowPowerAdvertisingRateSupported = org.codehaus.groovy.transform.stc.k_2.E("LowPowerAdvertisingRateSupported", jSONObject);
                productCapabilities.iBeaconSupported = org.codehaus.groovy.transform.stc.k_2.E("IBeaconSupported", jSONObject);
                productCapabilities.tetheringSupported = org.codehaus.groovy.transform.stc.k_2.E("TetheringSupported", jSONObject);
                productCapabilities.oneWayRmsSupported = org.codehaus.groovy.transform.stc.k_2.E("OneWayRmsSupported", jSONObject);
                productCapabilities.oneWayRmsEncryptionSupported = org.codehaus.groovy.transform.stc.k_2.E("OneWayRmsEncryptionSupported", jSONObject);
                productCapabilities.twoWayOrmsSupported = org.codehaus.groovy.transform.stc.k_2.E("TwoWayOrmsSupported", jSONObject);
                productCapabilities.oplSupported = org.codehaus.groovy.transform.stc.k_2.E("OplSupported", jSONObject);
                return productCapabilities;
        }
    }

    /**
     * Only variants 0 and 15 have their own list reader; every other variant uses the superclass's
     * fromJsonArray. A null array gives an empty list. If any element fails, for example because it is not an
     * object, the whole result is null, never a partial list.
     */
    @Override
    public final ArrayList fromJsonArray(JSONArray jSONArray) {
        ArrayList arrayList;
        switch (this.variant) {
            case 0:
                arrayList = new ArrayList();
                if (jSONArray != null) {
                    try {
                        // The loop re-reads length() on each pass and keeps array order.
                        // getJSONObject throws JSONException for an element that is not an object,
                        // such as a number or JSON null, and the catch turns that into the null
                        // result.
                        for (int i = 0; i < jSONArray.length(); i++) {
                            JSONObject jSONObject = jSONArray.getJSONObject(i);
                            if (jSONObject != null) {
                                // Each element is parsed through DKAuditLogRecord's adapter rather
                                // than through this instance, so the result depends on how that
                                // adapter was constructed.
                                arrayList.add(DKAuditLogRecord.JSON_ADAPTER.fromJson(jSONObject));
                            }
                        }
                    } catch (Exception e) {
                        // This drops the elements already parsed. The callers in fromJson treat this null
                        // the same as an absent key.
                        return null;
                    }
                }
                break;
            case 15:
                arrayList = new ArrayList();
                if (jSONArray != null) {
                    try {
                        for (int i2 = 0; i2 < jSONArray.length(); i2++) {
                            JSONObject jSONObject2 = jSONArray.getJSONObject(i2);
                            if (jSONObject2 != null) {
                                // Tracking elements go through DKTracking's adapter in the same
                                // way, keeping array order.
                                arrayList.add(DKTracking.JSON_ADAPTER.fromJson(jSONObject2));
                            }
                        }
                    } catch (Exception e2) {
                        return null;
                    }
                }
                break;
            default:
                // Every variant other than 0 and 15 is handed to the superclass unchanged.
                return super.fromJsonArray(jSONArray);
        }
        // Reached only from cases 0 and 15 after their loops finish without an exception.
        return arrayList;
    }

    /**
     * Variants 0 and 15 write each element with the type's toJson. Any failure returns an empty array
     * and discards the elements already written, so a failed write looks like an empty list. That
     * includes a null list or an element of the wrong class.
     */
    @Override
    public final JSONArray toJsonArray(ArrayList arrayList) {
        switch (this.variant) {
            case 0:
                JSONArray jSONArray = new JSONArray();
                try {
                    Iterator it = arrayList.iterator();
                    while (it.hasNext()) {
                        // Elements go through DKAuditLogRecord's adapter, whose toJson casts each
                        // element, so an element of another class raises ClassCastException inside
                        // the try. JSONArray.put appends, so the output keeps the list's order.
                        jSONArray.put(DKAuditLogRecord.JSON_ADAPTER.toJson(it.next()));
                    }
                    return jSONArray;
                } catch (Exception e) {
                    return new JSONArray();
                }
            case 15:
                JSONArray jSONArray2 = new JSONArray();
                try {
                    Iterator it2 = arrayList.iterator();
                    while (it2.hasNext()) {
                        // The same loop for tracking entries, through DKTracking's adapter and in
                        // list order.
                        jSONArray2.put(DKTracking.JSON_ADAPTER.toJson(it2.next()));
                    }
                    return jSONArray2;
                } catch (Exception e2) {
                    return new JSONArray();
                }
            default:
                // Every variant other than 0 and 15 defers to the superclass.
                return super.toJsonArray(arrayList);
        }
    }

    /**
     * Writes the variant's type into a new JSONObject. Optional references are left out when null,
     * and fromJson reads them back as null. These are error, tracking, extra tracking, audit log records,
     * broker config, encrypted event data and component version.
     */
    @Override
    public final JSONObject toJson(Object obj) {
        // Writes the fields shared by all operation responses
        DKJsonAdapter responseAdapter = DKOperationResponse.JSON_ADAPTER;
        // responseAdapter is fetched before the switch. Cases 6, 8, 10, 12, 14 and 17 first let it
        // write the generic response keys into a new object, then replace "request" with their own
        // type's output and add their extra keys.
        switch (this.variant) {
            case 0:
                // The keys written here are the ones fromJson case 0 reads. Long and int fields
                // are boxed with valueOf before being written.
                DKAuditLogRecord dKAuditLogRecord = (DKAuditLogRecord) obj;
                JSONObject jSONObject = new JSONObject();
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject, "deviceSerial", Long.valueOf(dKAuditLogRecord.deviceSerial));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject, "keySerial", Long.valueOf(dKAuditLogRecord.keySerial));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject, "deviceTimestamp", Long.valueOf(dKAuditLogRecord.deviceTimestamp));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject, "keyInfoString", dKAuditLogRecord.keyInfoString);
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject, "keyReadTime", Long.valueOf(dKAuditLogRecord.keyReadTime));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject, "operationCode", Integer.valueOf(dKAuditLogRecord.operationCode));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject, "checksum", Integer.valueOf(dKAuditLogRecord.checksum));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject, "keySystemCode", Long.valueOf(dKAuditLogRecord.keySystemCode));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject, "brokerReferenceTime", Long.valueOf(dKAuditLogRecord.brokerReferenceTime));
                return jSONObject;
            case 1:
                DKModuleAdvertisement dKModuleAdvertisement = (DKModuleAdvertisement) obj;
                JSONObject jSONObject2 = new JSONObject();
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject2, "serialNumber", Long.valueOf(dKModuleAdvertisement.serialNumber));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject2, "systemCode", Long.valueOf(dKModuleAdvertisement.systemCode));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject2, "statusFlags", Integer.valueOf(dKModuleAdvertisement.statusFlags));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject2, "batteryCapacity", Integer.valueOf(dKModuleAdvertisement.batteryCapacity));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject2, "manufacturingCode", dKModuleAdvertisement.manufacturingCode);
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject2, "friendlyName", dKModuleAdvertisement.friendlyName);
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject2, "capabilityBits", dKModuleAdvertisement.capabilityBits);
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject2, "capabilityBitsVersion", Integer.valueOf(dKModuleAdvertisement.capabilityBitsVersion));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject2, "productCode", Integer.valueOf(dKModuleAdvertisement.productCode));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject2, "capabilitiesReferenceId", Integer.valueOf(dKModuleAdvertisement.capabilitiesReferenceId));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject2, "capabilityFlags", Integer.valueOf(dKModuleAdvertisement.capabilityFlags));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject2, "isDoorUnlocked", Boolean.valueOf(dKModuleAdvertisement.isDoorUnlocked));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject2, "isDoorOpen", Boolean.valueOf(dKModuleAdvertisement.isDoorOpen));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject2, "isPrivacyDeadboltSet", Boolean.valueOf(dKModuleAdvertisement.isPrivacyDeadboltSet));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject2, "isRtcResetRequired", Boolean.valueOf(dKModuleAdvertisement.isRtcResetRequired));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject2, "supportsCredentialingMode4", Boolean.valueOf(dKModuleAdvertisement.supportsCredentialingMode4));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject2, "supportsCredentialingMode6", Boolean.valueOf(dKModuleAdvertisement.supportsCredentialingMode6));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject2, "supportsCredentialingMode7", Boolean.valueOf(dKModuleAdvertisement.supportsCredentialingMode7));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject2, "supportsCredentialingMode8", Boolean.valueOf(dKModuleAdvertisement.supportsCredentialingMode8));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject2, "isOneWayRmsEnabled", Boolean.valueOf(dKModuleAdvertisement.isOneWayRmsEnabled));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject2, "isOneWayRmsEncryptionEnabled", Boolean.valueOf(dKModuleAdvertisement.isOneWayRmsEncryptionEnabled));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject2, "isIBeaconEnabled", Boolean.valueOf(dKModuleAdvertisement.isIBeaconEnabled));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject2, "isTwoWayOrmsEnabled", Boolean.valueOf(dKModuleAdvertisement.isTwoWayOrmsEnabled));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject2, "isOplEnabled", Boolean.valueOf(dKModuleAdvertisement.isOplEnabled));
                // eventCounter is written as the field object itself, without valueOf, to pair
                // with integerOrNull on the read side.
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject2, "eventCounter", dKModuleAdvertisement.eventCounter);
                byte[] eventData = dKModuleAdvertisement.encryptedEventData;
                if (eventData != null) {
                    // Android's Base64 flag 0 is DEFAULT, whose output wraps lines at 76
                    // characters and ends with a newline, so the stored text can contain line
                    // breaks.
                    org.codehaus.groovy.transform.stc.k_2.B(jSONObject2, "encryptedEventData", Base64.encodeToString(eventData, 0));
                }
                return jSONObject2;
            case 2:
                DKOperationAuthentication dKOperationAuthentication = (DKOperationAuthentication) obj;
                JSONObject jSONObject3 = new JSONObject();
                // The same three keys that the constructor call in fromJson case 2 reads.
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject3, "code", dKOperationAuthentication.code);
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject3, "accessCode", dKOperationAuthentication.accessCode);
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject3, "codeType", Integer.valueOf(dKOperationAuthentication.codeType));
                return jSONObject3;
            case 3:
                // Request variants delegate to the object's own toJsonObject, which pairs with
                // fillFromJsonObject in fromJson.
                return ((DKOperationRequest) obj).toJsonObject();
            case 4:
                DKOperationResponse dKOperationResponse = (DKOperationResponse) obj;
                JSONObject jSONObject4 = new JSONObject();
                // The request is written first, with DKOperationRequest's adapter. The subtype
                // cases that build on the shared writer overwrite this "request" entry when their
                // request has the expected class.
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject4, "request", DKOperationRequest.JSON_ADAPTER.toJson(dKOperationResponse.request));
                // The device's keys go beside "request", where fromJson's TRDevice.fromJsonObject reads them.
                if (dKOperationResponse.device != null) {
                    dKOperationResponse.device.toJsonObject(jSONObject4);
                }
                TRError tRError = dKOperationResponse.error;
                if (tRError != null) {
                    // The error becomes parcel bytes and then hex text, the reverse of fromJson's
                    // fromHex followed by fromParcelBytes. Both sides must keep this order of
                    // steps.
                    org.codehaus.groovy.transform.stc.k_2.B(jSONObject4, "error", com.evrivo.developmentkit.KitUtils.toHex(com.evrivo.developmentkit.KitUtils.toParcelBytes(tRError)));
                }
                DKTracking dKTracking = dKOperationResponse.tracking;
                if (dKTracking != null) {
                    org.codehaus.groovy.transform.stc.k_2.B(jSONObject4, "operationTracking", DKTracking.JSON_ADAPTER.toJson(dKTracking));
                }
                ArrayList arrayList = dKOperationResponse.extraTrackingList;
                if (arrayList != null) {
                    // The extra list is written as an array through DKTracking's adapter. A null
                    // list writes no key, so fromJson gets null back, while an empty list still
                    // writes an array.
                    org.codehaus.groovy.transform.stc.k_2.B(jSONObject4, "extraTrackingList", DKTracking.JSON_ADAPTER.toJsonArray(arrayList));
                }
                return jSONObject4;
            case 5:
                return ((DKPrimaryOpenRequest) obj).toJsonObject();
            case 6:
                DKOperationResponse dKOperationResponse2 = (DKPrimaryOpenResponse) obj;
                // The shared response writer produces every common key, and "request" is replaced
                // only when the request really is a DKPrimaryOpenRequest. Otherwise the shared
                // writer's version of the request stays in place.
                JSONObject jSONObject5 = responseAdapter.toJson(dKOperationResponse2);
                DKOperationRequest dKOperationRequest = dKOperationResponse2.request;
                if (dKOperationRequest instanceof DKPrimaryOpenRequest) {
                    org.codehaus.groovy.transform.stc.k_2.B(jSONObject5, "request", DKPrimaryOpenRequest.JSON_ADAPTER.toJson((DKPrimaryOpenRequest) dKOperationRequest));
                }
                return jSONObject5;
            case 7:
                return ((DKReadAuditLogRequest) obj).toJsonObject();
            case 8:
                DKReadAuditLogResponse dKReadAuditLogResponse = (DKReadAuditLogResponse) obj;
                JSONObject jSONObject6 = responseAdapter.toJson(dKReadAuditLogResponse);
                DKOperationRequest dKOperationRequest2 = dKReadAuditLogResponse.request;
                if (dKOperationRequest2 instanceof DKReadAuditLogRequest) {
                    org.codehaus.groovy.transform.stc.k_2.B(jSONObject6, "request", DKReadAuditLogRequest.JSON_ADAPTER.toJson((DKReadAuditLogRequest) dKOperationRequest2));
                }
                ArrayList arrayList2 = dKReadAuditLogResponse.auditLogRecords;
                if (arrayList2 != null) {
                    // Audit records are added after the shared keys, as an array from
                    // DKAuditLogRecord's adapter, which fromJson case 8 reads back through the
                    // same adapter's fromJsonArray.
                    org.codehaus.groovy.transform.stc.k_2.B(jSONObject6, "auditLogRecords", DKAuditLogRecord.JSON_ADAPTER.toJsonArray(arrayList2));
                }
                TRBrokerConfig tRBrokerConfig = dKReadAuditLogResponse.brokerConfig;
                if (tRBrokerConfig != null) {
                    // The broker config is nested as the object its toJsonObject returns, the
                    // counterpart of fillFromJson in fromJson.
                    org.codehaus.groovy.transform.stc.k_2.B(jSONObject6, "brokerConfig", tRBrokerConfig.toJsonObject());
                }
                return jSONObject6;
            case 9:
                return ((DKReadConfigRequest) obj).toJsonObject();
            case 10:
                DKReadConfigResponse dKReadConfigResponse = (DKReadConfigResponse) obj;
                JSONObject jSONObject7 = responseAdapter.toJson(dKReadConfigResponse);
                DKOperationRequest dKOperationRequest3 = dKReadConfigResponse.request;
                if (dKOperationRequest3 instanceof DKReadConfigRequest) {
                    org.codehaus.groovy.transform.stc.k_2.B(jSONObject7, "request", DKReadConfigRequest.JSON_ADAPTER.toJson((DKReadConfigRequest) dKOperationRequest3));
                }
                TRBrokerConfig tRBrokerConfig2 = dKReadConfigResponse.brokerConfig;
                if (tRBrokerConfig2 != null) {
                    // The same optional broker config entry as in variant 8, so fromJson case 10
                    // reads it under an identical key.
                    org.codehaus.groovy.transform.stc.k_2.B(jSONObject7, "brokerConfig", tRBrokerConfig2.toJsonObject());
                }
                return jSONObject7;
            case 11:
                return ((DKRemoteUpdateRtcRequest) obj).toJsonObject();
            case 12:
                DKOperationResponse dKOperationResponse3 = (DKRemoteUpdateRtcResponse) obj;
                // Only the shared keys and the subtype's request are written here, which matches
                // fromJson case 12, where nothing beyond request, device and error is read.
                JSONObject jSONObject8 = responseAdapter.toJson(dKOperationResponse3);
                DKOperationRequest dKOperationRequest4 = dKOperationResponse3.request;
                if (dKOperationRequest4 instanceof DKRemoteUpdateRtcRequest) {
                    org.codehaus.groovy.transform.stc.k_2.B(jSONObject8, "request", DKRemoteUpdateRtcRequest.JSON_ADAPTER.toJson((DKRemoteUpdateRtcRequest) dKOperationRequest4));
                }
                return jSONObject8;
            case 13:
                return ((DKSecondaryOpenRequest) obj).toJsonObject();
            case 14:
                DKOperationResponse dKOperationResponse4 = (DKSecondaryOpenResponse) obj;
                JSONObject jSONObject9 = responseAdapter.toJson(dKOperationResponse4);
                DKOperationRequest dKOperationRequest5 = dKOperationResponse4.request;
                if (dKOperationRequest5 instanceof DKSecondaryOpenRequest) {
                    org.codehaus.groovy.transform.stc.k_2.B(jSONObject9, "request", DKSecondaryOpenRequest.JSON_ADAPTER.toJson((DKSecondaryOpenRequest) dKOperationRequest5));
                }
                // brokerConfig is reached through a cast to DKSecondaryOpenResponse, because the
                // local is declared with the base response type.
                TRBrokerConfig tRBrokerConfig3 = ((DKSecondaryOpenResponse) dKOperationResponse4).brokerConfig;
                if (tRBrokerConfig3 != null) {
                    org.codehaus.groovy.transform.stc.k_2.B(jSONObject9, "brokerConfig", tRBrokerConfig3.toJsonObject());
                }
                return jSONObject9;
            case 15:
                DKTracking dKTracking2 = (DKTracking) obj;
                JSONObject jSONObject10 = new JSONObject();
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject10, "keySerial", Long.valueOf(dKTracking2.keySerial));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject10, "operationCode", Integer.valueOf(dKTracking2.operationCode));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject10, "deviceSerial", Long.valueOf(dKTracking2.deviceSerial));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject10, "keyTimestamp", Long.valueOf(dKTracking2.keyTimestamp));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject10, "deviceSystemCode", Long.valueOf(dKTracking2.deviceSystemCode));
                // latitude, longitude and locationAccuracy are written as the objects they are,
                // null included, and fromJson reads them back through doubleOrNull.
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject10, "latitude", dKTracking2.latitude);
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject10, "longitude", dKTracking2.longitude);
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject10, "locationAccuracy", dKTracking2.locationAccuracy);
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject10, "locationTimestamp", Long.valueOf(dKTracking2.locationTimestamp));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject10, "remoteProgrammingId", Long.valueOf(dKTracking2.remoteProgrammingId));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject10, "keyInfo", dKTracking2.keyInfo);
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject10, "activityDate", Long.valueOf(dKTracking2.activityDate));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject10, "deviceBatteryStatus", dKTracking2.deviceBatteryStatus);
                // An unknown type (null after fromJson) leaves the key out, so fromJson reads the default back.
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject10, "downloadType", dKTracking2.downloadType == null ? null : Integer.valueOf(dKTracking2.downloadType.value));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject10, "checksum", Integer.valueOf(dKTracking2.checksum));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject10, "keySystemCode", Long.valueOf(dKTracking2.keySystemCode));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject10, "brokerReferenceTime", Long.valueOf(dKTracking2.brokerReferenceTime));
                return jSONObject10;
            case 16:
                return ((DKWriteConfigRequest) obj).toJsonObject();
            case 17:
                DKOperationResponse dKOperationResponse5 = (DKWriteConfigResponse) obj;
                // As with variant 12, only the shared keys and the DKWriteConfigRequest request
                // are written, matching what fromJson case 17 reads.
                JSONObject jSONObject11 = responseAdapter.toJson(dKOperationResponse5);
                DKOperationRequest dKOperationRequest6 = dKOperationResponse5.request;
                if (dKOperationRequest6 instanceof DKWriteConfigRequest) {
                    org.codehaus.groovy.transform.stc.k_2.B(jSONObject11, "request", DKWriteConfigRequest.JSON_ADAPTER.toJson((DKWriteConfigRequest) dKOperationRequest6));
                }
                return jSONObject11;
            case 18:
                TRComponentVersion tRComponentVersion = (TRComponentVersion) obj;
                JSONObject jSONObject12 = new JSONObject();
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject12, "major", Integer.valueOf(tRComponentVersion.major));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject12, "minor", Integer.valueOf(tRComponentVersion.minor));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject12, "version", tRComponentVersion.version);
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject12, "component", Integer.valueOf(tRComponentVersion.component));
                return jSONObject12;
            case 19:
                TRFirmwareImage tRFirmwareImage = (TRFirmwareImage) obj;
                JSONObject jSONObject13 = new JSONObject();
                TRComponentVersion tRComponentVersion2 = tRFirmwareImage.componentVersion;
                if (tRComponentVersion2 != null) {
                    // componentVersion is nested as the object that TRComponentVersion's adapter
                    // writes, and it is omitted when null.
                    org.codehaus.groovy.transform.stc.k_2.B(jSONObject13, "componentVersion", TRComponentVersion.JSON_ADAPTER.toJson(tRComponentVersion2));
                }
                // A null firmwareImageId is passed on as it is. fromJson maps a read value of -1 back to
                // null.
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject13, "firmwareImageId", tRFirmwareImage.firmwareImageId);
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject13, "format", tRFirmwareImage.format);
                return jSONObject13;
            case 20:
                TRFirmwareSet tRFirmwareSet = (TRFirmwareSet) obj;
                JSONObject jSONObject14 = new JSONObject();
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject14, "name", tRFirmwareSet.name);
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject14, "version", tRFirmwareSet.version);
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject14, "source", tRFirmwareSet.source);
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject14, "product", tRFirmwareSet.product);
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject14, "guid", tRFirmwareSet.guid);
                // images is written even when the list is empty, as an array from
                // TRFirmwareImage's adapter. fromJson case 20 clears the set's list and refills it
                // from that array.
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject14, "images", TRFirmwareImage.JSON_ADAPTER.toJsonArray(tRFirmwareSet.images));
                return jSONObject14;
            default:
                // Any variant without its own case casts its argument to ProductCapabilities, so
                // passing another type throws ClassCastException.
                ProductCapabilities productCapabilities = (ProductCapabilities) obj;
                JSONObject jSONObject15 = new JSONObject();
                // The hex digits come from Integer.toHexString in upper case; for example, 6699
                // gives "1A2B". fromJson parses this text back with radix 16.
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject15, "ProductCode", org.codehaus.groovy.transform.stc.k_2.zeroPad(Integer.toHexString(productCapabilities.productCode).toUpperCase(), 4));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject15, "Configuration", Integer.valueOf(productCapabilities.configuration));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject15, "Description", productCapabilities.description);
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject15, "WWORMaxMessageSize", Integer.valueOf(productCapabilities.wworMaxMessageSize));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject15, "FirmwareChunkSize", Integer.valueOf(productCapabilities.firmwareChunkSize));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject15, "Mode4Supported", productCapabilities.mode4Supported);
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject15, "Mode6Supported", productCapabilities.mode6Supported);
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject15, "Mode7Supported", productCapabilities.mode7Supported);
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject15, "Mode8Supported", productCapabilities.mode8Supported);
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject15, "RemoteMcsSupported", productCapabilities.remoteMcsSupported);
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject15, "HostCommissioningSupported", productCapabilities.hostCommissioningSupported);
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject15, "HostPassthroughSupported", productCapabilities.hostPassthroughSupported);
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject15, "PublicKeyStorageLocationsSupported", productCapabilities.publicKeyStorageLocationsSupported);
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject15, "ModuleCodeAuthenticationSupported", productCapabilities.moduleCodeAuthenticationSupported);
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject15, "AccessCodeSupported", productCapabilities.accessCodeSupported);
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject15, "SecondaryOpenSupported", productCapabilities.secondaryOpenSupported);
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject15, "TimedAccessSupported", productCapabilities.timedAccessSupported);
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject15, "NumberOfTimedAccessSlots", Integer.valueOf(productCapabilities.numberOfTimedAccessSlots));
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject15, "FlashFlagLocation", Integer.valueOf(productCapabilities.flashFlagLocation));
                int i2 = productCapabilities.firmwareImageType;
                // 0 maps to "S-Record" and 1 to "Binary". Any other number is written as an
                // "Unknown ..." text that fromJson reads back as 0, so such values do not survive a round
                // trip.
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject15, "FirmwareImageTypeSupported", i2 != 0 ? i2 != 1 ? String.format(Locale.US, "Unknown Firmware Image Type - %d", Integer.valueOf(i2)) : "Binary" : "S-Record");
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject15, "HostVersioningSupported", productCapabilities.hostVersioningSupported);
                int i3 = productCapabilities.accessLogFormat;
                // 0 maps to "Indexed List" and 1 to "Linked List". Any other number becomes an
                // "Unknown ..." text, and fromJson reads that back as 0.
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject15, "AccessLogFormat", i3 != 0 ? i3 != 1 ? String.format(Locale.US, "Unknown AccesLogFormat - %d", Integer.valueOf(i3)) : "Linked List" : "Indexed List");
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject15, "TimezoneMemorySize", Integer.valueOf(productCapabilities.timezoneMemorySize));
                // Example: code 1 is written as "625 microseconds" and read back as 1. Code 2 is
                // written as "32 milliseconds, 20 minimum" and read back as 2. Code 0 is written
                // as "32 milliseconds", which fromJson matches against neither text, so it comes
                // back as 0 through the fallback.
                int i4 = productCapabilities.advertisingRateUnits;
                // 0, 1 and 2 map to the three unit texts. fromJson reads "32 milliseconds" and any
                // "Unknown ..." text as 0, so codes above 2 come back as 0.
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject15, "AdvertisingRateUnits", i4 != 0 ? i4 != 1 ? i4 != 2 ? String.format(Locale.US, "Unknown Advertising Units - %d", Integer.valueOf(i4)) : "32 milliseconds, 20 minimum" : "625 microseconds" : "32 milliseconds");
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject15, "BurstAdvertisingRateSupported", productCapabilities.burstAdvertisingRateSupported);
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject15, "LowPowerAdvertisingRateSupported", productCapabilities.lowPowerAdvertisingRateSupported);
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject15, "IBeaconSupported", productCapabilities.iBeaconSupported);
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject15, "TetheringSupported", productCapabilities.tetheringSupported);
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject15, "OneWayRmsSupported", productCapabilities.oneWayRmsSupported);
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject15, "OneWayRmsEncryptionSupported", productCapabilities.oneWayRmsEncryptionSupported);
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject15, "TwoWayOrmsSupported", productCapabilities.twoWayOrmsSupported);
                org.codehaus.groovy.transform.stc.k_2.B(jSONObject15, "OplSupported", productCapabilities.oplSupported);
                return jSONObject15;
        }
    }
}
