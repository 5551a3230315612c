/*
 * Lock operations run end to end against a StandInLock. setUp grants the Bluetooth permissions,
 * opens the framework and builds a TRDevice for the lock, with three config entries and eleven
 * bytes placed at memory offset 4912. Operations report through delegates; await() pumps the main
 * looper until a delegate fills an AtomicReference, so each test reads as a sequence of blocking
 * calls. tearDown cancels every registered BleDevice, gives the cancels time to run, clears the
 * registry, stops the sync server when a test started one and resets the framework.
 */
package com.brivono.fs.trframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.StandInLock;
import syncserver.SyncServer;

// Lock operations against stubs.StandInLock; installer mode comes only from the stand-in sync server.
@RunWith(RobolectricTestRunner.class)
public class LockOperationsTest {

    private Application app;
    private TRFramework framework;
    private StandInLock lock;
    private TRDevice device;
    private SyncServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Connecting and scanning need these runtime permissions on newer Android, so both are
        // granted before any operation.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        assertNull(TRFramework.initFramework(app, "secret"));
        framework = TRFramework.sharedInstance();
        lock = new StandInLock("00:11:22:33:44:55", "1234");
        lock.configEntries.addAll(Arrays.asList(7, 300, 65535));
        // readConfig reads these bytes back and writeConfig overwrites some of them, as
        // readAndWriteConfigWithTheBeaconBlock checks.
        System.arraycopy(new byte[]{1, 0, 2, 0, 3, 0, 4, 0, 5, 6, 7}, 0, lock.memory, 4912, 11);
        device = device(lock, 1);
    }

    @After
    public void tearDown() {
        // A copy of the values is iterated, so the loop is unaffected if cancelling changes the
        // registry.
        for (BleDevice bleDevice : new ArrayList<>(BleDeviceRegistry.devices.values())) {
            bleDevice.cancel(null);
        }
        // The cancels post their work to the main looper; 200 ms lets it run before the registry
        // is cleared.
        run(200);
        BleDeviceRegistry.devices.clear();
        if (server != null) {
            server.stop();
        }
        TRFramework.resetSharedFramework(app);
    }

    @Test
    public void connectAuthenticateKeepTheLinkUntilCancelled() {
        framework.requestConnection(device);
        run(500);
        // A plain connection reaches Connected but does not count as an active device.
        assertEquals(TRDevice.TRDeviceConnectionState.Connected, device.getConnectionState());
        assertTrue(framework.getActiveDevices().isEmpty());
        framework.requestAuthenticate(device, DKOperationAuthentication.userPin("1234"));
        run(500);
        // Authentication on the open link makes it active; links stays 1, so no second link was
        // made.
        assertEquals(Arrays.asList(device), framework.getActiveDevices());
        assertEquals(1, lock.links);

        AtomicReference<Object[]> cancelled = new AtomicReference<>();
        // true means there was a request to cancel; its delegate gets the device.
        assertTrue(framework.cancelRequest(device, d -> cancelled.set(new Object[]{d})));
        assertEquals(device, await(cancelled)[0]);
        assertEquals(TRDevice.TRDeviceConnectionState.Disconnected, device.getConnectionState());
        assertTrue(framework.getActiveDevices().isEmpty());
        // Nothing is left to cancel, so the second call returns false.
        assertFalse(framework.cancelRequest(device, d -> { }));

        device.advertisement.isTwoWayOrmsEnabled = true;
        framework.requestAuthenticate(device, DKOperationAuthentication.userPin("1234"));
        run(500);
        // With two-way enabled in the advertisement, authentication ends Tethered with a tethering
        // broadcast for the device.
        assertEquals(TRDevice.TRDeviceConnectionState.Tethered, device.getConnectionState());
        assertNotNull(TetheringBroadcast.find(device));
        framework.stopTetheringBroadcast(0);
        assertNull(TetheringBroadcast.find(device));
    }

    @Test
    public void primaryOpenOpensTheDoor() {
        // The result array holds the device, the success flag and the error.
        Object[] result = await(r -> framework.requestOpen(device, "1234", false, (d, ok, e) -> r.set(new Object[]{d, ok, e})));
        assertEquals(device, result[0]);
        assertEquals(true, result[1]);
        assertNull(result[2]);
        assertEquals(1, lock.primaryOpens);
        assertFalse(lock.lastPower);
        // The operation opened the link, so it closed it again
        assertEquals(TRDevice.TRDeviceConnectionState.Disconnected, device.getConnectionState());
    }

    @Test
    public void secondaryOpenReadsTheConfigFirst() {
        // withPin fills in the device and the user PIN.
        DKSecondaryOpenRequest request = withPin(new DKSecondaryOpenRequest());
        DKSecondaryOpenResponse response = (DKSecondaryOpenResponse) await(r -> framework.secondaryOpen(request, o -> r.set(new Object[]{o})))[0];
        assertNull(response.error);
        // The response carries the config read before the open.
        assertEquals(Arrays.asList(7, 300, 65535), response.brokerConfig.configEntries);
        assertEquals(1, lock.secondaryOpens);
    }

    @Test
    public void readAndWriteConfigWithTheBeaconBlock() {
        TRBrokerConfig config = readConfig();
        assertEquals(Arrays.asList(7, 300, 65535), config.configEntries);
        assertEquals(0x0102, config.calibration);
        assertEquals("1.0", config.getFirmwareVersionSummary());
        assertEquals("Keypad", config.moduleInfo);
        // deviceTime is compared in whole seconds with 2 seconds of tolerance.
        assertEquals(lock.clockMillis() / 1000, config.deviceTime / 1000, 2);
        assertTrue(config.isAdvancedBeaconSupported());
        assertEquals(1, config.advancedBeaconHeader);
        // 4 and 7 come from the bytes set in setUp.
        assertEquals(4, config.thirdSlotWord);
        assertEquals(7, config.thirdSlotByte);

        config.configEntries.set(1, 301);
        config.configEntries.add(9);
        config.advancedBeaconHeader = 0x1234;
        config.thirdSlotByte = 0x99;
        DKWriteConfigRequest write = new DKWriteConfigRequest(device, DKOperationAuthentication.userPin("1234"), config);
        assertNull(((DKWriteConfigResponse) await(r -> framework.writeConfig(write, o -> r.set(new Object[]{o})))[0]).error);
        // The lock holds the edited list, 300 changed to 301 and 9 appended.
        assertEquals(Arrays.asList(7, 301, 65535, 9), lock.configEntries);
        // Only bytes 0-1 (0x1234 little-endian) and byte 10 (0x99) change; the rest keep their
        // setUp values.
        assertArrayEquals(new byte[]{0x34, 0x12, 2, 0, 3, 0, 4, 0, 5, 6, (byte) 0x99}, Arrays.copyOfRange(lock.memory, 4912, 4923));
        assertEquals(Arrays.asList(7, 301, 65535, 9), readConfig().configEntries);
    }

    @Test
    public void auditLogIsReadWithProgress() {
        // Each record is seconds since the epoch, a key serial and an operation code.
        for (int i = 0; i < 30; i++) {
            lock.auditRecords.add(new long[]{1700000000L + i, 900 + i, 11});
        }
        DKReadAuditLogRequest request = withPin(new DKReadAuditLogRequest());
        List<Integer> progress = new ArrayList<>();
        DKReadAuditLogResponse response = (DKReadAuditLogResponse) await(r -> framework.readAuditLog(request, progress::add, o -> r.set(new Object[]{o})))[0];
        assertNull(response.error);
        // Thirty records give two progress reports: 25, then the total of 30.
        assertEquals(Arrays.asList(25, 30), progress);
        assertEquals(30, response.auditLogRecords.size());
        DKAuditLogRecord last = (DKAuditLogRecord) response.auditLogRecords.get(29);
        assertEquals(929, last.keySerial);
        // The last record's 1700000029 seconds times 1000 gives the millisecond timestamp.
        assertEquals(1700000029000L, last.deviceTimestamp);
        assertEquals(11, last.operationCode);
        // deviceSerial is the advertisement's serial, 5001, set in device().
        assertEquals(5001, last.deviceSerial);
        assertEquals(Arrays.asList(7, 300, 65535), response.brokerConfig.configEntries);
    }

    @Test
    public void rtcUpdateSetsTheLockClockOnTheAuthenticatedLink() {
        // Starting the lock clock at 0 makes the later comparison with the current time show that
        // the update took effect.
        lock.clockBase = 0;
        framework.requestAuthenticate(device, DKOperationAuthentication.userPin("1234"));
        run(500);
        DKRemoteUpdateRtcResponse response = (DKRemoteUpdateRtcResponse) await(r -> framework.remoteUpdateRtc(new DKRemoteUpdateRtcRequest(device), o -> r.set(new Object[]{o})))[0];
        assertNull(response.error);
        // After the update the lock clock is within 3 seconds of the current time.
        assertEquals(System.currentTimeMillis(), lock.clockMillis(), 3000);
    }

    @Test
    public void payloadIsValidatedThenGatedThenWritten() throws Exception {
        // "0x1A" fails validation as an invalid argument; "0A1b" is valid hex and passes, then
        // stops at the installer mode gate.
        assertEquals(TRFrameworkError.TRFrameworkErrorInvalidArgument, payload("0x1A").code);
        assertEquals(TRFrameworkError.TRFrameworkErrorInstallerModeDisabled, payload("0A1b").code);

        grantInstallerMode();
        framework.requestAuthenticate(device, DKOperationAuthentication.userPin("1234"));
        run(500);
        assertNull(payload("A1b"));
        // The odd-length "A1b" gets a leading zero nibble: 0A 1B.
        assertArrayEquals(new byte[]{0x0A, 0x1B}, lock.payload);
    }

    @Test
    public void flashGoesFromNotStartedToComplete() throws Exception {
        TRDeviceFlashRequest refused = new TRDeviceFlashRequest(device, null);
        // A null firmware set still comes back as InstallerModeDisabled, the gate answering first.
        assertEquals(TRFrameworkError.TRFrameworkErrorInstallerModeDisabled, flash(refused, new ArrayList<>()).code);

        grantInstallerMode();
        // The firmware set posted by grantInstallerMode, listed for product 1A2B.
        TRFirmwareSet set = (TRFirmwareSet) ((List<?>) await(r -> framework.listFirmwareSets("1A2B", s -> r.set(new Object[]{s})))[0]).get(0);
        TRDeviceFlashRequest request = new TRDeviceFlashRequest(device, set);
        List<TRDeviceFlashRequest.State> states = new ArrayList<>();
        assertNull(flash(request, states));
        // States start at NotStarted, pass InProgress and end at Complete, with progress at 1.
        assertEquals(TRDeviceFlashRequest.State.NotStarted, states.get(0));
        assertTrue(states.contains(TRDeviceFlashRequest.State.InProgress));
        assertEquals(TRDeviceFlashRequest.State.Complete, states.get(states.size() - 1));
        assertEquals(1f, request.progress, 0f);
        // The lock received the whole 600-byte image.
        assertEquals(600, lock.firmware.length);
        assertEquals(2, lock.links);

        TRDeviceFlashRequest cancelled = new TRDeviceFlashRequest(device, set);
        AtomicReference<Object[]> done = new AtomicReference<>();
        // With silent set the flash does not finish by itself, so cancelFlash decides its outcome.
        lock.silent = true;
        framework.flashFirmware(cancelled, "1234", q -> { }, (q, e) -> done.set(new Object[]{e}));
        run(100);
        framework.cancelFlash(cancelled);
        assertEquals(TRFrameworkError.TRFrameworkErrorUserCancelled, ((TRError) await(done)[0]).code);
        // The cancelled flash left the version 1.2 of the completed one.
        assertEquals(1, lock.firmwareMajor);
        assertEquals(2, lock.firmwareMinor);
    }

    @Test
    public void installIsGatedByProductThenInstallerMode() throws Exception {
        StandInLock other = new StandInLock("00:11:22:33:44:66", "1234");
        // Configuration 2 gives capabilities this install does not support, reported as this
        // message.
        assertEquals("Product Code unsupported on this Api.", install(new TRDeviceInstallRequest(device(other, 2)), "1234").message);
        assertEquals(TRFrameworkError.TRFrameworkErrorInstallerModeDisabled, install(new TRDeviceInstallRequest(device), "1234").code);

        grantInstallerMode();
        TRDeviceInstallRequest request = new TRDeviceInstallRequest(device);
        assertNull(install(request, "1234"));
        assertTrue(lock.installed);
        // A finished install leaves installInfo on the device.
        assertNotNull(device.installInfo);

        TRDeviceInstallRequest cancelled = new TRDeviceInstallRequest(device);
        AtomicReference<Object[]> done = new AtomicReference<>();
        lock.silent = true;
        framework.installDevice(cancelled, "1234", q -> { }, (q, e) -> done.set(new Object[]{e}));
        run(100);
        framework.cancelInstall(cancelled);
        // Cancelling marks the request cancelled, and the delegate gets UserCancelled.
        assertTrue(cancelled.cancelled);
        assertEquals(TRFrameworkError.TRFrameworkErrorUserCancelled, ((TRError) await(done)[0]).code);
    }

    @Test
    public void failuresEndTheOperationWithAnError() {
        // A wrong PIN fails with OperationFailed and the lock records no open.
        Object[] wrongPin = open(device, "9999");
        assertEquals(false, wrongPin[1]);
        assertEquals(TRFrameworkError.TRFrameworkErrorOperationFailed, ((TRError) wrongPin[2]).code);
        assertEquals(0, lock.primaryOpens);

        DKRemoteUpdateRtcResponse rtc = (DKRemoteUpdateRtcResponse) await(r -> framework.remoteUpdateRtc(new DKRemoteUpdateRtcRequest(device), o -> r.set(new Object[]{o})))[0];
        // The RTC update fails when no authenticated link exists, unlike
        // rtcUpdateSetsTheLockClockOnTheAuthenticatedLink.
        assertNotNull(rtc.error);

        // 13 entries take two frames; one is lost and sent again
        TRBrokerConfig config = readConfig();
        config.configEntries.addAll(Collections.nCopies(10, 5));
        lock.loseFrameOnce = 1;
        DKWriteConfigRequest write = new DKWriteConfigRequest(device, DKOperationAuthentication.userPin("1234"), config);
        assertNull(((DKWriteConfigResponse) await(r -> framework.writeConfig(write, o -> r.set(new Object[]{o})))[0]).error);
        // -1 shows the lock used up its one lost frame, and the write still finished with all 13
        // entries.
        assertEquals(-1, lock.loseFrameOnce);
        assertEquals(13, lock.configEntries.size());

        lock.silent = true;
        Object[] timeout = open(device, "1234");
        assertEquals(false, timeout[1]);
        lock.silent = false;

        // A device with no BleConnection fails the open.
        TRDevice unlinked = new TRDevice(null, device.advertisement, 0);
        Object[] none = open(unlinked, "1234");
        assertEquals(false, none[1]);

        DKReadAuditLogRequest request = withPin(new DKReadAuditLogRequest());
        AtomicReference<Object[]> done = new AtomicReference<>();
        lock.silent = true;
        framework.readAuditLog(request, n -> { }, o -> done.set(new Object[]{o}));
        run(100);
        // Cancelling during the read ends it with UserCancelled in the response's error.
        assertTrue(framework.cancelRequest(device, d -> { }));
        assertEquals(TRFrameworkError.TRFrameworkErrorUserCancelled, ((DKReadAuditLogResponse) await(done)[0]).error.code);
    }

    @Test
    public void answersWaitTheBtleMessageTimeout() {
        // With a 1500 ms message timeout, a lock that never answers fails in under 3000 ms of
        // looper time.
        framework.setBTLEMessageTimeoutInterval(1500);
        lock.silent = true;
        long start = SystemClock.uptimeMillis();
        assertEquals(false, open(device, "1234")[1]);
        assertTrue(SystemClock.uptimeMillis() - start < 3000);
    }

    @Test
    public void resendsStopPastTheInvalidFrameAckLimit() {
        // With frames lost from 0 on, the open fails in under 3000 ms once resends pass the
        // invalid-frame ack limit.
        lock.loseFrameAlways = 0;
        long start = SystemClock.uptimeMillis();
        assertEquals(false, open(device, "1234")[1]);
        assertTrue(SystemClock.uptimeMillis() - start < 3000);
    }

    @Test
    public void anOperationWithAnotherPinAuthenticatesAgain() {
        framework.requestAuthenticate(device, DKOperationAuthentication.userPin("1234"));
        run(500);
        // The link is authenticated with 1234, yet 9999 is tried again and fails, and no open
        // happens.
        assertEquals(false, open(device, "9999")[1]);
        assertEquals(0, lock.primaryOpens);
    }

    /**
     * Builds the device with serial 5001, product 0x1A2B and the capabilities looked up for that
     * product and configuration.
     */
    private static TRDevice device(StandInLock lock, int configuration) {
        DKModuleAdvertisement advertisement = new DKModuleAdvertisement();
        advertisement.serialNumber = 5001;
        advertisement.productCode = 0x1A2B;
        advertisement.capabilitiesReferenceId = configuration;
        advertisement.productCapabilities = ProductCapabilities.lookup(0x1A2B, configuration);
        // The same RSSI, -50, is used for the connection and the device.
        return new TRDevice(new BleConnection(lock.device, null, -50), advertisement, -50);
    }

    private Object[] open(TRDevice target, String pin) {
        return await(r -> framework.requestOpen(target, pin, (d, ok, e) -> r.set(new Object[]{d, ok, e})));
    }

    /**
     * Sets the device and the PIN on any request type and returns the same request.
     */
    private <T extends DKOperationRequest> T withPin(T request) {
        request.device = device;
        request.pin = DKOperationAuthentication.userPin("1234");
        return request;
    }

    private TRBrokerConfig readConfig() {
        DKReadConfigResponse response = (DKReadConfigResponse) await(r -> framework.readConfig(new DKReadConfigRequest(device, DKOperationAuthentication.userPin("1234")), o -> r.set(new Object[]{o})))[0];
        assertNull(response.error);
        return response.brokerConfig;
    }

    private TRError payload(String text) {
        // The delegate's error is the result; null means the payload was written.
        return (TRError) await(r -> framework.updatePayload(new TRPayloadRequest(text), (q, e) -> r.set(new Object[]{e})))[0];
    }

    private TRError flash(TRDeviceFlashRequest request, List<TRDeviceFlashRequest.State> states) {
        return (TRError) await(r -> framework.flashFirmware(request, "1234", q -> states.add(q.state), (q, e) -> r.set(new Object[]{e})))[0];
    }

    private TRError install(TRDeviceInstallRequest request, String pin) {
        return (TRError) await(r -> framework.installDevice(request, pin, q -> { }, (q, e) -> r.set(new Object[]{e})))[0];
    }

    private void grantInstallerMode() throws Exception {
        // Starts a SyncServer, points the inventory at it and issues account CODE-1 with installer
        // mode on and one firmware set holding a 600-byte image of zeros; authorising with that
        // code and running a full sync then turns installer mode on in the framework.
        server = new SyncServer();
        framework.setInventoryUrl(server.url());
        SyncServer.Account account = server.issue("CODE-1");
        account.installerModeEnabled = true;
        byte[] image = new byte[600];
        // NO_WRAP keeps the Base64 text on one line inside the JSON.
        JSONObject firmware = new JSONObject().put("firmwareImageId", 1).put("format", "Binary").put("data", android.util.Base64.encodeToString(image, android.util.Base64.NO_WRAP))
                .put("componentVersion", new JSONObject().put("major", 1).put("minor", 2).put("version", "1.2").put("component", 0));
        server.firmwareSets.add(new JSONObject().put("name", "Lock firmware").put("version", "1.2").put("source", "inventory")
                .put("product", "1A2B").put("guid", "set-a").put("images", new JSONArray().put(firmware)));
        assertNull(await(r -> framework.setAuthorizationCode("CODE-1", server.url(), "1234", e -> r.set(new Object[]{e})))[0]);
        assertNull(await(r -> framework.requestSyncWithServer(new TRSyncRequest(TRSyncType.TRSyncTypeFull).setSyncCompletedCallback((q, e) -> r.set(new Object[]{e}))))[0]);
        assertTrue(framework.isInstallerModeEnabled());
    }

    private interface Call {
        void start(AtomicReference<Object[]> result);
    }

    /**
     * Starts the call with a fresh reference and waits until its delegate fills it.
     */
    private static Object[] await(Call call) {
        AtomicReference<Object[]> result = new AtomicReference<>();
        call.start(result);
        return await(result);
    }

    private static Object[] await(AtomicReference<Object[]> result) {
        // Up to 3000 rounds of 10 ms of looper time, returning as soon as the result is set; the 1
        // ms real sleep gives other threads, such as the sync server, time to answer.
        for (int i = 0; i < 3000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // Restores the interrupt flag the sleep cleared.
                Thread.currentThread().interrupt();
            }
        }
        // A delegate that never fires fails the test with this message.
        assertNotNull("the delegate was not called", result.get());
        return result.get();
    }

    private static void run(int millis) {
        // millis / 10 steps of 10 ms: run(500) makes 50 steps, and a remainder under 10 ms is
        // dropped, so run(205) advances 200.
        for (int i = 0; i < millis / 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

}
