/*
 * Runs the lock operations of the framework against a StandInLock and prints their results.
 * Discovery comes first: each scan callback registered on the shadow LE scanner is handed the
 * lock's advertisement, and the device found is kept. Authentication and the later operations run
 * on that device in order. The await and idle helpers advance the main looper's virtual clock
 * until each callback has filled its result. At the end the device registry is cleared and the
 * framework reset, so later examples start without this device.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import com.brivono.fs.trframework.*;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import org.robolectric.RuntimeEnvironment;
import stubs.LockAdvertiser;
import stubs.StandInLock;

/** The lock jobs against the stand-in lock, on made-up data: discovery, then each operation. */
public final class LockExample {

  public static void run() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    TRFramework.initFramework(app, "made-up password");
    TRFramework framework = TRFramework.sharedInstance();
    // The lock's PIN, 2468, is the one every request below passes.
    StandInLock lock = new StandInLock("0A:1B:2C:3D:4E:5F", "2468");
    lock.configEntries.addAll(Arrays.asList(10, 20, 30));
    lock.auditRecords.add(new long[]{1700000000L, 4711, 11});

    AtomicReference<TRDevice> found = new AtomicReference<>();
    framework.startDiscovery(new TRDiscoveryRequest(found::set));
    // The framework's scan callback is reached through the shadow scanner's list of registered
    // callbacks, and each one is given the advertisement.
    for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
      callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new LockAdvertiser("0A:1B:2C:3D:4E:5F", 5001).advertise(-60));
    }
    // Idling lets the scan result reach the discovery request before it is stopped. If nothing was
    // found, found.get() is null and the next print throws.
    idle(100);
    framework.stopDiscovery();
    TRDevice device = found.get();
    System.out.println("discovery: lock " + device.advertisement.serialNumber + " at " + device.bleConnection.getAddress());

    framework.requestAuthenticate(device, DKOperationAuthentication.userPin("2468"));
    // Authentication finishes on the main looper within the 500 ms that are idled.
    idle(500);
    System.out.println("authenticate: " + device.getConnectionState() + ", active devices " + framework.getActiveDevices().size());
    DKRemoteUpdateRtcResponse rtc = (DKRemoteUpdateRtcResponse) await(r -> framework.remoteUpdateRtc(new DKRemoteUpdateRtcRequest(device), r::set));
    // The printed gap is between the lock's clock after the update and the phone's clock now.
    System.out.println("remote RTC update: error " + rtc.error + ", lock clock off by " + Math.abs(lock.clockMillis() - System.currentTimeMillis()) + " ms");
    // Cancelling closes the link, and the 200 ms idle lets the callback report the connection
    // state.
    framework.cancelRequest(device, d -> System.out.println("cancel: link closed, " + d.getConnectionState()));
    idle(200);

    // The success flag and error are packed into an array, so await sees a non-null result even
    // when the error is null.
    Object[] open = (Object[]) await(r -> framework.requestOpen(device, "2468", (d, ok, e) -> r.set(new Object[]{ok, e})));
    System.out.println("primary open: success " + open[0] + ", opens counted by the lock " + lock.primaryOpens);
    DKSecondaryOpenRequest secondary = new DKSecondaryOpenRequest();
    secondary.device = device;
    secondary.pin = DKOperationAuthentication.userPin("2468");
    System.out.println("secondary open: error " + ((DKSecondaryOpenResponse) await(r -> framework.secondaryOpen(secondary, r::set))).error);

    DKReadConfigResponse read = (DKReadConfigResponse) await(r -> framework.readConfig(new DKReadConfigRequest(device, DKOperationAuthentication.userPin("2468")), r::set));
    TRBrokerConfig config = read.brokerConfig;
    System.out.println("read config: entries " + config.configEntries + ", firmware " + config.getFirmwareVersionSummary() + ", module " + config.moduleInfo);
    // The first entry and firstSlotWord are changed before writing, so the printed lock entries
    // and memory bytes show what the write stored.
    config.configEntries.set(0, 11);
    config.firstSlotWord = 0x0203;
    DKWriteConfigResponse write = (DKWriteConfigResponse) await(r -> framework.writeConfig(new DKWriteConfigRequest(device, DKOperationAuthentication.userPin("2468"), config), r::set));
    System.out.println("write config: error " + write.error + ", lock entries " + lock.configEntries + ", beacon block at 4912 starts " + lock.memory[4914] + "," + lock.memory[4915]);

    DKReadAuditLogRequest audit = new DKReadAuditLogRequest();
    audit.device = device;
    audit.pin = DKOperationAuthentication.userPin("2468");
    // The progress callback prints as records arrive; the final response carries the full record
    // list.
    DKReadAuditLogResponse log = (DKReadAuditLogResponse) await(r -> framework.readAuditLog(audit, n -> System.out.println("audit log progress: " + n), r::set));
    System.out.println("audit log: " + log.auditLogRecords.size() + " records (the opens above included)");

    // These three calls run without installer mode, so each reports an error code rather than
    // doing its work.
    framework.updatePayload(new TRPayloadRequest("0A1B"), (q, e) -> System.out.println("payload without installer mode: " + e.code));
    framework.flashFirmware(new TRDeviceFlashRequest(device, null), "2468", q -> { }, (q, e) -> System.out.println("flash without installer mode: " + e.code));
    framework.installDevice(new TRDeviceInstallRequest(device), "2468", q -> { }, (q, e) -> System.out.println("install without installer mode: " + e.code));
    idle(100);
    // Clearing the static device registry and resetting the framework leaves nothing from this run
    // for the examples after it.
    BleDeviceRegistry.devices.clear();
    TRFramework.resetSharedFramework(app);
  }

  /**
   * Starts one framework call and hands it the reference that its callback fills.
   */
  private interface Call {
    void start(AtomicReference<Object> result);
  }

  /**
   * Starts the call, then idles 10 ms of virtual time at a time until the result is set. The cap
   * is 3000 rounds, 30000 ms of virtual time, after which it returns null. A callback that stores
   * null looks the same as no answer.
   */
  private static Object await(Call call) {
    AtomicReference<Object> result = new AtomicReference<>();
    call.start(result);
    for (int i = 0; i < 3000 && result.get() == null; i++) {
      idle(10);
    }
    return result.get();
  }

  /**
   * Advances the main looper's virtual clock by millis and runs the tasks that fall due in that
   * span, without sleeping in real time.
   */
  private static void idle(int millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }
}
