/*
 * These tests drive TRFramework's registration, sync, ping, removal and firmware-set library calls
 * end to end against a local SyncServer, checking both the framework's store and the server's
 * account state. setUp initializes the shared framework and points its inventory URL at the
 * server. It then seeds one account under code CODE-1 with a credential, two devices, two owners,
 * one permission, one metering and two device names. tearDown stops the server and resets the
 * shared framework so each test starts fresh. The framework answers through delegates on the main
 * looper, so the helpers store each answer in an AtomicReference and pump the looper until it is
 * set. Most tests register first and then sync.
 */
package com.brivono.fs.trframework;

import static com.brivono.fs.trframework.TRFrameworkError.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import syncserver.SyncServer;

/** Credentials, sync and the firmware-set library against the stand-in sync server (127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * The Robolectric application is the context for the framework, the cache directory used by
     * importBundle and the broadcasts read in the auto-sync test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private SyncServer server;
    private SyncServer.Account account;
    private TRFramework framework;

    @Before
    public void setUp() throws Exception {
        // initFramework returns a TRError or null; null here means it started.
        assertNull(TRFramework.initFramework(context, "secret"));
        framework = TRFramework.sharedInstance();
        server = new SyncServer();
        // The inventory URL is set here, while the sync URL only comes from registering, as
        // registerRefusesEmptySyncUrlAndUnknownCode checks.
        framework.setInventoryUrl(server.url());
        account = server.issue("CODE-1");
        account.credential = o("{startDate:1000,endDate:2000,serialNumber:'K-77',systemCode:'SC-9',owner:{ownerId:1,name:'Hotel One'}}");
        // Serials 101 and 202 are the pair the filtered listing in the sync test narrows to one.
        account.authorizedDevices.put(o("{id:101,advertisement:{serialNumber:101}}")).put(o("{id:202,advertisement:{serialNumber:202}}"));
        account.owners.put(o("{ownerId:1,name:'Hotel One'}")).put(o("{ownerId:2,name:'Hotel Two'}"));
        account.ownerPermissions.put(o("{ownerId:1,permission:'open'}"));
        account.meterings.put(o("{ownerId:1,name:'opens left',value:7,timestamp:1500}"));
        account.deviceNames.put(o("{ownerId:1,deviceSerial:101,name:'Room 101'}")).put(o("{ownerId:2,deviceSerial:202,name:'Lobby'}"));
        account.debugLoggingEnabled = true;
        account.automaticAuditLogReadCount = 5;
        // One set for product 1A2B, which only reaches the framework's library when the account
        // has installer mode.
        server.firmwareSets.add(firmwareSet("set-a", "1A2B", "AQID"));
    }

    @After
    public void tearDown() {
        server.stop();
        TRFramework.resetSharedFramework(context);
    }

    @Test
    public void registerRefusesEmptySyncUrlAndUnknownCode() throws Exception {
        // An empty sync URL is refused by code, while the unknown code is refused with the
        // server's message text.
        assertEquals(TRFrameworkErrorInvalidArgument, register("CODE-1", "").code);
        assertEquals("Unknown authorization code", register("NO-SUCH-CODE", server.url()).message);
        // Neither refused attempt may leave the account registered.
        assertFalse(account.registered);
        assertNull(register("CODE-1", server.url()));
        assertTrue(account.registered);
        // The PIN comes from register(), which always passes "1234".
        assertEquals("1234", account.pin);
        assertEquals(server.url(), framework.getSyncUrl());
    }

    @Test
    public void syncBringsCredentialDevicesOwnersAndFlagsIntoTheStore() throws Exception {
        account.installerModeEnabled = true;
        assertNull(register("CODE-1", server.url()));
        // No credential exists until the first sync brings it in.
        assertNull(framework.getLocalDeviceSerialNumber());
        assertNull(sync());
        assertEquals(2, ((List<?>) await(r -> framework.listAuthorizedDevices((d, e) -> r.set(new Object[] { d })))[0]).size());
        // With arguments 150 and -1, only serial 202 of the two seeded devices remains.
        List<?> devices = (List<?>) await(r -> framework.listAuthorizedDevices(150, -1, (d, e) -> r.set(new Object[] { d })))[0];
        assertEquals(1, devices.size());
        assertEquals(202, ((TRDevice) devices.get(0)).advertisement.serialNumber);
        // 2L is compared as a Long, so the count must arrive boxed as a Long.
        assertEquals(2L, count());
        // 1000 and 2000 are the credential's startDate and endDate from setUp.
        assertEquals(Long.valueOf(1000), framework.getLocalDeviceCredentialStartDate());
        assertEquals(Long.valueOf(2000), framework.getLocalDeviceCredentialEndDate());
        assertEquals("K-77", framework.getLocalDeviceSerialNumber());
        assertEquals("SC-9", framework.getLocalDeviceSystemCode());
        assertEquals("Hotel One", framework.getLocalDeviceOwner().name);
        assertTrue(framework.isLocalDeviceUpToDate());

        AtomicReference<List<TROwner>> owners = new AtomicReference<>();
        // These two results are read right after the call without idling the looper, so the test
        // needs both delegates to run before their calls return.
        framework.listOwners((list, e) -> owners.set(list));
        assertEquals("Hotel Two", owners.get().get(1).name);
        AtomicReference<List<DKOwnerPermission>> permissions = new AtomicReference<>();
        framework.listOwnerPermissions(permissions::set);
        assertEquals("open", permissions.get().get(0).permission);
        assertEquals(7, ((TRMetering) ((List<?>) await(r -> framework.listMeterings((m, e) -> r.set(new Object[] { m })))[0]).get(0)).value);
        // Index 1 is Hotel Two (ownerId 2), whose only device name is Lobby for serial 202.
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
        assertNull(register("CODE-1", server.url()));
        assertNull(sync());
        // Clears both the local store and the server account's device list.
        assertNull(await(r -> framework.removeAuthorizations(e -> r.set(new Object[] { e })))[0]);
        assertEquals(0L, count());
        assertEquals(0, account.authorizedDevices.length());
        // Also clears installer mode and unregisters at the server, so the sync at the end fails.
        assertNull(await(r -> framework.removeCredentials(e -> r.set(new Object[] { e })))[0]);
        assertNull(framework.getLocalDeviceSerialNumber());
        assertFalse(framework.isLocalDeviceUpToDate());
        assertFalse(framework.isInstallerModeEnabled());
        assertFalse(account.registered);
        assertNotNull(sync());
    }

    @Test
    public void oneSyncAtATimeAndAutoSyncBroadcast() throws Exception {
        assertNull(register("CODE-1", server.url()));
        assertTrue(framework.needsToSync());
        // The latch holds the server's sync answer, keeping this request active until countDown.
        server.syncGate = new CountDownLatch(1);
        AtomicReference<Object[]> result = new AtomicReference<>();
        TRSyncRequest request = new TRSyncRequest(TRSyncType.TRSyncTypeFull).setSyncCompletedCallback((q, e) -> result.set(new Object[] { e }));
        framework.requestSyncWithServer(request);
        assertSame(request, framework.getActiveSyncRequest());
        assertTrue(request.startTime > 0);
        // While a sync is active, both a framework reset and a second sync are refused with
        // SyncActive.
        assertEquals(TRFrameworkErrorSyncActive, TRFramework.resetSharedFramework(context).code);
        assertEquals(TRFrameworkErrorSyncActive, sync().code);
        server.syncGate.countDown();
        assertNull(await(result)[0]);
        assertNull(framework.getActiveSyncRequest());
        assertFalse(framework.needsToSync());

        // Straight after a finished sync no sync is due, so this trigger adds nothing to
        // syncCount.
        framework.setAutosyncEnabled(true);
        framework.autoSyncIfNeeded("TRSyncTriggerTest");
        // A frequency of 0 makes a sync due again at once.
        framework.setCredentialSyncFrequency(0);
        assertTrue(framework.needsToSync());
        framework.autoSyncIfNeeded("TRSyncTriggerTest");
        Intent broadcast = null;
        // Up to 1000 rounds of idle, each with a 5 ms sleep, scanning every broadcast sent so far;
        // if none arrives, broadcast stays null and the next line fails.
        for (int i = 0; i < 1000 && broadcast == null; i++) {
            idle();
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
                if (TRFramework.AUTO_SYNC_NOTIFICATION.equals(intent.getAction())) broadcast = intent;
        }
        assertEquals("TRSyncTriggerTest", broadcast.getStringExtra(TRFramework.AUTO_SYNC_EXTRA_TRIGGERED_FROM));
        // On success the error extra is present but holds null.
        assertTrue(broadcast.hasExtra(TRFramework.AUTO_SYNC_EXTRA_ERROR));
        assertNull(broadcast.getParcelableExtra(TRFramework.AUTO_SYNC_EXTRA_ERROR));
        assertEquals(2, account.syncCount); // the gated sync and the due auto sync
    }

    @Test
    public void aFailedSyncStaysDue() throws Exception {
        account.installerModeEnabled = true;
        server.firmwareSets.add(firmwareSet("set-c", "3C4D", ""));
        assertNull(register("CODE-1", server.url()));
        assertNotNull(sync());
        assertTrue(framework.needsToSync());
    }

    @Test
    public void pingGivesApiVersionAndFeatures() throws Exception {
        assertNull(register("CODE-1", server.url()));
        Object[] ping = await(r -> framework.pingServer((e, response, time) -> r.set(new Object[] { e, response, time })));
        assertNull(ping[0]);
        // The ping answers with the server's JSON, and serverApiVersion then reports the same
        // value, 3.
        assertEquals(3, ((JSONObject) ping[1]).getInt("apiVersion"));
        assertTrue((Long) ping[2] >= 0);
        assertEquals(3, framework.serverApiVersion());
        assertTrue(framework.hasFeature(TRFeature.BinaryFirmwareSets));
        // After a ping against API version 1, the feature answers change.
        server.apiVersion = 1;
        assertNull(ping()[0]);
        assertTrue(framework.hasFeature(TRFeature.BeaconLogging));
        assertFalse(framework.hasFeature(TRFeature.PublicKeys));
        // With the server stopped, the ping delegate receives an error.
        server.stop();
        assertNotNull(ping()[0]);
    }

    @Test
    public void firmwareSetLibraryImportListFilterDelete() throws Exception {
        account.installerModeEnabled = true;
        assertNull(register("CODE-1", server.url()));
        assertNull(sync());
        assertEquals(1, listFirmwareSets(null).size());
        // PIN "1234" matches the one register() gave, so this import is accepted.
        Object[] imported = importBundle(firmwareSet("set-b", "3C4D", "BAUG").toString(), "1234");
        assertNull(imported[1]);
        assertEquals("set-b", ((TRFirmwareSet) imported[0]).guid);
        assertEquals(2, listFirmwareSets(null).size());
        List<TRFirmwareSet> filtered = listFirmwareSets("3C4D");
        assertEquals(1, filtered.size());
        assertEquals("3C4D", filtered.get(0).product);
        // Refused: an image without its bytes, text that is no JSON, another PIN
        assertNotNull(importBundle(firmwareSet("set-c", "3C4D", "").toString(), "1234")[1]);
        assertNotNull(importBundle("not a bundle", "1234")[1]);
        assertNotNull(importBundle(firmwareSet("set-d", "3C4D", "BAUG").toString(), "9999")[1]);
        // None of the three refused imports added a set.
        assertEquals(2, listFirmwareSets(null).size());
        assertNull(await(r -> framework.deleteFirmwareSet(filtered.get(0), e -> r.set(new Object[] { e })))[0]);
        assertEquals(0, listFirmwareSets("3C4D").size());
        // Deleting a set that is already gone gives an error.
        assertNotNull(await(r -> framework.deleteFirmwareSet(filtered.get(0), e -> r.set(new Object[] { e })))[0]);
    }

    @Test
    public void installerModeCallsRefusedWithoutTheServersGrant() throws Exception {
        assertNull(register("CODE-1", server.url()));
        assertNull(sync());
        assertFalse(framework.isInstallerModeEnabled());
        assertEquals(0, listFirmwareSets(null).size());
        AtomicReference<List<TRDeviceName>> names = new AtomicReference<>();
        framework.listDeviceNames(new TROwner(1, "Hotel One"), names::set);
        assertEquals(0, names.get().size());
        assertEquals(TRFrameworkErrorInstallerModeDisabled, ((TRError) importBundle(firmwareSet("set-b", "3C4D", "BAUG").toString(), "1234")[1]).code);
        account.installerModeEnabled = true;
        assertNull(sync());
        assertTrue(framework.isInstallerModeEnabled());
        assertEquals(1, listFirmwareSets(null).size());
    }

    /**
     * Starts an asynchronous framework call whose delegate stores its answer in the given holder.
     */
    private interface Call {
        void start(AtomicReference<Object[]> result);
    }

    // Starts the call and runs the main looper until its delegate has answered
    private static Object[] await(Call call) throws InterruptedException {
        // The holder starts null, and any array a delegate stores counts as an answer.
        AtomicReference<Object[]> result = new AtomicReference<>();
        call.start(result);
        return await(result);
    }

    /**
     * Answers are wrapped in Object[] so that a delegate passing a null error still sets the
     * holder. The loop allows 1000 idles, at least 5 s, before failing.
     */
    private static Object[] await(AtomicReference<Object[]> result) throws InterruptedException {
        for (int i = 0; i < 1000 && result.get() == null; i++) idle();
        assertNotNull("the delegate was not called", result.get());
        return result.get();
    }

    /**
     * Runs the tasks queued on the main looper, then sleeps 5 ms so other threads have time to
     * post their results.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(5);
    }

    /**
     * Always registers with PIN "1234", which importBundle callers must repeat to be accepted.
     */
    private TRError register(String code, String url) throws InterruptedException {
        return (TRError) await(r -> framework.setAuthorizationCode(code, url, "1234", e -> r.set(new Object[] { e })))[0];
    }

    /**
     * Requests a full sync and returns the error its completion callback gives, null on success.
     */
    private TRError sync() throws InterruptedException {
        return (TRError) await(r -> framework.requestSyncWithServer(new TRSyncRequest(TRSyncType.TRSyncTypeFull).setSyncCompletedCallback((q, e) -> r.set(new Object[] { e }))))[0];
    }

    /**
     * Returns the count as delivered, without conversion, so callers compare its exact boxed type.
     */
    private Object count() throws InterruptedException {
        return await(r -> framework.countAuthorizedDevices((n, e) -> r.set(new Object[] { n })))[0];
    }

    /**
     * Keeps only the error from the ping delegate.
     */
    private Object[] ping() throws InterruptedException {
        return await(r -> framework.pingServer((e, response, time) -> r.set(new Object[] { e })));
    }

    @SuppressWarnings("unchecked")
    private List<TRFirmwareSet> listFirmwareSets(String product) throws InterruptedException {
        return (List<TRFirmwareSet>) await(r -> framework.listFirmwareSets(product, s -> r.set(new Object[] { s })))[0];
    }

    /**
     * Each call overwrites the same bundle.json in the cache directory and returns the imported
     * set and the error, in that order.
     */
    private Object[] importBundle(String text, String pin) throws Exception {
        File file = new File(context.getCacheDir(), "bundle.json");
        Files.writeString(file.toPath(), text);
        return await(r -> framework.importFirmwareFile(Uri.fromFile(file), pin, (s, e) -> r.set(new Object[] { s, e })));
    }

    /**
     * org.json accepts unquoted keys and single-quoted strings, so the seed data can be written
     * compactly.
     */
    private static JSONObject o(String json) throws Exception {
        return new JSONObject(json);
    }

    // The bundle form: the TRFirmwareSet JSON, its image carrying its bytes (Base64)
    private static JSONObject firmwareSet(String guid, String product, String data) throws Exception {
        // The data text is spliced into the image, so an empty argument gives an image with empty
        // bytes; guid and product are added as JSON values after parsing.
        return o("{name:'Firmware',version:'1.2',images:[{firmwareImageId:1,format:'Binary',componentVersion:{major:1,minor:2},data:'" + data + "'}]}")
                .put("guid", guid).put("product", product);
    }
}
