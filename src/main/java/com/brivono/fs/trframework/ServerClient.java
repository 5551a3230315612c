package com.brivono.fs.trframework;

import android.database.Cursor;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import com.evrivo.developmentkit.ErrorReporter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sync client: registers the phone's credential with the sync server, runs the sync that brings
 * the credential, authorized devices, owners, owner permissions, meterings, device names, firmware
 * sets and the server-granted flags into the framework's store, pings the server, and keeps the
 * firmware-set library. Plain HTTP with JSON bodies; the whole wire format is in this class:
 * <pre>
 * below the sync URL:
 *   POST register             {authorizationCode, pin}                  -> {apiVersion}
 *   POST sync                 {authorizationCode, pin, type, lastSync, clientMetaData}
 *                             -> {apiVersion, credential, authorizedDevices, owners, ownerPermissions,
 *                                 meterings, deviceNames, installerModeEnabled, debugLoggingEnabled,
 *                                 automaticAuditLogReadCount}
 *   POST removeAuthorizations {authorizationCode, pin}                  -> {}
 *   POST removeCredentials    {authorizationCode, pin}                  -> {}
 *   GET  ping                                                           -> {apiVersion, serverTime}
 * below the inventory URL (asked by a sync that grants installer mode):
 *   GET  firmwareSets                                                   -> {firmwareSets}
 * </pre>
 * credential is {startDate, endDate (ms), serialNumber, systemCode, owner}; an owner is {ownerId,
 * name}, an owner permission {ownerId, permission}, a metering {ownerId, name, value, timestamp}, a
 * device name {ownerId, deviceSerial, name}; an authorized device is the JSON TRDevice.fromJsonObject
 * reads plus its "id"; a firmware set is the JSON DKJsonAdapter reads for TRFirmwareSet, each image
 * carrying its bytes as Base64 under "data" (the same form an imported bundle has). Any status other
 * than 2xx is an error, with {error: message}.
 */
public final class ServerClient {

    // The sync that is running; set and cleared under the framework's lock
    public static volatile TRSyncRequest activeSyncRequest;

    // The store whose tables exist already (a reset opens another store)
    private static SQLiteDatabase prepared;

    private ServerClient() {
    }

    // region Store

    static synchronized SQLiteDatabase database() {
        TRFramework framework = TRFramework.sharedInstance();
        if (framework == null || framework.database == null)
            throw new IllegalStateException("The framework's store is not open (initFramework)");
        SQLiteDatabase database = framework.database;
        if (database != prepared) {
            database.execSQL("CREATE TABLE IF NOT EXISTS sync_values (key TEXT PRIMARY KEY, value TEXT)", new Object[0]);
            database.execSQL("CREATE TABLE IF NOT EXISTS sync_firmware_sets (guid TEXT PRIMARY KEY, product TEXT, json TEXT)", new Object[0]);
            prepared = database;
        }
        return database;
    }

    static String value(String key) {
        Cursor cursor = database().rawQuery("SELECT value FROM sync_values WHERE key = ?", new String[] { key });
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
        finally {
            cursor.close();
        }
    }

    static void putValue(String key, Object value) {
        if (value == null)
            database().execSQL("DELETE FROM sync_values WHERE key = ?", new Object[] { key });
        else
            database().execSQL("INSERT OR REPLACE INTO sync_values (key, value) VALUES (?, ?)", new Object[] { key, value.toString() });
    }

    static JSONArray list(String key) throws JSONException {
        String text = value(key);
        return new JSONArray(text == null ? "[]" : text);
    }

    // The credential the last sync brought, or null
    static JSONObject credential() {
        try {
            String text = value("credential");
            return text == null ? null : new JSONObject(text);
        }
        catch (Exception ex) {
            return null;
        }
    }

    static long lastSyncTime() {
        String text = value("lastSync");
        return text == null ? 0L : Long.parseLong(text);
    }

    static int apiVersion() {
        String text = value("apiVersion");
        return text == null ? 0 : Integer.parseInt(text);
    }

    // Stores the code and PIN the server knows this phone by
    static void storeRegistration(String authorizationCode, String pin) {
        putValue("authorizationCode", authorizationCode);
        putValue("pin", pin);
    }

    // endregion

    // region Server calls

    static TRError register(TRFramework framework, String authorizationCode, String syncUrl, String pin) {
        try {
            JSONObject answer = call(framework, syncUrl, "register", new JSONObject().put("authorizationCode", authorizationCode).put("pin", pin));
            putValue("apiVersion", answer.optInt("apiVersion", 0));
            return null;
        }
        catch (Exception ex) {
            return TRError.operationError("setAuthorizationCode", ex.getMessage());
        }
    }

