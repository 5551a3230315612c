/*
 * Runs the framework jobs that need no lock and prints each result. initFramework is called with
 * the first password, another one and none, then again with the first before sharedInstance is
 * taken, and everything after uses that instance. The Bluetooth, BLE and location settings are
 * fixed before the first scan pre-check, so granting fine location is the only change before the
 * second. Looper idling lets the callbacks posted to the main thread run. The method ends with
 * resetSharedFramework.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import com.brivono.fs.trframework.DKJsonAdapter;
import com.brivono.fs.trframework.DKOperationAuthentication;
import com.brivono.fs.trframework.DKPrimaryOpenRequest;
import com.brivono.fs.trframework.TRError;
import com.brivono.fs.trframework.TRFrameworkError;
import com.brivono.fs.trframework.TRFramework;
import com.brivono.fs.trframework.TRLogEntry;
import org.robolectric.RuntimeEnvironment;

/**
 * The trframework jobs that run on the phone alone: start with the store's password, settings, client
 * metadata, the debug log, Bluetooth state, the scan pre-check, delivery on the main thread, the JSON and Parcel model, reset.
 */
public final class FrameworkExample {

  /**
   * A null error means success and prints ok; otherwise the error's numeric code is printed.
   */
  private static String result(TRError error) {
    return error == null ? "ok" : String.valueOf(error.code);
  }

  public static void run() {
    Application app = RuntimeEnvironment.getApplication();
    // The three calls show what initFramework returns for the same password, a different one and a
    // missing one.
    System.out.println("init with its password: " + result(TRFramework.initFramework(app, "made-up password")));
    System.out.println("init with another password: " + result(TRFramework.initFramework(app, "another password")));
    System.out.println("init without a password: " + result(TRFramework.initFramework(app, null)));
    // Initializing again with the first password comes before sharedInstance, so the instance used
    // below belongs to that password.
    TRFramework.initFramework(app, "made-up password");
    TRFramework framework = TRFramework.sharedInstance();

    framework.setBrokerConnectAttempts(5);
    System.out.println("settings: credential sync every " + framework.getCredentialSyncFrequency() + " min (default), broker connect attempts "
        + framework.getBrokerConnectAttempts() + ", installer mode " + framework.isInstallerModeEnabled()
        + ", request state copies comm-setup timeout " + framework.createRequestState().commSetupTimeout + " ms");

    framework.setClientMetaDataValue("site", "north wing");
    System.out.println("client metadata: " + framework.getAllClientMetaData());

    // The start time is taken before logging, so the window from start to now holds both entries
    // below and leaves out any older rows.
    long start = System.currentTimeMillis();
    framework.logInfo("FrameworkExample", "door checked", 1001L, "all fine", null);
    // The format string and 2 give the event text "2 locks seen".
    TRFramework.logDebugFormatted(FrameworkExample.class, "scan", "%d locks seen", 2);
    StringBuilder events = new StringBuilder();
    for (TRLogEntry entry : framework.listDebugLogs(start, System.currentTimeMillis())) events.append(entry.event).append("; ");
    System.out.println("debug log (" + framework.countDebugLogs() + " rows): " + events);

    // Made-up phone: Bluetooth on, BLE present, location on and granted
    shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setState(android.bluetooth.BluetoothAdapter.STATE_ON);
    shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
    android.provider.Settings.Secure.putInt(app.getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE,
        android.provider.Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    // Bluetooth is on, BLE is present and the location mode is high accuracy, but fine location is
    // not granted yet. The next pre-check differs only by that permission.
    System.out.println("scan pre-check without permission: " + result(TRFramework.checkScanningLocationRequirements(app)));
    shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    System.out.println("Bluetooth state: " + framework.getBluetoothState() + ", BLE supported: " + framework.isBTLESupported());
    framework.powerCycleBluetooth(success -> System.out.println("Bluetooth power cycle: " + success));
    // The power cycle reports through the main looper, so advancing it by a second lets the
    // callback run and print.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

    System.out.println("scan pre-check with fine location: " + result(TRFramework.checkScanningLocationRequirements(app)));

    // The delegate is invoked from a worker thread. After join, idling the main looper runs the
    // posted call, and the printed flag shows whether it ran on the main thread.
    Thread worker = new Thread(() -> TRFramework.TRErrorDelegate.safeInvokeOnMainThread(
        error -> System.out.println("delegate reached on the main thread: " + (Looper.myLooper() == Looper.getMainLooper())), null));
    worker.start();
    try {
      worker.join();
    } catch (InterruptedException ignored) {
    }
    shadowOf(Looper.getMainLooper()).idle();

    // An adapter built with 5 writes the open request to JSON. The text comparison below checks
    // that reading the JSON back and writing it again gives the same string.
    org.json.JSONObject open = new DKJsonAdapter(5).toJson(new DKPrimaryOpenRequest(null, DKOperationAuthentication.userPin("2468"), true));
    System.out.println("open request as JSON: " + open + ", read back alike: "
        + new DKJsonAdapter(5).toJson(new DKJsonAdapter(5).fromJson(open)).toString().equals(open.toString()));
    android.os.Parcel parcel = android.os.Parcel.obtain();
    new TRError(TRFrameworkError.TRFrameworkErrorUserCancelled).writeToParcel(parcel, 0);
    // Writing leaves the Parcel's position at its end, so it is rewound to 0 before CREATOR reads
    // the error back.
    parcel.setDataPosition(0);
    System.out.println("error through a Parcel: " + ((TRError) TRError.CREATOR.createFromParcel(parcel)).code);

    // The printed shared instance shows what remains after the reset.
    System.out.println("reset: " + result(TRFramework.resetSharedFramework(app)) + ", shared instance now " + TRFramework.sharedInstance());
  }
}
