/*
 * Robolectric tests of the shared TRFramework: opening and resetting its password-protected store,
 * settings that persist and flow into BrokerRequestState, client metadata, the debug and beacon
 * logs, Bluetooth state forwarding and power cycling, the location checks for scanning, and
 * delegate delivery on the main thread. Each test gets its framework from start(), which asserts
 * that initFramework returned no error, and tearDown resets the shared framework so the next test
 * opens a fresh store. Static state set by a test, such as ServerClient.activeSyncRequest or the
 * BleDeviceRegistry map, is cleared in a finally block.
 */
package com.brivono.fs.trframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class FrameworkCoreTest {
  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
  }

  @After
  public void tearDown() {
    // The returned error is not checked here; tests that set a sync or a connected device clear
    // them in finally so this reset is not refused.
    TRFramework.resetSharedFramework(app);
  }

  private TRFramework start(String password) {
    // initFramework returns null on success and a TRError when it fails.
    assertNull(TRFramework.initFramework(app, password));
    return TRFramework.sharedInstance();
  }

  @Test
  public void initOpensTheStoreOnlyWithItsPassword() {
    TRFramework framework = start("secret");
    assertNotNull(framework.database);
    // Stored under the first password, so the final reopen can show the value outlived the failed
    // attempts.
    framework.setBrokerConnectAttempts(7);

    // Another password gives IncorrectPassword and leaves no shared instance behind.
    TRError wrong = TRFramework.initFramework(app, "other");
    assertEquals(TRFrameworkError.TRFrameworkErrorInitFailureIncorrectPassword, wrong.code);
    assertNull(TRFramework.sharedInstance());
    // A null password is refused as well.
    assertNotNull(TRFramework.initFramework(app, null));

    // Reopening with the right password reads back the 7 stored before the failures.
    assertEquals(7, start("secret").getBrokerConnectAttempts());
  }

  @Test
  public void resetDropsTheStoreAndTheSharedInstance() {
    TRFramework framework = start("secret");
    framework.setClientMetaDataValue("site", "north");

    // Refused while a sync runs or a device connection is open
    ServerClient.activeSyncRequest = new TRSyncRequest(TRSyncType.TRSyncTypeFull);
    try {
      assertEquals(TRFrameworkError.TRFrameworkErrorSyncActive, TRFramework.resetSharedFramework(app).code);
    } finally {
      ServerClient.activeSyncRequest = null;
    }
    // A device is registered in BleDeviceRegistry so the reset finds it.
    BleConnection connection = new BleConnection(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), new byte[0], -60);
    BleDeviceRegistry.getOrCreate(connection, new DKOperationRequest(new TRDevice(connection, new DKModuleAdvertisement(), -60))).state = 5; // connected
    try {
      assertEquals(TRFrameworkError.TRFrameworkErrorDeviceActive, TRFramework.resetSharedFramework(app).code);
    } finally {
      // devices is a static map; clearing it lets the reset below go through and keeps the device
      // out of other tests.
      BleDeviceRegistry.devices.clear();
    }
    // Both refused resets left the instance and its stored rows in place.
    assertEquals("north", TRFramework.sharedInstance().getClientMetaDataValue("site"));

    // Null means the reset went through.
    assertNull(TRFramework.resetSharedFramework(app));
    assertNull(TRFramework.sharedInstance());
    // The store is gone, so another password makes a new one, without the old rows
    assertTrue(start("another").getAllClientMetaData().isEmpty());
  }

  @Test
  public void settingsHaveTheirDefaultsPersistAndGoIntoRequestState() {
    TRFramework framework = start("secret");
    // These reads happen before any setter, so they show the values of a fresh store.
    assertEquals(TRFramework.DEFAULT_CREDENTIAL_SYNC_FREQUENCY, framework.getCredentialSyncFrequency());
    assertEquals(TRFramework.DEFAULT_NO_DEVICE_ON_SCAN_SYNC_DELAY, framework.getNoDeviceOnScanSyncDelay());
    assertEquals(framework.getDefaultInventoryUrl(), framework.getInventoryUrl());
    assertFalse(framework.isInstallerModeEnabled());
    assertFalse(framework.isDebugLoggingEnabled());
    assertEquals(0, framework.getAutomaticAuditLogReadCount());
    assertFalse(framework.isAutosyncEnabled());

    // Every setter below is stored, and reopening with the same password reads them back.
    framework.setAutosyncEnabled(true);
    framework.setBTLEMessageTimeoutInterval(1500);
    framework.setCredentialSyncFrequency(60);
    framework.setNoDeviceOnScanSyncDelay(5);
    framework.setInventoryUrl("http://127.0.0.1:1/inv");
    framework.setSyncTimeoutInterval(2500L);
    framework.setBrokerConnectTimeout(4000L);
    framework.setBrokerConnectAttempts(2);
    framework.setBrokerPostConnectSleepTime(250);
    framework.setInvalidFrameAckLimit(9);
    framework.setBluetoothTimeoutInterval(3300L);

    framework = start("secret");
    assertTrue(framework.isAutosyncEnabled());
    assertEquals(1500, framework.getBTLEMessageTimeoutInterval());
    assertEquals(60, framework.getCredentialSyncFrequency());
    assertEquals(5, framework.getNoDeviceOnScanSyncDelay());
    assertEquals("http://127.0.0.1:1/inv", framework.getInventoryUrl());
    assertEquals(2500L, framework.getSyncTimeoutInterval());
    // 3300 here comes from setBluetoothTimeoutInterval, not from a setter of its own.
    assertEquals(3300L, framework.getBrokerCommSetupTimeout());

    // createRequestState copies the broker settings into a new state object; its commSetupTimeout
    // is again the Bluetooth timeout of 3300.
    BrokerRequestState state = framework.createRequestState();
    assertEquals(4000L, state.connectTimeout);
    assertEquals(2, state.connectAttempts);
    assertEquals(250, state.postConnectSleepTime);
    assertEquals(9, state.invalidFrameAckLimit);
    assertEquals(3300L, state.commSetupTimeout);
  }

  @Test
  public void clientMetaDataIsAStringMap() {
    TRFramework framework = start("secret");
    framework.setClientMetaDataValue("site", "north");
    framework.setClientMetaDataValue("desk", "7");
    // Setting "desk" twice keeps only the later value: one value per key.
    framework.setClientMetaDataValue("desk", "8");
    assertEquals("8", framework.getClientMetaDataValue("desk"));
    framework.clearClientMetaDataValue("desk");
    // A cleared key reads back as null.
    assertNull(framework.getClientMetaDataValue("desk"));
    HashMap<String, String> expected = new HashMap<>();
    expected.put("site", "north");
    assertEquals(expected, framework.getAllClientMetaData());
    // clearClientMetaData drops every key, "site" included.
    framework.clearClientMetaData();
    assertTrue(framework.getAllClientMetaData().isEmpty());
  }

  @Test
  public void debugAndBeaconLogsListByTimeCountAndClear() throws Exception {
    TRFramework framework = start("secret");
    // before and after bracket the wall-clock times of the five entries, so the range query below
    // takes them all.
    long before = System.currentTimeMillis();
    framework.logDebug("origin", "debug", 11L, "d", null);
    framework.logInfo("origin", "info", 11L, 22L, "i", "x");
    framework.logWarn("origin", "warn", 0L, "w", null);
    framework.logError("origin", "error", 0L, "e", null);
    // The formatted variant applies the format to its arguments and records the class name as the
    // origin.
    TRFramework.logDebugFormatted(FrameworkCoreTest.class, "formatted", "%d devices", 3);
    long after = System.currentTimeMillis();

    assertEquals(5, framework.countDebugLogs());
    ArrayList<TRLogEntry> entries = framework.listDebugLogs(before, after);
    List<String> events = new ArrayList<>();
    for (TRLogEntry entry : entries) events.add(entry.event);
    // Entries come back in the order they were logged.
    assertEquals(Arrays.asList("debug", "info", "warn", "error", "formatted"), events);
    TRLogEntry info = entries.get(1);
    assertEquals(Log.INFO, info.level);
    assertEquals(22L, info.ownerId);
    assertEquals("x", info.extra);
    assertEquals("3 devices", entries.get(4).details);
    assertEquals(FrameworkCoreTest.class.getName(), entries.get(4).originContext);
    // A range starting after the last log finds nothing, so each entry's time lies within the
    // bracket.
    assertTrue(framework.listDebugLogs(after + 1, Long.MAX_VALUE).isEmpty());
    framework.clearDebugLog();
    assertEquals(0, framework.countDebugLogs());

    framework.logBeacon(new TRBeacon(1001L, 7L, -60, 1000L));
    framework.logBeacon(new TRBeacon(1002L, 7L, -70, 2000L));
    assertEquals(2, framework.countBeaconLogs());
    // Only the beacon logged at 2000 lies in 1500..2500, so one row, serial 1002 at -70.
    ArrayList<TRBeacon> beacons = framework.listBeacons(1500L, 2500L);
    assertEquals(1, beacons.size());
    assertEquals(1002L, beacons.get(0).serialNumber);
    assertEquals(-70, beacons.get(0).rssi);
    framework.clearBeaconLog();
    assertEquals(0, framework.countBeaconLogs());
  }

  @Test
  public void bluetoothStateIsForwardedAndPowerCycleTellsTheDelegate() {
    TRFramework framework = start("secret");
    // The adapter the framework reads, so the shadow's state is what getBluetoothState returns.
    BluetoothAdapter adapter = BluetoothRegistry.getAdapter(app);
    shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
    // getBluetoothState returns an Integer, which lets it be null when there is no adapter, as a
    // later test shows.
    assertEquals(Integer.valueOf(BluetoothAdapter.STATE_ON), framework.getBluetoothState());
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    assertTrue(framework.isBTLESupported());

    List<Integer> states = new ArrayList<>();
    framework.registerForBluetoothStateChanges(states::add);
    app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
    // The state receiver runs on the main looper, so the broadcast only arrives once it is idled.
    shadowOf(Looper.getMainLooper()).idle();
    // Registering null removes the delegate, so the STATE_OFF broadcast below is not recorded.
    framework.registerForBluetoothStateChanges(null);
    app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList(BluetoothAdapter.STATE_TURNING_OFF), states);

    List<Boolean> outcome = new ArrayList<>();
    // The outcome arrives asynchronously; one second of looper time lets the cycle finish with the
    // adapter back on.
    framework.powerCycleBluetooth(outcome::add);
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    assertEquals(Arrays.asList(true), outcome);
    assertEquals(BluetoothAdapter.STATE_ON, adapter.getState());
  }

  @Test
  public void withoutAdapterOrStoreCallsFailSafely() {
    TRFramework framework = start("secret");
    // With no adapter reported, the state is null, LE support is false and a power cycle reports
    // false.
    ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    assertNull(framework.getBluetoothState());
    assertFalse(framework.isBTLESupported());
    List<Boolean> outcome = new ArrayList<>();
    framework.powerCycleBluetooth(outcome::add);
    shadowOf(Looper.getMainLooper()).idle();
    // Even the failure is posted, so it only shows up after the looper is idled.
    assertEquals(Arrays.asList(false), outcome);

    // A framework whose store is not open gives the defaults, skips logging and refuses to store
    TRFramework bare = new TRFramework();
    assertEquals(TRFramework.DEFAULT_CREDENTIAL_SYNC_FREQUENCY, bare.getCredentialSyncFrequency());
    assertFalse(bare.isInstallerModeEnabled());
    bare.logError("origin", "event", 0L, null, null);
    // Setters need the open store and throw IllegalStateException without it.
    assertThrows(IllegalStateException.class, () -> bare.setBrokerConnectAttempts(1));
    assertThrows(IllegalStateException.class, () -> bare.setClientMetaDataValue("k", "v"));
  }

  @Test
  public void scanRequirementsNeedLocationOnAndFineLocation() {
    // With location off the check stops at LocationServicesDisabled before looking at permissions.
    Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
    assertEquals(TRFrameworkError.TRFrameworkErrorLocationServicesDisabled, TRFramework.checkScanningLocationRequirements(app).code);

    Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    // Coarse location alone is not enough; the error's details name the fine permission as the one
    // needed.
    TRError denied = TRFramework.checkScanningLocationRequirements(app);
    assertEquals(TRFrameworkError.TRFrameworkErrorInsufficientLocationPermissions, denied.code);
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, denied.details.get("TRFrameworkRequiredLocationPermissionsKey"));

    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    // Location on and fine location granted: the check returns null.
    assertNull(TRFramework.checkScanningLocationRequirements(app));
  }

  @Test
  public void delegatesAreReachedOnTheMainThread() throws Exception {
    TRFramework framework = start("secret");
    TRError error = new TRError(TRFrameworkError.TRFrameworkErrorUndefined);
    List<Object> seen = new ArrayList<>();
    // The worker calls each delegate off the main thread; each call has to be posted to the main
    // looper.
    Thread worker = new Thread(() -> {
      framework.deliverError(error, e -> seen.add(Looper.myLooper() == Looper.getMainLooper() ? e : "off main"));
      // A delegate that throws must not stop the next delivery; seen still ends with both entries.
      TRFramework.TRErrorDelegate.safeInvokeOnMainThread(e -> { throw new IllegalStateException("swallowed"); }, error);
      TRFramework.DKReadAuditLogProgressDelegate.safeInvokeOnMainThread(
          count -> seen.add(Looper.myLooper() == Looper.getMainLooper() ? count : "off main"), 42);
    });
    worker.start();
    worker.join();
    // join only waited for the posting, so nothing has run until the main looper is idled.
    assertTrue(seen.isEmpty());
    shadowOf(Looper.getMainLooper()).idle();
    // Had a delegate run anywhere but the main looper, "off main" would be in the list.
    assertEquals(Arrays.asList(error, 42), seen);
  }
}
