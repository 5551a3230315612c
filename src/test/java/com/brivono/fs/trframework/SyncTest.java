package com.brivono.fs.trframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import syncserver.SyncServer;

/**
 * Credentials, sync and the firmware-set library against the stand-in sync server (started here on
 * 127.0.0.1; the sync and inventory URLs point at it).
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private Context context;
    private SyncServer server;
    private SyncServer.Account account;
    private TRFramework framework;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        assertNull(TRFramework.initFramework(context, "secret"));
        framework = TRFramework.sharedInstance();
        server = new SyncServer();
        framework.setInventoryUrl(server.url());
        account = server.issue("CODE-1");
        account.credential = new JSONObject().put("startDate", 1000L).put("endDate", 2000L).put("serialNumber", "K-77")
                .put("systemCode", "SC-9").put("owner", new JSONObject().put("ownerId", 1).put("name", "Hotel One"));
        account.authorizedDevices.put(device(101, "Room 101")).put(device(202, "Lobby"));
        account.owners.put(new JSONObject().put("ownerId", 1).put("name", "Hotel One")).put(new JSONObject().put("ownerId", 2).put("name", "Hotel Two"));
        account.ownerPermissions.put(new JSONObject().put("ownerId", 1).put("permission", "open"));
        account.meterings.put(new JSONObject().put("ownerId", 1).put("name", "opens left").put("value", 7).put("timestamp", 1500L));
        account.deviceNames.put(new JSONObject().put("ownerId", 1).put("deviceSerial", 101).put("name", "Room 101"))
                .put(new JSONObject().put("ownerId", 2).put("deviceSerial", 202).put("name", "Lobby"));
        account.debugLoggingEnabled = true;
        account.automaticAuditLogReadCount = 5;
        server.firmwareSets.add(firmwareSet("set-a", "1A2B", "AQID"));
    }

    @After
    public void tearDown() {
        server.stop();
        TRFramework.resetSharedFramework(context);
    }

    @Test
    public void registerRefusesEmptySyncUrlAndUnknownCode() throws Exception {
        assertEquals(TRFrameworkError.TRFrameworkErrorInvalidArgument, register("CODE-1", "", "1234").code);
        assertEquals("Unknown authorization code", register("NO-SUCH-CODE", server.url(), "1234").message);
        assertFalse(account.registered);

        assertNull(register("CODE-1", server.url(), "1234"));
        assertTrue(account.registered);
        assertEquals("1234", account.pin);
        assertEquals(server.url(), framework.getSyncUrl());
    }

    @Test
    public void syncBringsCredentialDevicesOwnersAndFlagsIntoTheStore() throws Exception {
        account.installerModeEnabled = true;
        assertNull(register("CODE-1", server.url(), "1234"));
        assertNull(framework.getLocalDeviceSerialNumber());
        assertNull(sync());

        assertEquals(2, ((List<?>) await(r -> framework.listAuthorizedDevices((d, e) -> r.set(new Object[] { d, e })))[0]).size());
        List<?> devices = (List<?>) await(r -> framework.listAuthorizedDevices(150, -1, (d, e) -> r.set(new Object[] { d, e })))[0];
        assertEquals(1, devices.size());
        assertEquals(202, ((TRDevice) devices.get(0)).advertisement.serialNumber);
        assertEquals(2L, await(r -> framework.countAuthorizedDevices((n, e) -> r.set(new Object[] { n, e })))[0]);
        assertEquals(Long.valueOf(1000), framework.getLocalDeviceCredentialStartDate());
        assertEquals(Long.valueOf(2000), framework.getLocalDeviceCredentialEndDate());
        assertEquals("K-77", framework.getLocalDeviceSerialNumber());
        assertEquals("SC-9", framework.getLocalDeviceSystemCode());
        assertEquals("Hotel One", framework.getLocalDeviceOwner().name);
        assertTrue(framework.isLocalDeviceUpToDate());

        AtomicReference<ArrayList<TROwner>> owners = new AtomicReference<>();
        framework.listOwners((list, e) -> owners.set(list));
        assertEquals("Hotel Two", owners.get().get(1).name);
        AtomicReference<ArrayList<DKOwnerPermission>> permissions = new AtomicReference<>();
        framework.listOwnerPermissions(permissions::set);
        assertEquals("open", permissions.get().get(0).permission);
        TRMetering metering = (TRMetering) ((List<?>) await(r -> framework.listMeterings((m, e) -> r.set(new Object[] { m, e })))[0]).get(0);
        assertEquals(7, metering.value);
        List<?> names = (List<?>) await(r -> framework.listDeviceNames(owners.get().get(1), n -> r.set(new Object[] { n })))[0];
        assertEquals(1, names.size());
        assertEquals("Lobby", ((TRDeviceName) names.get(0)).name);

        assertTrue(framework.isInstallerModeEnabled());
        assertTrue(framework.isDebugLoggingEnabled());
        assertEquals(5, framework.getAutomaticAuditLogReadCount());
    }

    @Test
    public void removeAuthorizationsAndCredentials() throws Exception {
        account.installerModeEnabled = true;
        assertNull(register("CODE-1", server.url(), "1234"));
        assertNull(sync());

        assertNull(await(r -> framework.removeAuthorizations(e -> r.set(new Object[] { e })))[0]);
        assertEquals(0L, await(r -> framework.countAuthorizedDevices((n, e) -> r.set(new Object[] { n, e })))[0]);
        assertEquals(0, account.authorizedDevices.length());

        assertNull(await(r -> framework.removeCredentials(e -> r.set(new Object[] { e })))[0]);
        assertNull(framework.getLocalDeviceSerialNumber());
        assertFalse(framework.isLocalDeviceUpToDate());
        assertFalse(framework.isInstallerModeEnabled());
        assertFalse(account.registered);
        // Without a registration the server refuses the sync
        assertNotNull(sync());
    }

    @Test
    public void oneSyncAtATimeAndAutoSyncBroadcast() throws Exception {
        assertNull(register("CODE-1", server.url(), "1234"));
        assertTrue(framework.needsToSync());

        server.syncGate = new CountDownLatch(1);
        AtomicReference<Object[]> result = new AtomicReference<>();
        TRSyncRequest request = new TRSyncRequest(TRSyncType.TRSyncTypeFull).setSyncCompletedCallback((q, e) -> result.set(new Object[] { e }));
        framework.requestSyncWithServer(request);
        assertSame(request, framework.getActiveSyncRequest());
        assertTrue(request.startTime > 0);
        assertEquals(TRFrameworkError.TRFrameworkErrorSyncActive, TRFramework.resetSharedFramework(context).code);
        assertEquals(TRFrameworkError.TRFrameworkErrorSyncActive, sync().code);
        server.syncGate.countDown();
        assertNull(await(result)[0]);
        assertNull(framework.getActiveSyncRequest());
        assertFalse(framework.needsToSync());

        framework.setAutosyncEnabled(true);
        framework.autoSyncIfNeeded("TRSyncTriggerTest");
        framework.setCredentialSyncFrequency(0);
        assertTrue(framework.needsToSync());
        framework.autoSyncIfNeeded("TRSyncTriggerTest");
        Intent broadcast = null;
        for (int i = 0; i < 1000 && broadcast == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
                if (TRFramework.AUTO_SYNC_NOTIFICATION.equals(intent.getAction()))
                    broadcast = intent;
        }
        assertNotNull(broadcast);
        assertEquals("TRSyncTriggerTest", broadcast.getStringExtra(TRFramework.AUTO_SYNC_EXTRA_TRIGGERED_FROM));
        assertTrue(broadcast.hasExtra(TRFramework.AUTO_SYNC_EXTRA_ERROR));
        assertNull(broadcast.getParcelableExtra(TRFramework.AUTO_SYNC_EXTRA_ERROR));
        // Two syncs reached the server: the gated one and the automatic one (the first auto call was not due)
        assertEquals(2, account.syncCount);
    }

    @Test
    public void pingGivesApiVersionAndFeatures() throws Exception {
        assertNull(register("CODE-1", server.url(), "1234"));
        Object[] ping = await(r -> framework.pingServer((e, response, time) -> r.set(new Object[] { e, response, time })));
        assertNull(ping[0]);
        assertEquals(3, ((JSONObject) ping[1]).getInt("apiVersion"));
        assertTrue((Long) ping[2] >= 0);
        assertEquals(3, framework.serverApiVersion());
        assertTrue(framework.hasFeature(TRFeature.BinaryFirmwareSets));

        server.apiVersion = 1;
        assertNull(await(r -> framework.pingServer((e, response, time) -> r.set(new Object[] { e })))[0]);
        assertTrue(framework.hasFeature(TRFeature.BeaconLogging));
        assertFalse(framework.hasFeature(TRFeature.PublicKeys));

        server.stop();
        assertNotNull(await(r -> framework.pingServer((e, response, time) -> r.set(new Object[] { e })))[0]);
    }

    @Test
    public void firmwareSetLibraryImportListFilterDelete() throws Exception {
        account.installerModeEnabled = true;
        assertNull(register("CODE-1", server.url(), "1234"));
        assertNull(sync());
        assertEquals(1, listFirmwareSets(null).size());

        Object[] imported = importBundle(firmwareSet("set-b", "3C4D", "BAUG").toString(), "1234");
        assertNull(imported[1]);
        assertEquals("set-b", ((TRFirmwareSet) imported[0]).guid);
        assertEquals(2, listFirmwareSets(null).size());
        List<TRFirmwareSet> filtered = listFirmwareSets("3C4D");
        assertEquals(1, filtered.size());
        assertEquals("3C4D", filtered.get(0).product);

        // Refused: an image without its bytes, text that is no JSON, and another PIN
        assertNotNull(importBundle(firmwareSet("set-c", "3C4D", "").toString(), "1234")[1]);
        assertNotNull(importBundle("not a bundle", "1234")[1]);
        assertNotNull(importBundle(firmwareSet("set-d", "3C4D", "BAUG").toString(), "9999")[1]);
        assertEquals(2, listFirmwareSets(null).size());

        assertNull(await(r -> framework.deleteFirmwareSet(filtered.get(0), e -> r.set(new Object[] { e })))[0]);
        assertEquals(0, listFirmwareSets("3C4D").size());
        assertNotNull(await(r -> framework.deleteFirmwareSet(filtered.get(0), e -> r.set(new Object[] { e })))[0]);
    }

    @Test
    public void installerModeCallsRefusedWithoutTheServersGrant() throws Exception {
        assertNull(register("CODE-1", server.url(), "1234"));
        assertNull(sync());
        assertFalse(framework.isInstallerModeEnabled());

        assertEquals(0, listFirmwareSets(null).size());
        AtomicReference<List<TRDeviceName>> names = new AtomicReference<>();
        framework.listDeviceNames(new TROwner(1, "Hotel One"), names::set);
        assertEquals(0, names.get().size());
        assertEquals(TRFrameworkError.TRFrameworkErrorInstallerModeDisabled, ((TRError) importBundle(firmwareSet("set-b", "3C4D", "BAUG").toString(), "1234")[1]).code);

        account.installerModeEnabled = true;
        assertNull(sync());
        assertTrue(framework.isInstallerModeEnabled());
        assertEquals(1, listFirmwareSets(null).size());
    }

    // region Helpers

    private interface Call {
        void start(AtomicReference<Object[]> result);
    }

    // Starts the call and runs the main looper until its delegate has answered
    private static Object[] await(Call call) throws InterruptedException {
        AtomicReference<Object[]> result = new AtomicReference<>();
        call.start(result);
        return await(result);
    }

    private static Object[] await(AtomicReference<Object[]> result) throws InterruptedException {
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertNotNull("the delegate was not called", result.get());
        return result.get();
    }

    private TRError register(String code, String url, String pin) throws InterruptedException {
        return (TRError) await(r -> framework.setAuthorizationCode(code, url, pin, e -> r.set(new Object[] { e })))[0];
    }

    private TRError sync() throws InterruptedException {
        return (TRError) await(r -> framework.requestSyncWithServer(new TRSyncRequest(TRSyncType.TRSyncTypeFull).setSyncCompletedCallback((q, e) -> r.set(new Object[] { e }))))[0];
    }

    @SuppressWarnings("unchecked")
    private List<TRFirmwareSet> listFirmwareSets(String product) throws InterruptedException {
        return (List<TRFirmwareSet>) await(r -> framework.listFirmwareSets(product, s -> r.set(new Object[] { s })))[0];
    }

    private Object[] importBundle(String text, String pin) throws Exception {
        File file = new File(context.getCacheDir(), "bundle.json");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return await(r -> framework.importFirmwareFile(Uri.fromFile(file), pin, (s, e) -> r.set(new Object[] { s, e })));
    }

    // An authorized device in the wire form: the device JSON (its advertisement) and its id
    private static JSONObject device(long serialNumber, String name) throws Exception {
        return new JSONObject().put("id", serialNumber).put("advertisement", new JSONObject().put("serialNumber", serialNumber).put("friendlyName", name));
    }

    // A firmware set in the bundle form: the TRFirmwareSet JSON with one image carrying its bytes (Base64)
    private static JSONObject firmwareSet(String guid, String product, String data) throws Exception {
        JSONObject image = new JSONObject().put("firmwareImageId", 1).put("format", "Binary").put("data", data)
                .put("componentVersion", new JSONObject().put("major", 1).put("minor", 2).put("version", "1.2").put("component", 0));
        return new JSONObject().put("name", "Firmware " + guid).put("version", "1.2").put("source", "inventory")
                .put("product", product).put("guid", guid).put("images", new JSONArray().put(image));
    }

    // endregion
}