    static TRError sync(TRFramework framework, TRSyncRequest request) {
        try {
            JSONObject body = identity().put("type", request.syncType.name()).put("lastSync", lastSyncTime()).put("clientMetaData", new JSONObject(framework.getAllClientMetaData()));
            JSONObject answer = call(framework, framework.getSyncUrl(), "sync", body);
            synchronized (ServerClient.class) {
                for (String key : new String[] { "authorizedDevices", "owners", "ownerPermissions", "meterings", "deviceNames" })
                    putValue(key, answer.optJSONArray(key) == null ? "[]" : answer.optJSONArray(key));
                putValue("credential", answer.optJSONObject("credential"));
                putValue("apiVersion", answer.optInt("apiVersion", 0));
            }
            // The granted flags come only from here
            framework.writeSetting("installerModeEnabled", String.valueOf(answer.optBoolean("installerModeEnabled")));
            framework.writeSetting("debugLoggingEnabled", String.valueOf(answer.optBoolean("debugLoggingEnabled")));
            framework.writeSetting("automaticAuditLogReadCount", String.valueOf(answer.optInt("automaticAuditLogReadCount")));
            // The firmware-set library serves installer mode only, so only then is the inventory asked
            if (answer.optBoolean("installerModeEnabled")) {
                JSONArray firmwareSets = call(framework, framework.getInventoryUrl(), "firmwareSets", null).optJSONArray("firmwareSets");
                for (int i = 0; firmwareSets != null && i < firmwareSets.length(); i++)
                    storeFirmwareSet(firmwareSets.getJSONObject(i));
            }
            // Recorded only once the whole sync succeeded, so a failed one is still due
            putValue("lastSync", System.currentTimeMillis());
            return null;
        }
        catch (Exception ex) {
            return TRError.operationError("requestSyncWithServer", ex.getMessage());
        }
    }

    // Tells the request's callback (if any) on the main thread
    static void finish(TRSyncRequest request, TRError error) {
        TRSyncRequest.TRSyncCompletedCallback callback = request.syncCompletedCallback;
        if (callback != null)
            ErrorReporter.runOnMainThread(() -> callback.onSyncCompleted(request, error));
    }

    static TRError removeAuthorizations(TRFramework framework) {
        try {
            call(framework, framework.getSyncUrl(), "removeAuthorizations", identity());
            putValue("authorizedDevices", "[]");
            return null;
        }
        catch (Exception ex) {
            return TRError.operationError("removeAuthorizations", ex.getMessage());
        }
    }

    // Without a credential nothing stays granted: the flags go back to off
    static TRError removeCredentials(TRFramework framework) {
        try {
            call(framework, framework.getSyncUrl(), "removeCredentials", identity());
            synchronized (ServerClient.class) {
                for (String key : new String[] { "authorizationCode", "pin", "credential", "authorizedDevices", "lastSync" })
                    putValue(key, null);
            }
            framework.writeSetting("installerModeEnabled", "false");
            framework.writeSetting("debugLoggingEnabled", "false");
            framework.writeSetting("automaticAuditLogReadCount", "0");
            return null;
        }
        catch (Exception ex) {
            return TRError.operationError("removeCredentials", ex.getMessage());
        }
    }

    static JSONObject ping(TRFramework framework) throws IOException, JSONException {
        JSONObject answer = call(framework, framework.getSyncUrl(), "ping", null);
        putValue("apiVersion", answer.optInt("apiVersion", 0));
        return answer;
    }

    private static JSONObject identity() throws JSONException {
        return new JSONObject().put("authorizationCode", value("authorizationCode")).put("pin", value("pin"));
    }

    // One HTTP exchange: a POST of body, or a GET when body is null
    private static JSONObject call(TRFramework framework, String baseUrl, String path, JSONObject body) throws IOException, JSONException {
        String base = baseUrl.contains("://") ? baseUrl : "https://" + baseUrl;
        HttpURLConnection connection = (HttpURLConnection) new URL(base.replaceAll("/+$", "") + "/" + path).openConnection();
        connection.setConnectTimeout((int) framework.getSyncTimeoutInterval());
        connection.setReadTimeout((int) framework.getSyncTimeoutInterval());
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
            JSONObject answer = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            if (status / 100 != 2)
                throw new IOException(answer.optString("error", "HTTP " + status));
            return answer;
        }
        finally {
            connection.disconnect();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    // endregion

    // region Stored lists

    static ArrayList<TROwner> listOwners() throws JSONException {
        JSONArray array = list("owners");
        ArrayList<TROwner> owners = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            owners.add(owner(array.getJSONObject(i)));
        return owners;
    }

    static TROwner owner(JSONObject json) {
        return json == null ? null : new TROwner(json.optLong("ownerId"), json.optString("name", null));
    }

    static ArrayList<DKOwnerPermission> listOwnerPermissions() throws JSONException {
        JSONArray array = list("ownerPermissions");
        ArrayList<DKOwnerPermission> permissions = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            permissions.add(new DKOwnerPermission(array.getJSONObject(i).optLong("ownerId"), array.getJSONObject(i).optString("permission", null)));
        return permissions;
    }

    static ArrayList<TRMetering> listMeterings() throws JSONException {
        JSONArray array = list("meterings");
        ArrayList<TRMetering> meterings = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            meterings.add(new TRMetering(json.optLong("ownerId"), json.optString("name", null), json.optLong("value"), json.optLong("timestamp")));
        }
        return meterings;
    }

    // The device names of one owner
    static ArrayList<TRDeviceName> listDeviceNames(TROwner owner) {
        ArrayList<TRDeviceName> deviceNames = new ArrayList<>();
        try {
            JSONArray array = list("deviceNames");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                if (owner != null && json.optLong("ownerId") == owner.ownerId)
                    deviceNames.add(new TRDeviceName(json.optLong("ownerId"), json.optLong("deviceSerial"), json.optString("name", null)));
            }
        }
        catch (JSONException ignored) {
            // a malformed stored list ends the listing
        }
        return deviceNames;
    }

    // Authorized devices whose id lies in fromId..toId (a negative bound is open)
    static ArrayList<TRDevice> listAuthorizedDevices(long fromId, long toId) throws JSONException {
        JSONArray array = list("authorizedDevices");
        ArrayList<TRDevice> devices = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            long id = json.optLong("id");
            if ((fromId < 0 || id >= fromId) && (toId < 0 || id <= toId))
                devices.add(TRDevice.fromJsonObject(json));
        }
        return devices;
    }

    // endregion

    // region Firmware-set library

    // Checks a set (guid, product, and at least one image, each with its bytes) and keeps it,
    // replacing a set with the same guid
    static TRFirmwareSet storeFirmwareSet(JSONObject json) throws JSONException {
        TRFirmwareSet firmwareSet = (TRFirmwareSet) TRFirmwareSet.JSON_ADAPTER.fromJson(json);
        JSONArray images = json.optJSONArray("images");
        if (firmwareSet.guid == null || firmwareSet.guid.isEmpty() || firmwareSet.product == null || images == null || images.length() == 0 || images.length() != firmwareSet.images.size())
            throw new JSONException("A firmware set needs a guid, a product and its images");
        for (int i = 0; i < images.length(); i++) {
            if (Base64.decode(images.getJSONObject(i).optString("data"), Base64.DEFAULT).length == 0)
                throw new JSONException("Firmware image " + i + " has no data");
        }
        database().execSQL("INSERT OR REPLACE INTO sync_firmware_sets (guid, product, json) VALUES (?, ?, ?)", new Object[] { firmwareSet.guid, firmwareSet.product, json.toString() });
        return firmwareSet;
    }

    static ArrayList<TRFirmwareSet> listFirmwareSets(String productCodeFilter) {
        ArrayList<TRFirmwareSet> firmwareSets = new ArrayList<>();
        Cursor cursor = productCodeFilter == null
                ? database().rawQuery("SELECT json FROM sync_firmware_sets ORDER BY guid", new String[0])
                : database().rawQuery("SELECT json FROM sync_firmware_sets WHERE product = ? COLLATE NOCASE ORDER BY guid", new String[] { productCodeFilter });
        try {
            while (cursor.moveToNext())
                firmwareSets.add((TRFirmwareSet) TRFirmwareSet.JSON_ADAPTER.fromJson(new JSONObject(cursor.getString(0))));
        }
        catch (JSONException ignored) {
            // a malformed stored set ends the listing
        }
        finally {
            cursor.close();
        }
        return firmwareSets;
    }

    static TRError deleteFirmwareSet(TRFirmwareSet firmwareSet) {
        if (!TRFramework.sharedInstance().isInstallerModeEnabled())
            return TRError.installerModeDisabled("deleteFirmwareSet");
        if (database().delete("sync_firmware_sets", "guid = ?", new String[] { firmwareSet.guid }) == 0)
            return TRError.invalidArgument("firmwareSet", "Firmware set is not in the library");
        return null;
    }

    // The bytes of one image of a kept set, or null
    public static byte[] readFirmwareImage(String guid, int index) {
        Cursor cursor = database().rawQuery("SELECT json FROM sync_firmware_sets WHERE guid = ?", new String[] { guid });
        try {
            return cursor.moveToFirst() ? Base64.decode(new JSONObject(cursor.getString(0)).getJSONArray("images").getJSONObject(index).getString("data"), Base64.DEFAULT) : null;
        }
        catch (JSONException ex) {
            return null;
        }
        finally {
            cursor.close();
        }
    }

    // endregion
}
