/*
 * Holds one shared framework object that opens an encrypted SQLCipher store and then serves as the
 * entry point for Bluetooth LE lock work, server sync and local logs. initFramework derives the
 * store key from the user password, a per-installation GUID and the Android ID, and it must
 * succeed before anything writes the store; until then reads fall back to defaults while writes
 * throw. Settings are text rows in a key/value table, read again on every call. Each device
 * operation copies those settings into a BrokerRequestState, drives BleDevice.connect with a step
 * callback and a completion callback, and reports to delegates, mostly on the main thread. Syncs
 * run one at a time under the framework's lock.
 */
package com.brivono.fs.trframework;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

import com.evrivo.developmentkit.ByteArrays;
import com.evrivo.developmentkit.ErrorReporter;
import failure.FailureHandler;
import progress.ProgressNotifier;
import response.ResponseHandler;
import support.DeviceRegistry;

/**
 * TRFramework defines methods required by the framework consumer to program devices
 */
@SuppressWarnings({"unused", "WeakerAccess", "MismatchedReadAndWriteOfArray", "FieldCanBeLocal", "ConstantConditions"})
public final class TRFramework {

    // region Constants

    @NonNull
    public static final String VERSION_STRING;

    static {
        // Set in a static initializer rather than at its declaration, so the field is not a
        // compile-time constant: code that reads it gets the value at run time instead of a copy
        // inlined when that code was compiled.
        VERSION_STRING = "4.0.3.341";
    }

    @NonNull
    public static final String BUILD_BRANCH = "master";

    @NonNull
    public static final String BUILD_COMMIT_HASH = "53911213da7fc3f899b2f37d0fa76ca848f55a3f";

    @NonNull
    public static final String BUILD_DATE = "2021-07-29 09:03:48 -0700";

    public static final String AUTO_SYNC_NOTIFICATION = "trframework.AutoSyncStatus";

    public static final String AUTO_SYNC_EXTRA_TRIGGERED_FROM = "AutoSyncTriggeredFrom";

    public static final String AUTO_SYNC_EXTRA_ERROR = "AutoSyncError";

    // Minutes between credential syncs when no value is stored; needsToSync multiplies by 60000,
    // so 1440 gives 86,400,000 ms, one day.
    public static final int DEFAULT_CREDENTIAL_SYNC_FREQUENCY = 1440;

    // Seconds before a scan that found no device asks for a sync; startDiscovery multiplies by
    // 1000, so 10 arms a 10,000 ms timer.
    public static final int DEFAULT_NO_DEVICE_ON_SCAN_SYNC_DELAY = 10;

    // Bounds for a negotiated BLE MTU in bytes; 23 is the Bluetooth LE default ATT MTU that every
    // link starts with.
    public static final int BLE_MTU_SIZE_MIN = 23;

    public static final int BLE_MTU_SIZE_MAX = 241;

    // endregion

    // region Instance Methods

    public TRLocationProvider locationProvider;

    // Copied into each TRSyncRequest by requestSyncWithServer, while the locationProvider above
    // goes into every BrokerRequestState through createRequestState. Both are read when a request
    // is made, so setting them affects only later requests.
    public TRSyncGeoLocationProvider syncGeoLocationProvider;

    // Kept in step with BluetoothRegistry by registerForBluetoothStateChanges; assigning it
    // directly would leave a registered forwarder that this class can no longer unregister.
    public BluetoothStateForwarder bluetoothStateWatcher;

    // The application context and the open store (settings, metadata, logs; other tables belong to their users)
    public Context context;

    // Null until startSharedInstance opens the store. store() throws on null, while readSetting,
    // getAllClientMetaData and addLogEntry fall back quietly, so reads and logging work before
    // init but writes do not.
    public SQLiteDatabase database;

    // Volatile because sharedInstance reads it without a lock while initFramework writes it under
    // the class lock; the keyword makes a write on one thread visible to readers on other threads.
    private static volatile TRFramework sharedFramework;

    // A bare instance has a null context and database: the store-backed setters throw and the
    // Bluetooth calls lack a context, so usable instances come from startSharedInstance.
    public TRFramework() { }

    @NonNull
    public final String getDefaultInventoryUrl() {
        // Fallback that getInventoryUrl returns while no inventoryUrl setting is stored.
        return "inventory.example";
    }

    // Boxed Booleans, so each option can be left null instead of being forced to false.
    public static class InitOptions {

        // region Properties

        public Boolean autosyncEnabled;
        public Boolean passiveScanningEnabled;

        // endregion
    }

    public static class Notifications {
        public static final String NEED_FRAMEWORK_INSTANCE = "com.onity.directkey.framework.notification.NEED_FRAMEWORK_INSTANCE";
    }

    // region Framework Initialization

    @Nullable
    public static synchronized TRError initFramework(@NonNull Context context, @Nullable String userPassword) {
        // Both overloads are static synchronized on the class, so concurrent init calls run one
        // after the other and each sees the shared instance the previous one left.
        return initFramework(context, userPassword, null);
    }

    // Returns null on success, or the error explaining why no shared instance was made. Only a
    // null password is turned away here; every other string goes on to key derivation, where a
    // wrong one shows up as a store that will not open.
    @Nullable
    public static synchronized TRError initFramework(@NonNull Context context, @Nullable String userPassword, @Nullable InitOptions initOptions) {
        // Arg validation
        if (userPassword == null)
            return TRError.invalidArgument("userPassword", "User password must not be nil");

        return openDatabase(context, userPassword);
    }

    @Nullable
    public static TRError resetSharedFramework(Context context) {

        // The checks below run only when an instance exists; with none, the store file is still
        // deleted, which also clears a store left by an earlier run.
        TRFramework framework = sharedInstance();
        if (framework != null) {
            // Ensure no sync's are active
            synchronized (framework) {
                // Checked under the framework's monitor; a sync in progress makes the reset return
                // SyncActive with nothing changed.
                if (framework.getActiveSyncRequest() != null)
                    return new TRError(TRFrameworkError.TRFrameworkErrorSyncActive);
            }

            // Can't reset if device connections are open
            ArrayList<TRDevice> activeDevices = framework.getActiveDevices();
            // Any BleDevice in the registry that carries a TRDevice blocks the reset, so callers
            // must end their connections first. Nothing has been torn down when either error is
            // returned.
            if (activeDevices != null && activeDevices.size() > 0)
                return new TRError(TRFrameworkError.TRFrameworkErrorDeviceActive);
        }

        try {
            // Closes the store, forgets the shared instance and deletes the store's file
            DeviceRegistry.setProvider(DatabaseProvider.class.newInstance());
            // Unregisters the old instance's Bluetooth forwarder before the instance is dropped,
            // so the broadcast registration does not outlive it.
            if (framework != null)
                framework.registerForBluetoothStateChanges(null);
            // From here sharedInstance returns null until initFramework succeeds again.
            sharedFramework = null;
            DatabaseProvider.delete(context);
            return null;
        }
        catch (Exception ex) {
            // Which steps already ran depends on where the exception came from: if newInstance
            // throws, the shared instance is still set; if delete throws, it has already been
            // cleared.
            return new TRError(TRFrameworkError.TRFrameworkErrorUndefined, null, null, ex,  null);
        }
    }

    @Nullable
    public static TRFramework sharedInstance() {
        // Unsynchronized read of the volatile field; null before a successful initFramework and
        // after a reset.
        return sharedFramework;
    }

    // Opens the store with the derived key and makes the shared instance; throws when the key does not open it.
    private static TRError startSharedInstance(Context context, String databaseKey) {
        // Cleared first so that, if open throws below, callers see no instance rather than the
        // previous one still pointing at an old store.
        sharedFramework = null;
        TRFramework framework = new TRFramework();
        // The application context is kept when there is one, so the long-lived singleton does not
        // hold on to an Activity.
        framework.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Throws on failure; the exception propagates to openDatabase, which owns the retry and
        // the resulting error.
        framework.database = DeviceRegistry.getProvider().open(context, databaseKey);
        sharedFramework = framework;
        return null;
    }

    // Builds the SQLCipher passphrase in four steps and opens the store with it. The first 16
    // bytes of a fixed key source are the AES key, the first 16 bytes of the installation GUID are
    // the IV, and the password combined with the Android ID, zero-padded to whole 16-byte blocks,
    // is run through the cipher; the last 16 output bytes are Base64-encoded. The passphrase thus
    // depends on the password, the stored GUID and ANDROID_ID: losing the GUID preference or a
    // changed ANDROID_ID gives a new passphrase that no longer opens an existing store.
    public static TRError openDatabase(Context context, String userPassword) {
        byte[] keySource = null;
        try {
            keySource = "<database-key-placeholder>".getBytes("UTF-8");
        }
        catch (Exception ignored) { }

        // AES key is the first block of the key source
        byte[] aesKey;
        // Strictly more than 16 bytes are required; a source of exactly 16 leaves aesKey null and
        // the method ends with the key-creation error.
        if (keySource != null && keySource.length > 16) {
            aesKey = new byte[16];
            System.arraycopy(keySource, 0, aesKey, 0, 16);
        }
        else {
            aesKey = null;
        }

        byte[] encodedKey;
        if (aesKey != null) {
            // Get installation guid
            String guid;
            try {
                // Private preferences file holding one GUID per installation; it is what ties the
                // passphrase to this install across launches.
                SharedPreferences applicationPreferences = context.getSharedPreferences("TRFrameworkInternalPrefs", Context.MODE_PRIVATE);
                if (applicationPreferences.contains("TRFrameworkInstallationGuid"))
                    guid = applicationPreferences.getString("TRFrameworkInstallationGuid", null);
                else
                    guid = null;

                // Generated only when absent, so later launches reuse the same value and derive
                // the same passphrase.
                if (guid == null) {
                    // Create new guid and store it
                    guid = UUID.randomUUID().toString();
                    SharedPreferences.Editor prefsEditor = applicationPreferences.edit();
                    prefsEditor.putString("TRFrameworkInstallationGuid", guid);
                    // commit writes synchronously, so the GUID is on disk before a store is
                    // created under a key derived from it; were it lost, the next launch would
                    // make a new GUID and fail to open that store.
                    prefsEditor.commit();
                }
            }
            catch (Exception ex) {
                // Any preferences failure leaves no GUID, which leaves no IV and ends in the
                // key-creation error.
                guid = null;
            }

            // Get installation guid bytes
            byte[] guidData;
            if (guid != null) {
                try {
                    // A UUID string created above has 36 characters in the 8-4-4-4-12 hex form, so
                    // 36 UTF-8 bytes; the IV takes the first 16: eight hex digits, a hyphen, four
                    // hex digits, a hyphen and two hex digits.
                    guidData = guid.getBytes("UTF-8");
                }
                catch (Exception ex) {
                    guidData = null;
                }
            }
            else {
                guidData = null;
            }

            // AES IV is the first block of the guid bytes
            byte[] aesIV;
            // As with the key, more than 16 bytes are required; a stored GUID of 16 bytes or fewer
            // gives no IV.
            if (guidData != null && guidData.length > 16) {
                aesIV = new byte[16];
                System.arraycopy(guidData, 0, aesIV, 0, 16);
            }
            else {
                aesIV = null;
            }

            // The plaintext joins the user password with Settings.Secure.ANDROID_ID through
            // DeviceRegistry; a different password therefore gives a different passphrase, which
            // is how a wrong password becomes an IncorrectPassword error when the open fails.
            if (aesIV != null) {
                // Get device id
                String deviceIdPlain = DeviceRegistry.begin(userPassword).append(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)).toString();
                byte[] deviceIdData;
                if (deviceIdPlain != null) {
                    try {
                        deviceIdData = deviceIdPlain.getBytes("UTF-8");
                    }
                    catch (Exception ex) {
                        deviceIdData = null;
                    }
                }
                else {
                    deviceIdData = null;
                }

                if (deviceIdData != null) {
                    // Zero-pad the device id to a whole number of blocks
                    int blockSize = aesKey.length;
                    // Rounds up to whole blocks of aesKey.length, which is 16: a 40-byte id has
                    // blockCount 2 and remainder 8, so paddedLength is 3 × 16 = 48 with bytes 40
                    // to 47 left zero; a 32-byte id stays at 32 with no extra block.
                    int blockCount = deviceIdData.length / blockSize;
                    int paddedLength = (deviceIdData.length % blockSize != 0 ? blockCount + 1 : blockCount) * blockSize;
                    byte[] paddedData = new byte[paddedLength];
                    ByteArrays.fill(paddedData, (byte) 0, 0, paddedLength);
                    System.arraycopy(deviceIdData, 0, paddedData, 0, deviceIdData.length);

                    // Create sqlcipher encryption key from the last encrypted block
                    int keyLength = aesKey.length;
                    // Both tests hold by construction after the padding above, since paddedLength
                    // is a multiple of 16 and key and IV are both 16 bytes; the else branch covers
                    // those sizes changing.
                    if ((keyLength <= 0 || paddedLength <= 0 || paddedLength % keyLength == 0) && aesKey.length == aesIV.length) {
                        // With a CBC transformation each output block depends on every input block
                        // before it, so the final block reflects the whole password-and-id string.
                        byte[] encrypted = org.codehaus.groovy.transform.stc.k_2.runCipher(aesKey, aesIV, paddedData, 1, "AES/CBC/ZeroBytePadding");
                        encodedKey = new byte[keyLength];
                        // Keeps the last 16 bytes of runCipher's output as the raw key; this copy
                        // needs that output to be at least 16 bytes long.
                        System.arraycopy(encrypted, encrypted.length - keyLength, encodedKey, 0, keyLength);
                    }
                    else {
                        encodedKey = null;
                    }
                }
                else {
                    encodedKey = null;
                }
            }
            else {
                encodedKey = null;
            }
        }
        else {
            encodedKey = null;
        }

        // Every derivation step that failed ends here with one generic message, so the error does
        // not say which step it was.
        if (encodedKey == null) {
            TRError result = new TRError(TRFrameworkError.TRFrameworkErrorUndefined);
            result.message = "Unable to create database encryption key";
            return result;
        }

        // Base64.DEFAULT wraps lines and ends its output with a newline, so 16 key bytes become 24
        // characters ending in == plus that newline, and the newline is part of the passphrase.
        // Changing the flags would change the passphrase for stores already created.
        String databaseKey = Base64.encodeToString(encodedKey, Base64.DEFAULT);
        try {
            // SQLCipher's native libraries must be loaded before any database is opened; a fresh
            // DatabaseProvider is then installed and the store opened through it.
            SQLiteDatabase.loadLibs(context);
            DeviceRegistry.setProvider(DatabaseProvider.class.newInstance());
            return startSharedInstance(context, databaseKey);
        }
        catch(Exception ex) {
            new TRError(TRFrameworkError.TRFrameworkErrorInitFailureIncorrectPassword, null, null, ex, null);
            // One retry repeats the same load, provider setup and open with the same passphrase;
            // only when it also throws does the caller receive an IncorrectPassword error.
            try {
                SQLiteDatabase.loadLibs(context);
                DeviceRegistry.setProvider(DatabaseProvider.class.newInstance());
                return startSharedInstance(context, databaseKey);
            }
            catch (Exception exc) {
                // The first attempt's failure stays with the error, under the second's.
                exc.addSuppressed(ex);
                return new TRError(TRFrameworkError.TRFrameworkErrorInitFailureIncorrectPassword, null, null, exc, null);
            }
        }
    }

    // endregion

    // region Run-time state

    @Deprecated
    @Nullable
    public static TRError checkScanningLocationRequirements(@NonNull Context context) {
        // Check status of Location Mode setting first
        boolean locationServicesOn;
        // Returns null when BLE scanning may proceed. The system Location setting is checked
        // first: off, or unreadable, gives LocationServicesDisabled without looking at
        // permissions.
        try {
            int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            locationServicesOn = locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
        catch (Exception ignored) {
            int logLevel = DebugLog.level;
            locationServicesOn = false;
        }

        if (!locationServicesOn) {
            return new TRError(TRFrameworkError.TRFrameworkErrorLocationServicesDisabled);
        }

        // Check for location services permitted to application
        boolean coarseLocationEnabled = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean fineLocationEnabled = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        boolean passed;
        String errorDetailReason;
        String[] requiredPermissions;

        // Below Android Q either location permission suffices; from Q on only fine location does.
        // requiredPermissions names the one permission to ask for, coarse before Q and fine from
        // Q. Example: on API 29 with only coarse granted, passed is false and the details value is
        // android.permission.ACCESS_FINE_LOCATION.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            passed = coarseLocationEnabled || fineLocationEnabled;
            errorDetailReason = "Calling app must have Manifest.permission.ACCESS_FINE_LOCATION or Manifest.permission.ACCESS_COARSE_LOCATION to scan for BLE on Android SDK M thru P (6.0 to 9.0)";
            requiredPermissions = new String[] { Manifest.permission.ACCESS_COARSE_LOCATION };
        }
        else {
            passed = fineLocationEnabled;
            errorDetailReason = "Calling app must have Manifest.permission.ACCESS_FINE_LOCATION to scan for BLE on Android SDK Q or greater (10.0 and above)";
            requiredPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
        }

        if (!passed) {
            TRError error = new TRError(TRFrameworkError.TRFrameworkErrorInsufficientLocationPermissions);
            error.description = errorDetailReason;
            // details is created fresh here, so callers find the permission to request under
            // TRFrameworkRequiredLocationPermissionsKey in error.details.
            error.details = new HashMap<>();

            ArrayList<String> requiredPermissionsList = new ArrayList<>();
            Collections.addAll(requiredPermissionsList, requiredPermissions);

            error.details.put("TRFrameworkRequiredLocationPermissionsKey", ErrorReporter.join(",", requiredPermissionsList));
            return error;
        }

        return null;
    }

    // Receives Bluetooth adapter state changes through a BluetoothStateForwarder; the state may be
    // null.
    public interface BluetoothStateWatcher {

        void onBluetoothStateChanged(@Nullable Integer state);
    }

    // Replaces any earlier callback: the old forwarder is unregistered first, then a new one is
    // registered when callback is non-null. Passing null only unregisters, as resetSharedFramework
    // does. Registration uses the stored context, so call this on an instance made by
    // initFramework.
    public final void registerForBluetoothStateChanges(@Nullable BluetoothStateWatcher callback) {
        // Remove existing callback (if any)
        if (bluetoothStateWatcher != null) {
            BluetoothRegistry.unregister(bluetoothStateWatcher);
            bluetoothStateWatcher = null;
        }

        // Set new callback (if any)
        if (callback != null) {
            bluetoothStateWatcher = new BluetoothStateForwarder(callback);
            BluetoothRegistry.register(context, bluetoothStateWatcher);
        }
    }

    @Nullable
    public final Integer getBluetoothState() {
        // Any exception also gives null, so callers cannot tell a failure apart from a device
        // without an adapter.
        try {
            // BluetoothAdapter.STATE_*; null without an adapter
            BluetoothAdapter adapter = BluetoothRegistry.getAdapter(context);
            return adapter != null ? Integer.valueOf(adapter.getState()) : null;
        }
        catch (Exception ex) {
            return null;
        }
    }

    public final boolean isBTLESupported() {
        try {
            // Both the system LE feature and an adapter are required; any exception counts as
            // unsupported.
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && BluetoothRegistry.getAdapter(context) != null;
        }
        catch (Exception ex) {
            return false;
        }
    }

    public void powerCycleBluetooth(@NonNull DKBoolDelegate delegate) {
        // An exception thrown while starting is swallowed, and this method itself does not call
        // the delegate.
        try {
            // Off, then on; the delegate learns on the main thread whether both succeeded
            BluetoothRegistry.powerCycle(context, delegate);
        }
        catch (Exception ex) {
            int logLevel = DebugLog.level;
            return;
        }
    }

    public final void flashFirmware(@NonNull TRDeviceFlashRequest request, @NonNull String userPin, @NonNull TRFlashProgressDelegate progressDelegate, @NonNull TRFlashCompletionDelegate completionDelegate) {
        // Turns the PIN into the request's authentication before the shared flashFirmware path
        // runs; any earlier pin on the request is overwritten.
        request.pin = DKOperationAuthentication.userPin(userPin);
        flashFirmware(request, progressDelegate, completionDelegate);
    }

    public final void cancelFlash(@NonNull TRDeviceFlashRequest request) {
        // The flag is set under the request's monitor, the same one flashFirmware clears it under,
        // and before the connection is cancelled, so anything checking the flag after the cancel
        // sees it set.
        synchronized (request) {
            request.cancelled = true;
        }

        cancelRequest(request.device, new CancelDelegate(this, 3));
    }

    // Gated first on installer mode and then on request.validateInputs(); either failure goes to
    // the completion delegate on the main thread and no connection is opened.
    public final void flashFirmware(@NonNull TRDeviceFlashRequest request, @NonNull TRFlashProgressDelegate progressDelegate, @NonNull TRFlashCompletionDelegate completionDelegate) {
        // Flashing not permitted unless installer mode enabled
        if (!isInstallerModeEnabled()) {
            TRFlashCompletionDelegate.safeInvokeOnMainThread(completionDelegate, request, TRError.installerModeDisabled("flashFirmware"));
            return;
        }

        // Validate request attributes
        TRError validationError = request.validateInputs();
        if (validationError != null) {
            TRFlashCompletionDelegate.safeInvokeOnMainThread(completionDelegate, request, validationError);
            return;
        }

        // Mark request for flash
        synchronized (request) {
            // Cleared so a request object that was cancelled earlier can be started again.
            request.cancelled = false;
        }

        System.currentTimeMillis();
        // The progress delegate sees NotStarted before connecting and InProgress once the link is
        // up.
        request.state = TRDeviceFlashRequest.State.NotStarted;
        TRFlashProgressDelegate.safeInvokeOnMainThread(progressDelegate, request);
        BrokerRequestState requestState = createRequestState();
        requestState.request = request;
        requestState.device = request.device;
        // The images go to the lock one after the other. The lock then restarts into the new firmware:
        // the link is opened again after the post-scan wait, the config read after the post-discovery
        // delay, and MultiStepCallback.onConfigResult checks the firmware version the lock reports.
        MultiStepCallback verify = new MultiStepCallback((TRErrorDelegate) error -> TRFlashCompletionDelegate.safeInvokeOnMainThread(completionDelegate, request, error), request, progressDelegate, 3);
        // A one-element array because lambdas may capture only effectively final locals: the
        // config read after the restart is stored in slot 0, and the final callback reads it from
        // there for verification.
        TRBrokerConfig[] configs = {null};
        BleDevice.connect(request.device, requestState, 16, 16, (bleDevice, setup) -> {
            request.state = TRDeviceFlashRequest.State.InProgress;
            bleDevice.flashFirmware(request, () -> TRFlashProgressDelegate.safeInvokeOnMainThread(progressDelegate, request), status -> {
                // A non-zero flash status goes straight to setup.onStep and no restart or config
                // read follows, so configs[0] is still null when the final check runs.
                if (status != 0) {
                    setup.onStep(status);
                    return;
                }
                // The two timer names here must match the strings clearFlashTimers cancels, or a
                // clear would leave these timers running.
                bleDevice.restart("FlashFirmware_PostScanTimer", 2000, (restarted, next) -> WatchdogRegistry.start("FlashFirmware_PostDiscoveryDelay", 500, null, (timer, userInfo) -> restarted.readConfig(new BleController(configs, next, 0))));
            });
        }, (error, info) -> verify.onConfigResult(configs[0], error, null));
    }

    // Static, so it works without a shared instance; it cancels both flash timers by name,
    // stopping a flash that is waiting between the restart and the config read.
    public static void clearFlashTimers() {
        // Clear flash timers
        WatchdogRegistry.cancel("FlashFirmware_PostScanTimer");
        WatchdogRegistry.cancel("FlashFirmware_PostDiscoveryDelay");
    }

    @Deprecated
    public final void installDevice(@NonNull TRDeviceInstallRequest request, @NonNull String userPin, @NonNull TRInstallProgressDelegate progressDelegate, @NonNull TRInstallCompletionDelegate completionDelegate) {
        // Deprecated form: builds the PIN authentication, then runs the current installDevice.
        request.pin = DKOperationAuthentication.userPin(userPin);
        installDevice(request, progressDelegate, completionDelegate);
    }

    public final void installDevice(@NonNull TRDeviceInstallRequest request, @NonNull TRInstallProgressDelegate progressDelegate, @NonNull TRInstallCompletionDelegate completionDelegate) {
        // The product check comes before the installer-mode check, so an unsupported device
        // reports the product-code error even with installer mode off.
        if (!request.device.supportsMode6()) {
            TRInstallCompletionDelegate.safeInvokeOnMainThread(completionDelegate, request, TRError.operationError("installDevice", "Product Code unsupported on this Api."));
            return;
        }

        // Installing not permitted unless installer mode enabled
        if (!isInstallerModeEnabled()) {
            TRInstallCompletionDelegate.safeInvokeOnMainThread(completionDelegate, request, TRError.installerModeDisabled("installDevice"));
            return;
        }

        // Cleared under the request's monitor, the lock cancelInstall sets it under.
        synchronized (request) {
            request.cancelled = false;
        }

        System.currentTimeMillis();
        TRInstallProgressDelegate.safeInvokeOnMainThread(progressDelegate, request);
        BrokerRequestState requestState = createRequestState();
        requestState.request = request;
        requestState.device = request.device;
        // The lock takes the installer's PIN (credentialing mode 6); the primary-open style response
        // attaches the install info to the device (MultiStepCallback.onComplete), then the install
        // info is marked complete and the completion delegate told (TRSessionCallbacks.onInstallComplete).
        TRSessionCallbacks done = new TRSessionCallbacks(this, new DeviceInfoExtra(), completionDelegate, request);
        MultiStepCallback installed = new MultiStepCallback(request, new InstallInfo(), (TRErrorDelegate) error -> done.onInstallComplete(request, error), 7);
        // The PIN code follows the command as US-ASCII bytes; String.getBytes replaces any
        // character outside ASCII with a question mark, so such a PIN reaches the lock altered.
        BleDevice.connect(request.device, requestState, 16, 16, (bleDevice, setup) -> bleDevice.sendRequest(new BrokerRequest(DeviceCommand.Install.code, DeviceCommand.Install.code).append(request.pin.code.getBytes(java.nio.charset.StandardCharsets.US_ASCII)), (status, data) -> {
            // Progress is reported on each response, before its status is passed on.
            TRInstallProgressDelegate.safeInvokeOnMainThread(progressDelegate, request);
            setup.onStep(status);
        }), (error, info) -> installed.onComplete(new DKPrimaryOpenResponse(request, request.device, error, null, null)));
    }

    // Same pattern as cancelFlash: the flag is set under the request's monitor, then the device's
    // connection is cancelled.
    public final void cancelInstall(@NonNull TRDeviceInstallRequest request) {
        synchronized (request) {
            request.cancelled = true;
        }

        cancelRequest(request.device, new CancelDelegate(this, 0));
    }

    public final boolean cancelRequest(@NonNull TRDevice device, @NonNull TRDeviceDelegate delegate) {
        // Returns true only when the device has a BLE connection and its BleDevice accepted the
        // cancel; without a connection nothing is cancelled on the link, but the tethering cleanup
        // below still runs.
        MultiStepCallback cancelCallback = new MultiStepCallback(this, delegate, device, 5);
        BleConnection connection = device.bleConnection;
        boolean cancelled = connection == null ? false : BleDeviceRegistry.getOrCreate(connection, null).cancel(cancelCallback);
        // The tethering timer is shared, so this stops it for every device, not only this one.
        WatchdogRegistry.cancel("TetheringBroadcastTimerId");

        // Drop any pending tethering broadcast for the device
        TetheringBroadcast broadcast = TetheringBroadcast.find(device);
        if (broadcast != null) {
            HashMap pending = TetheringBroadcast.pending;
            synchronized (pending) {
                // Pending broadcasts are keyed by the id in decimal; Locale.US keeps ASCII digits
                // whatever the default locale, so id 42 gives the key 42.
                pending.remove(String.format(Locale.US, "%d", Long.valueOf(broadcast.id)));
            }
        }
        return cancelled;
    }

    public final void stopTetheringBroadcast(int reason) {
        // Unlike cancelRequest, which drops one device's entry, this empties every pending
        // broadcast.
        WatchdogRegistry.cancel("TetheringBroadcastTimerId");
        synchronized (TetheringBroadcast.pending) {
            TetheringBroadcast.pending.clear();
        }
    }

    public final void listFirmwareSets(@NonNull TRFirmwareSetDelegate delegate) {
        listFirmwareSets(null, delegate);
    }

    // Without installer mode the delegate gets an empty list at once on the caller's thread; with
    // it, the list is built on a background thread, so callers should not assume either thread.
    public final void listFirmwareSets(@Nullable String productCodeFilter, @NonNull TRFirmwareSetDelegate delegate) {
        if (!isInstallerModeEnabled()) {
            ArrayList<TRFirmwareSet> firmwareSets = new ArrayList<>();
            if (delegate != null) {
                try {
                    delegate.onComplete(firmwareSets);
                }
                catch (Exception ignored) {
                    int logLevel = DebugLog.level;
                }
            }
            return;
        }

        ErrorReporter.runInBackground(new DelegateTask(productCodeFilter, delegate, 0));
    }

    public void deleteFirmwareSet(@NonNull TRFirmwareSet firmwareSet, @NonNull TRErrorDelegate deleteFinished) {
        // Runs on a background thread; deleteFinished learns the outcome from the task.
        ErrorReporter.runInBackground(new DelegateTask(firmwareSet, deleteFinished, 2));
    }

    public void importFirmwareFile(@NonNull Uri bundleUri, @NonNull String userPin, @NonNull DKImportFirmwareDelegate completionDelegate) {
        final DKImportFirmwareDelegate fCompletionDelegate = completionDelegate;
        final String fUserPin = userPin;
        final Uri fUri = bundleUri;

        // The import runs on a background thread; the PIN and URI are passed to ImportFirmwareTask
        // as given.
        ErrorReporter.runInBackground(new ImportFirmwareTask(this, fUserPin, fCompletionDelegate, fUri));
    }

    public interface DKImportFirmwareDelegate {
        // Asynchronously indicates a firmware set has been imported or that an error has occurred
        void onComplete(@Nullable TRFirmwareSet importedSet, @Nullable TRError importError);

        // Utility method to deliver notification on main thread
        static void safeInvokeOnMainThread(@NonNull DKImportFirmwareDelegate delegate, @Nullable TRFirmwareSet firmwareSet, @Nullable TRError error) {
            // Failures while posting are swallowed, so the delegate may never be called if posting
            // to the main thread fails.
            try {
                ErrorReporter.runOnMainThread(new CompletionNotifier(delegate, firmwareSet, error, 2));
            }
            catch (Exception ex) {
                int logLevel = DebugLog.level;
                synchronized (DebugLog.class) {}
            }
        }
    }

    // endregion

    // region Credential management

    public final void listAuthorizedDevices(@NonNull TRDeviceListDelegate callback) {
        listAuthorizedDevices(-1L, -1L, callback);
    }

    // This and the next three methods each build a fresh task and start it with the listener; the
    // task decides the thread and when the listener runs.
    public final void listAuthorizedDevices(long fromId, long toId, @NonNull TRDeviceListDelegate callback) {
        (new ListAuthorizedDevicesTask(fromId, toId)).execute(callback);
    }

    public final void countAuthorizedDevices(TRLongDelegate totalCountListener) {
        (new CountAuthorizedDevicesTask(this)).execute(totalCountListener);
    }

    public final void removeAuthorizations(TRErrorDelegate delegate) {
        (new RemoveAuthorizationsTask(this)).execute(delegate);
    }

    public final void removeCredentials(TRErrorDelegate delegate) {
        (new RemoveCredentialsTask(this)).execute(delegate);
    }

    public final void setAuthorizationCode(@NonNull String authorizationCode, @NonNull String syncUrl, @NonNull String pinCode, @NonNull TRErrorDelegate delegate) {
        TRError error;
        // Arguments are checked in order, authorizationCode, then syncUrl, then pinCode, and only
        // the first empty or null one is reported. Example: with both code and PIN empty, the
        // error names authorizationCode.
        if (authorizationCode == null || authorizationCode.length() <= 0) {
            error = TRError.invalidArgument("authorizationCode", "authorizationCode is nil");
        }
        else if (syncUrl == null || syncUrl.length() <= 0) {
            error = TRError.invalidArgument("syncUrl", "syncUrl is nil");
        }
        else {
            if (!(pinCode == null || pinCode.length() <= 0)) {
                // Stores code, URL and PIN, then registers with the server in the background; the
                // server's answer reaches the delegate through deliverError.
                synchronized (this) {
                    writeSetting("syncUrl", syncUrl);
                    ServerClient.storeRegistration(authorizationCode, pinCode);
                }
                ErrorReporter.runInBackground(() -> deliverError(ServerClient.register(this, authorizationCode, syncUrl, pinCode), delegate));
                return;
            }
            error = TRError.invalidArgument("pinCode", "pinCode is nil");
        }
        // Validation errors travel the same path as server results, so the delegate always hears
        // on the main thread.
        deliverError(error, delegate);
    }

    // On the main thread the delegate runs before this returns; from any other thread it is posted
    // and runs later. A null delegate is ignored, and exceptions from the direct call are
    // swallowed.
    public final void deliverError(TRError error, TRErrorDelegate delegate) {
        if (delegate != null) {
            try {
                // Deliver directly when already on the main thread
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    delegate.onComplete(error);
                }
                else {
                    new Handler(Looper.getMainLooper()).post(new ErrorDelivery(this, error, delegate));
                }
            }
            catch (Exception ignored) {
                int logLevel = DebugLog.level;
            }
        }
    }

    @Nullable
    public final Long getLocalDeviceCredentialEndDate() {
        // has() separates a missing field, which gives null, from a present one; optLong then
        // returns 0 when the value is not a number, so an endDate of "x" gives 0, not null.
        JSONObject credential = ServerClient.credential();
        return credential == null || !credential.has("endDate") ? null : credential.optLong("endDate");
    }

    @Nullable
    public final Long getLocalDeviceCredentialStartDate() {
        JSONObject credential = ServerClient.credential();
        return credential == null || !credential.has("startDate") ? null : credential.optLong("startDate");
    }

    @Nullable
    public final TROwner getLocalDeviceOwner() {
        JSONObject credential = ServerClient.credential();
        return credential == null ? null : ServerClient.owner(credential.optJSONObject("owner"));
    }

    @Nullable
    public final String getLocalDeviceSerialNumber() {
        JSONObject credential = ServerClient.credential();
        // optString with a null fallback gives null when the field is absent.
        return credential == null ? null : credential.optString("serialNumber", null);
    }

    @Nullable
    public final String getLocalDeviceSystemCode() {
        JSONObject credential = ServerClient.credential();
        return credential == null ? null : credential.optString("systemCode", null);
    }

    // Up to date: the phone holds a credential and is not due for a sync
    public final boolean isLocalDeviceUpToDate() {
        return ServerClient.credential() != null && !needsToSync();
    }

    // endregion

    // region Persisted configuration settings

    /**
     * @return  Boolean value indicating if passive scanning support is enabled
     */
    public boolean isPassiveScanningEnabled() {
        return false;
    }

    public final boolean isAutosyncEnabled() {
        // Booleans are stored as the text Boolean.toString makes, so the setting reads back as
        // true or false.
        return readBoolean("autosyncEnabled", false);
    }

    public final void setAutosyncEnabled(boolean enabled) {
        writeSetting("autosyncEnabled", Boolean.toString(enabled));
    }

    // The next three have no setter: they hold what the sync server granted (written by the sync code), and stay
    // false / 0 until it grants them. Installer mode is a permission gate.
    public final boolean isDebugLoggingEnabled() {
        return readBoolean("debugLoggingEnabled", false);
    }

    public final boolean isInstallerModeEnabled() {
        return readBoolean("installerModeEnabled", false);
    }

    public final int getAutomaticAuditLogReadCount() {
        // The cast keeps only the low 32 bits, so a stored 4294967297 reads back as 1; the same
        // holds for every int getter below built on readLong.
        return (int) readLong("automaticAuditLogReadCount", 0);
    }

    public final int getBTLEMessageTimeoutInterval() {
        return (int) readLong("btleMessageTimeoutInterval", 10000);
    }

    public final void setBTLEMessageTimeoutInterval(int interval) {
        writeSetting("btleMessageTimeoutInterval", Integer.toString(interval));
    }

    @Deprecated
    public final long getBluetoothTimeoutInterval() {
        // Alias of the broker comm setup timeout; both this getter and its setter use the
        // brokerCommSetupTimeout setting.
        return getBrokerCommSetupTimeout();
    }

    @Deprecated
    public final void setBluetoothTimeoutInterval(long interval) {
        setBrokerCommSetupTimeout(interval);
    }

    public final int getBrokerConnectAttempts() {
        return (int) readLong("brokerConnectAttempts", 3);
    }

    public final void setBrokerConnectAttempts(int attempts) {
        writeSetting("brokerConnectAttempts", Integer.toString(attempts));
    }

    public final long getBrokerConnectTimeout() {
        return readLong("brokerConnectTimeout", 10000);
    }

    public final void setBrokerConnectTimeout(long timeout) {
        writeSetting("brokerConnectTimeout", Long.toString(timeout));
    }

    public final int getBrokerPostConnectSleepTime() {
        return (int) readLong("brokerPostConnectSleepTime", 0);
    }

    public final void setBrokerPostConnectSleepTime(int sleepTime) {
        writeSetting("brokerPostConnectSleepTime", Integer.toString(sleepTime));
    }

    public final int getCredentialSyncFrequency() {
        // The stored value is in minutes, as needsToSync uses it.
        return (int) readLong("credentialSyncFrequency", DEFAULT_CREDENTIAL_SYNC_FREQUENCY);
    }

    public final void setCredentialSyncFrequency(int frequency) {
        // Any int is stored; 0 or a negative value makes needsToSync true right after every sync,
        // since the due time is then no later than the last sync.
        writeSetting("credentialSyncFrequency", Integer.toString(frequency));
    }

    public final int getInvalidFrameAckLimit() {
        return (int) readLong("invalidFrameAckLimit", 3);
    }

    public final void setInvalidFrameAckLimit(int limit) {
        writeSetting("invalidFrameAckLimit", Integer.toString(limit));
    }

    @Nullable
    public final String getInventoryUrl() {
        // Falls back to getDefaultInventoryUrl when no value is stored or the store is not open.
        return readSetting("inventoryUrl", getDefaultInventoryUrl());
    }

    public final void setInventoryUrl(@NonNull String url) {
        writeSetting("inventoryUrl", url);
    }

    public final int getNoDeviceOnScanSyncDelay() {
        // Seconds, as startDiscovery multiplies by 1000.
        return (int) readLong("noDeviceOnScanSyncDelay", DEFAULT_NO_DEVICE_ON_SCAN_SYNC_DELAY);
    }

    public final void setNoDeviceOnScanSyncDelay(int delay) {
        writeSetting("noDeviceOnScanSyncDelay", Integer.toString(delay));
    }

    public final long getSyncTimeoutInterval() {
        return readLong("syncTimeoutInterval", 30000);
    }

    public final void setSyncTimeoutInterval(long interval) {
        writeSetting("syncTimeoutInterval", Long.toString(interval));
    }

    // Falls back to an empty string, never null, until a URL is stored.
    @NonNull
    public final String getSyncUrl() {
        // Written by setAuthorizationCode
        return readSetting("syncUrl", "");
    }

    public void setPendingPin(@NonNull String pin) {
        // Taken under the framework's monitor, the lock setAuthorizationCode also holds when it
        // stores a PIN.
        synchronized (this) {
            ServerClient.putValue("pin", pin);
        }
    }

    public final TRLocationProvider getLocationProvider() {
        return locationProvider;
    }

    public final void setLocationProvider(TRLocationProvider locationProvider) {
        this.locationProvider = locationProvider;
    }

    public final TRSyncGeoLocationProvider getSyncGeoLocationProvider() {
        return syncGeoLocationProvider;
    }

    public final void setSyncGeoLocationProvider(TRSyncGeoLocationProvider syncGeoLocationProvider) {
        this.syncGeoLocationProvider = syncGeoLocationProvider;
    }

    // endregion

    // region Client meta data

    @NonNull
    public final HashMap<String, String> getAllClientMetaData() {
        // Returns an empty map when the store is not open, while the metadata setters below throw
        // then. The map is a fresh copy; changing it does not touch the table.
        HashMap<String, String> metaData = new HashMap<>();
        if (database == null)
            return metaData;
        try (Cursor cursor = database.rawQuery("SELECT key, value FROM client_metadata", null)) {
            while (cursor.moveToNext())
                metaData.put(cursor.getString(0), cursor.getString(1));
        }
        return metaData;
    }

    @Nullable
    public final String getClientMetaDataValue(@NonNull String key) {
        // Loads the whole table for one lookup; null for an absent key or a closed store.
        return getAllClientMetaData().get(key);
    }

    public final void setClientMetaDataValue(@NonNull String key, @NonNull String value) {
        // Key and value go in as bound arguments, not spliced into the SQL text; throws
        // IllegalStateException through store() before init.
        store().execSQL("INSERT OR REPLACE INTO client_metadata (key, value) VALUES (?, ?)", new Object[] { key, value });
    }

    public final void clearClientMetaData() {
        store().execSQL("DELETE FROM client_metadata", new Object[0]);
    }

    public final void clearClientMetaDataValue(@NonNull String key) {
        store().execSQL("DELETE FROM client_metadata WHERE key = ?", new Object[] { key });
    }

    // endregion

    // region Host session support

    @Deprecated
    public final TRHostSession getActiveHostSession() {
        // Always null; listActiveHostSessions gives the current sessions.
        return null;
    }

    @NonNull
    public final ArrayList<TRHostSession> listActiveHostSessions() {
        // Copies the values under the map's monitor, so callers can iterate the result while
        // sessions are added or removed.
        synchronized (TRHostSession.activeSessions) {
            return new ArrayList<>(TRHostSession.activeSessions.values());
        }
    }

    // endregion

    // region Device Discovery

    @Deprecated
    public final void remoteUpdateRtc(@NonNull TRDevice device, @NonNull TRDeviceActionDelegate completionDelegate) {
        // Deprecated form: wraps the old action delegate so the request-based remoteUpdateRtc can
        // answer it.
        remoteUpdateRtc(new DKRemoteUpdateRtcRequest(device), new FrameworkCallback(this, completionDelegate, 6));
    }

    // The phone's time is read when the step runs, after the link is up, not when this method is
    // called.
    public void remoteUpdateRtc(@NonNull DKRemoteUpdateRtcRequest request, @NonNull DKUpdateRtcCompleteDelegate completeDelegate) {
        BrokerRequestState requestState = createRequestState();
        requestState.request = request;
        requestState.device = request.device;
        // The lock clock is set to the phone's time, as UTC fields (DeviceCommand.clock).
        BleDevice.connect(request.device, requestState, 16, 16, (bleDevice, setup) -> bleDevice.sendRequest(new BrokerRequest(DeviceCommand.SetClock.code, DeviceCommand.SetClock.code).append(DeviceCommand.clock(System.currentTimeMillis())), (status, data) -> setup.onStep(status)),
                (error, info) -> DKUpdateRtcCompleteDelegate.safeInvokeOnMainThread(completeDelegate, new DKRemoteUpdateRtcResponse(request, request.device, error)));
    }

    public interface DKUpdateRtcCompleteDelegate {
        // Asynchronously provides the device's DKRemoteUpdateRtcResponse object containing the result of the operation
        public abstract void onComplete(@NonNull DKRemoteUpdateRtcResponse response);

        static void safeInvokeOnMainThread(@NonNull DKUpdateRtcCompleteDelegate delegate, @NonNull DKRemoteUpdateRtcResponse response) {

            ErrorReporter.runOnMainThread(new DelegateTask(delegate, response, 8));
        }
    }

    // endregion

    // region TETHERED Operations

    /**
     * Await communications with a device
     *
     * @param discoveryRequest Discovery parameters
     */
    public final void startDiscovery(TRDiscoveryRequest discoveryRequest) {
        // The delay setting is read once here; changing it later does not affect this scan.
        int noDeviceDelay = getNoDeviceOnScanSyncDelay();
        createRequestState();
        // One discovery at a time: a new one replaces the running one. The delegate hears of each
        // device once; a scan that finds none within the delay (seconds) asks for a sync.
        stopDiscovery();
        final TRDiscoveryRequest.TRDiscoveryDelegate delegate = discoveryRequest.delegate;
        // The scanner is published as active before the scan starts, so getActiveDiscovery already
        // returns this request; the callback passes on only the device and drops the error,
        // tracking and list.
        BleScanner scanner = BleScanner.active = new BleScanner(context, discoveryRequest, new DiscoveryCallback() {
            @Override
            public void onResult(TRDevice device, TRError error, DKTracking tracking, ArrayList list) {
                delegate.onDeviceDiscovered(device);
            }
        });
        scanner.startScan();
        // The scanner itself handles the timer; with the default of 10 seconds the timer is armed
        // for 10,000 ms.
        WatchdogRegistry.start(BleScanner.NO_DEVICE_TIMER, noDeviceDelay * 1000L, null, scanner);
    }

    public final void stopDiscovery() {
        // Clears the active scanner and its timer before stopping the scan; with no active scanner
        // only the timer is cancelled.
        BleScanner scanner = BleScanner.active;
        BleScanner.active = null;
        WatchdogRegistry.cancel(BleScanner.NO_DEVICE_TIMER);
        if (scanner != null) {
            scanner.stopScan();
        }
    }

    public final TRDiscoveryRequest getActiveDiscovery() {
        BleScanner scanner = BleScanner.active;
        return scanner == null ? null : scanner.request;
    }

    @Deprecated
    public final TRDevice getActiveDevice() {
        return null;
    }

    @NonNull
    public final ArrayList<TRDevice> getActiveDevices() {
        // Copies the registry's values first, then keeps only entries that carry a TRDevice; the
        // result is never null and may be empty.
        ArrayList<BleDevice> bleDevices = new ArrayList<BleDevice>(BleDeviceRegistry.devices.values());
        ArrayList<TRDevice> activeDevices = new ArrayList<>();
        for (BleDevice bleDevice : bleDevices) {
            if (bleDevice.getDevice() != null) {
                activeDevices.add(bleDevice.getDevice());
            }
        }
        return activeDevices;
    }

    // endregion

    public final void listDeviceNames(@NonNull TROwner owner, @NonNull TRDeviceNameListDelegate completionDelegate) {
        // Same rule as listFirmwareSets: without installer mode an empty list is delivered at once
        // on the caller's thread.
        if (!isInstallerModeEnabled()) {
            ArrayList<TRDeviceName> deviceNames = new ArrayList<>();
            if (completionDelegate != null) {
                try {
                    completionDelegate.onComplete(deviceNames);
                }
                catch (Exception ignored) {
                    int logLevel = DebugLog.level;
                }
            }
            return;
        }

        ErrorReporter.runInBackground(new DelegateTask(owner, completionDelegate, 1));
    }

    public interface TRDeviceNameListDelegate {
        // Completion listener passes list of discovered device names
        public abstract void onComplete(@NonNull ArrayList<TRDeviceName> deviceNames);
    }

    public void requestAuthenticate(@NonNull TRDevice device, @NonNull DKOperationAuthentication authentication) {
        BrokerRequestState requestState = createRequestState();
        requestState.device = device;
        requestState.request = new DKOperationRequest(device, authentication);
        TRDevice targetDevice = requestState.device;
        // Nothing happens, and no callback is made, when the device has no BLE connection, is
        // already Tethered, or its BleDevice is busy.
        if (targetDevice.bleConnection != null && targetDevice.getConnectionState() != TRDevice.TRDeviceConnectionState.Tethered) {
            BleDevice bleDevice = BleDeviceRegistry.getOrCreate(requestState.device.bleConnection, requestState.request);
            if (bleDevice instanceof TetheringBleDevice) {
                DKOperationRequest operationRequest = requestState.request;
                TRDevice requestDevice = requestState.device;
                // Tethering is used only for a TetheringBleDevice, and only when the device both
                // supports and enables it.
                operationRequest.useTethering = requestDevice.isTetheringSupported() && requestDevice.isTetheringEnabled();
            }
            // Handlers are replaced only while the device is idle; a busy device keeps the
            // handlers of the request it is running.
            if (!bleDevice.busy) {
                // The connection callback logs the authenticated device.
                bleDevice.authenticateHandler = new MultiStepCallback(authenticated -> logDebugFormatted(TRFramework.class, "requestAuthenticate", "Authenticated %s", authenticated.connection.bucketPrefix()), bleDevice, requestState);
                bleDevice.responseHandler = new ResponseHandler(11);
                bleDevice.failureHandler = new FailureHandler(null, 0);
                int state = bleDevice.state;
                if (state == 5) {
                    // Already authenticated: the handler is told at once.
                    bleDevice.authenticateHandler.onConnected(bleDevice);
                    return;
                }
                // A closed link is opened first; an open one (requestConnection) is authenticated on.
                bleDevice.beginRequest(requestState, false);
            }
        }
    }

    public void requestConnection(@NonNull TRDevice device) {
        BrokerRequestState requestState = createRequestState();
        requestState.device = device;
        DKOperationRequest request = requestState.request = new DKOperationRequest(device);
        TRDevice targetDevice = requestState.device;
        BleConnection connection;
        // A null device is tolerated and leads to nothing.
        if (targetDevice != null) {
            connection = targetDevice.bleConnection;
        }
        else {
            connection = null;
        }
        if (connection != null) {
            BleDevice bleDevice = BleDeviceRegistry.getOrCreate(connection, request);
            if (!bleDevice.busy) {
                // An authenticated link is kept as it is; otherwise the link is opened, without
                // authentication (the request has no PIN).
                if (bleDevice.state == 5) {
                    return;
                }
                // Cleared so a handler left by an earlier requestAuthenticate is not called for
                // this plain connection.
                bleDevice.authenticateHandler = null;
                bleDevice.beginRequest(requestState, false);
            }
        }
    }

    public void primaryOpen(@NonNull DKPrimaryOpenRequest request, @NonNull DKPrimaryOpenDelegate delegate) {
        BrokerRequestState requestState = createRequestState();
        requestState.request = request;
        requestState.device = request.device;
        // The power flag is sent as one byte after the command, 0x01 for true and 0x00 for false;
        // the delegate gets a response built from the final error on the main thread.
        BleDevice.connect(request.device, requestState, 16, 16, (bleDevice, setup) -> bleDevice.sendRequest(new BrokerRequest(DeviceCommand.PrimaryOpen.code, DeviceCommand.PrimaryOpen.code).append(new byte[]{(byte) (request.power ? 1 : 0)}), (status, data) -> setup.onStep(status)),
                (error, info) -> ErrorReporter.runOnMainThread(new DelegateRunnable(delegate, new DKPrimaryOpenResponse(request, request.device, error, null, null), 6)));
    }

    public interface DKPrimaryOpenDelegate {
        void onComplete(@NonNull DKPrimaryOpenResponse result);
    }

    public void secondaryOpen(@NonNull DKSecondaryOpenRequest request, @NonNull DKSecondaryOpenDelegate callback) {
        BrokerRequestState requestState = createRequestState();
        requestState.request = request;
        requestState.device = request.device;
        TRBrokerConfig[] configs = {null};
        TRSessionCallbacks session = new TRSessionCallbacks(this, request, callback, requestState);
        // The broker config is read first (BleController keeps it in slot 0), then the door opens; the
        // outcome ends in finishSecondaryOpen with that config (MultiStepCallback mode 2).
        BleDevice.connect(request.device, requestState, 16, 16, (bleDevice, setup) -> bleDevice.readConfig(new BleController(configs, status -> {
            // A failed config read is passed on and the open command is never sent.
            if (status != 0) {
                setup.onStep(status);
                return;
            }
            bleDevice.sendCommand(DeviceCommand.SecondaryOpen, (openStatus, data) -> setup.onStep(openStatus));
        }, 0)), new MultiStepCallback(session, requestState, configs, 2));
    }

    public interface DKSecondaryOpenDelegate {
        // Asynchronously provides the device's DKSecondaryOpenResponse object containing the result of the operation
        void onComplete(@NonNull DKSecondaryOpenResponse result);
    }

    public final void readConfig(@NonNull DKReadConfigRequest command,
                           @NonNull DKReadConfigDelegate completionDelegate) {
        BrokerRequestState requestState = createRequestState();
        requestState.request = command;
        requestState.device = command.device;
        TRBrokerConfig[] configs = {null};
        // configs is a one-element holder, filled by BleController during the read and read back
        // by the final callback.
        TRSessionCallbacks result = new TRSessionCallbacks(null, command, completionDelegate, null);
        // calibration, clock, entries, module info, advanced beacon info (ConfigReadStepCallback)
        BleDevice.connect(command.device, requestState, 16, 16, (bleDevice, setup) -> bleDevice.readConfig(new BleController(configs, setup, 0)), (error, info) -> result.onConfigResult(configs[0], error, null));
    }

    public interface DKReadConfigDelegate {
        public abstract void onComplete(@NonNull DKReadConfigResponse response);

        static void safeInvokeOnMainThread(@NonNull DKReadConfigDelegate delegate, @NonNull DKReadConfigResponse response) {
            try {
                ErrorReporter.runOnMainThread(new DelegateTask(delegate, response, 7));
            }
            catch (Exception ignored) {
                int logLevel = DebugLog.level;
                synchronized (DebugLog.class) {}
            }
        }
    }

    public final void writeConfig(@NonNull DKWriteConfigRequest command,
                            @NonNull DKWriteConfigDelegate completionDelegate) {
        BrokerRequestState requestState = createRequestState();
        requestState.request = command;
        requestState.device = command.device;
        // The config is taken from the command once; the entries write and the beacon block both
        // use this same object.
        TRBrokerConfig config = command.brokerConfig;
        // The entries first, then the 11-byte advanced-beacon block at 4912 (BeaconInfoSender).
        BleDevice.connect(command.device, requestState, 16, 16, (bleDevice, setup) -> bleDevice.writeConfig(config, new BeaconInfoSender(DeviceCommand.STATUS_ENTRIES_NOT_WRITTEN, config, setup, bleDevice)),
                (error, info) -> DKWriteConfigDelegate.safeInvokeOnMainThread(completionDelegate, new DKWriteConfigResponse(command, command.device, error)));
    }

    public interface DKWriteConfigDelegate {

        public abstract void onComplete(@NonNull DKWriteConfigResponse response);

        // Utility method to safely execute delegate on main thread and ensure delegate does not throw exception that will
        // break the calling thread.
        static void safeInvokeOnMainThread(@NonNull DKWriteConfigDelegate delegate, @NonNull DKWriteConfigResponse response) {
            try {
                ErrorReporter.runOnMainThread(new DelegateTask(delegate, response, 9));
            }
            catch (Exception ignored) {
                int logLevel = DebugLog.level;
                synchronized (DebugLog.class) {}
            }
        }
    }

    public void readAuditLog(@NonNull final DKReadAuditLogRequest command,
                                   @NonNull DKReadAuditLogProgressDelegate progressDelegate,
                                   @NonNull DKReadAuditLogCompleteDelegate completionDelegate) {

        // Prepare request for operation
        BrokerRequestState requestState = createRequestState();
        requestState.request = command;
        // The device is taken from the command and stored on the request state in one step.
        TRDevice device = requestState.device = command.device;

        // Creating wrapper objects to handle passing request configuration
        ActionCallback progressCallback = new ActionCallback(progressDelegate, 7);
        MultiStepCallback completion = new MultiStepCallback(command, requestState, completionDelegate, 0);
        TRBrokerConfig[] brokerConfig = {null};
        // The step callback fills brokerConfig while reporting progress through progressCallback;
        // the final ConfigCallback hands the same holder to the completion.
        BleDevice.connect(device, requestState, 16, 16, new MultiStepCallback(requestState, brokerConfig, progressCallback), new ConfigCallback(completion, brokerConfig, 3));
    }

    public interface DKReadAuditLogCompleteDelegate {
        // Asynchronously provides the device's DKReadAuditLogResponse object containing the result of the operation
        public abstract void onComplete(@NonNull DKReadAuditLogResponse response);

        static void safeInvokeOnMainThread(@NonNull DKReadAuditLogCompleteDelegate delegate, @NonNull DKReadAuditLogResponse response) {
            ErrorReporter.runOnMainThread(new DelegateTask(delegate, response, 6));
        }
    }

    public interface DKReadAuditLogProgressDelegate {
        // Asynchronously indicates audit log entries read from device so far
        public abstract void onTotalAuditLogReadChanged(int count);

        static void safeInvokeOnMainThread(@NonNull DKReadAuditLogProgressDelegate delegate, int total) {
            // Posts the running total to the main thread, where the delegate receives it.
            ErrorReporter.runOnMainThread(new ProgressNotifier(total, 5, delegate));
        }
    }

    public interface DKOwnerPermissionListDelegate {
        void onComplete(ArrayList<DKOwnerPermission> list);
    }

    public final void listOwnerPermissions(@NonNull DKOwnerPermissionListDelegate delegate) {
        // Runs on the caller's thread; a failure leaves the empty list and no error reaches the
        // delegate, unlike listOwners.
        ArrayList<DKOwnerPermission> permissions = new ArrayList<>();
        try {
            permissions = ServerClient.listOwnerPermissions();
        }
        catch (Exception ignored) {
            int logLevel = DebugLog.level;
        }
        delegate.onComplete(permissions);
    }

    public final void listOwners(@NonNull TROwnerListDelegate delegate) {
        // Runs on the caller's thread and calls the delegate before returning; on failure the
        // delegate gets an empty list and an error carrying the exception's message.
        ArrayList<TROwner> owners = new ArrayList<>();
        TRError error = null;
        try {
            owners = ServerClient.listOwners();
        }
        catch (Exception ex) {
            error = TRError.operationError("listOwners", ex.getMessage());
        }
        delegate.onComplete(owners, error);
    }

    public final void listMeterings(@NonNull TRMeteringDelegate delegate) {
        // The server call holds the ServerClient class lock, as pingServer does, so the two never
        // overlap; the result is then posted to the main thread.
        ArrayList<TRMetering> meterings = new ArrayList<>();
        TRError error = null;
        synchronized (ServerClient.class) {
            try {
                meterings = ServerClient.listMeterings();
            }
            catch (Exception ex) {
                error = TRError.operationError("listMeterings", ex.getMessage());
            }
        }
        TRMeteringDelegate.safeInvokeOnMainThread(delegate, meterings, error);
    }

    public void updatePayload(@NonNull TRPayloadRequest request, @NonNull TRPayloadCompletionDelegate delegate) {
        // Payload must be a non-empty hex string of limited length
        String payload = request.payload;
        // Accepts 1 to 400 characters of 0-9, a-f and A-F only. Examples: 0A1b passes, 0x1A fails
        // on the x, and 401 hex digits fail on length; an odd count such as ABC passes this check.
        if (!(!TextUtils.isEmpty(payload) && payload.length() <= 400 && Pattern.compile("^[0-9a-fA-F]+$").matcher(payload).matches())) {
            TRPayloadCompletionDelegate.safeInvokeOnMainThread(delegate, request, TRError.invalidArgument("payload", "Payload must be valid"));
            return;
        }
        // Installer mode is checked after the payload, so an invalid payload is reported as an
        // argument error even with installer mode off.
        if (isInstallerModeEnabled()) {
            // The payload goes to the authenticated (active) device.
            ArrayList<TRDevice> activeDevices = getActiveDevices();
            if (activeDevices.isEmpty()) {
                TRPayloadCompletionDelegate.safeInvokeOnMainThread(delegate, request, TRError.operationError("payload", "No authenticated device"));
                return;
            }
            BrokerRequestState requestState = createRequestState();
            // Takes the first entry of getActiveDevices; with several devices connected, which one
            // that is follows the registry's iteration order.
            requestState.device = activeDevices.get(0);
            requestState.request = new DKOperationRequest(requestState.device);
            BleDevice.connect(requestState.device, requestState, 16, 16, (bleDevice, setup) -> bleDevice.sendRequest(new BrokerRequest(DeviceCommand.UpdatePayload.code, DeviceCommand.UpdatePayload.code).append(DeviceCommand.hex(payload)), (status, data) -> setup.onStep(status)),
                    (error, info) -> TRPayloadCompletionDelegate.safeInvokeOnMainThread(delegate, request, error));
            return;
        }
        TRPayloadCompletionDelegate.safeInvokeOnMainThread(delegate, request, TRError.installerModeDisabled("payload"));
    }

    // endregion

    // region Device Operations

    public final void requestOpen(@NonNull TRDevice device, @NonNull String userPin, @NonNull TRDeviceActionDelegate completionDelegate) {
        // power defaults to true.
        requestOpen(device, userPin, true, completionDelegate);
    }

    public final void requestOpen(@NonNull TRDevice device, @NonNull String userPin, boolean power, @NonNull TRDeviceActionDelegate completionDelegate) {
        // Open door request
        DKPrimaryOpenRequest request = new DKPrimaryOpenRequest(device, DKOperationAuthentication.userPin(userPin), power);
        // ActionCallback adapts the action delegate to the primaryOpen delegate.
        primaryOpen(request, new ActionCallback(completionDelegate, 6));
    }

    /**
     * Requests synchronization with the server
     * @param request                 Object specifying non-default sync options
     */
    public final void requestSyncWithServer(@NonNull TRSyncRequest request) {
        // Stamped before the one-at-a-time check, so a refused request also carries the provider
        // and start time.
        request.syncGeoLocationProvider = getSyncGeoLocationProvider();
        request.startTime = System.currentTimeMillis();
        // One sync at a time: the active request is set and cleared under the framework's lock,
        // the lock resetSharedFramework checks it under.
        TRError refused = null;
        synchronized (this) {
            if (ServerClient.activeSyncRequest != null)
                refused = new TRError(TRFrameworkError.TRFrameworkErrorSyncActive);
            else
                ServerClient.activeSyncRequest = request;
        }
        if (refused != null) {
            // A refused request is finished on the caller's thread with SyncActive and never
            // reaches the server; the running sync is untouched.
            ServerClient.finish(request, refused);
            return;
        }
        ErrorReporter.runInBackground(() -> {
            TRError error = ServerClient.sync(this, request);
            // The active request is cleared before finish, so a completion callback that starts
            // another sync is not refused as SyncActive.
            synchronized (this) {
                ServerClient.activeSyncRequest = null;
            }
            ServerClient.finish(request, error);
        });
    }

    public final void autoSyncIfNeeded(String triggeredFrom) {
        int logLevel = DebugLog.level;
        // Runs a full sync only when autosync is on and a sync is due; triggeredFrom is handed to
        // the completion callback.
        if (isAutosyncEnabled() && needsToSync()) {
            requestSyncWithServer(new TRSyncRequest(TRSyncType.TRSyncTypeFull).setSyncCompletedCallback(new AutoSyncCallback(this, triggeredFrom, 0)));
        }
    }

    // Due when never synced, or when the last sync is getCredentialSyncFrequency() minutes old
    public boolean needsToSync() {
        long lastSync = ServerClient.lastSyncTime();
        // Example: with the default 1440 minutes, a sync at time T is due again from T +
        // 86,400,000 ms. The 60000L makes the product a long, so large frequencies do not overflow
        // int: 100000 minutes is 6,000,000,000 ms.
        return lastSync <= 0 || System.currentTimeMillis() >= lastSync + getCredentialSyncFrequency() * 60000L;
    }

    public final TRSyncRequest getActiveSyncRequest() {
        return ServerClient.activeSyncRequest;
    }

    // The delegate hears the server's answer and the round-trip time (ms) on the main thread
    public final void pingServer(@NonNull TRPingDelegate delegate) {
        ErrorReporter.runInBackground(() -> {
            // The measured time includes any wait for the ServerClient class lock, not only the
            // network exchange.
            long start = System.currentTimeMillis();
            JSONObject response = null;
            TRError error = null;
            synchronized (ServerClient.class) {
                try {
                    response = ServerClient.ping(this);
                }
                catch (Exception ex) {
                    error = TRError.operationError("pingServer", ex.getMessage());
                }
            }
            long roundTripTime = System.currentTimeMillis() - start;
            // Final copies because the main-thread lambda may capture only effectively final
            // locals.
            JSONObject fResponse = response;
            TRError fError = error;
            ErrorReporter.runOnMainThread(() -> delegate.onComplete(fError, fResponse, roundTripTime));
        });
    }

    // The API version the server gave in its last answer (0 before any)
    public int serverApiVersion() {
        return ServerClient.apiVersion();
    }

    public boolean hasFeature(@NonNull TRFeature feature) {
        int serverApiVersion = serverApiVersion();
        // Example: with server API version 2, BeaconLogging, GeolocationSync and PublicKeys are
        // available and BinaryFirmwareSets is not; before any server answer the version is 0 and
        // every feature is false, as is any feature not listed.
        switch (feature) {
            case BeaconLogging:
            case GeolocationSync:
                return serverApiVersion >= 1;
            case PublicKeys:
                return serverApiVersion >= 2;
            case BinaryFirmwareSets:
                return serverApiVersion >= 3;
            default:
                return false;
        }
    }

    // endregion

    // region Logging

    public void clearBeaconLog() {
        // Throws through store() when the store is not open, unlike the log methods, which then
        // write nothing.
        store().execSQL("DELETE FROM beacon_log", new Object[0]);
    }

    public final void clearDebugLog() {
        store().execSQL("DELETE FROM debug_log", new Object[0]);
    }

    public final int countBeaconLogs() {
        System.currentTimeMillis();
        // The SQL count is narrowed to int; 0 when no row comes back.
        return (int) queryLong("SELECT COUNT(*) FROM beacon_log");
    }

    public final int countDebugLogs() {
        System.currentTimeMillis();
        return (int) queryLong("SELECT COUNT(*) FROM debug_log");
    }

    public final ArrayList<TRBeacon> listBeacons(long startTime, long endTime) {
        ArrayList<TRBeacon> beacons = new ArrayList<>();
        // Rows with equal time are ordered by id, giving a stable order; the bounds are passed as
        // bound string arguments.
        System.currentTimeMillis();
        // Beacons seen from startTime to endTime (epoch ms, both included), oldest first
        try (Cursor cursor = store().rawQuery("SELECT id, serial_number, system_code, rssi, time FROM beacon_log WHERE time >= ? AND time <= ? ORDER BY time, id", new String[] { Long.toString(startTime), Long.toString(endTime) })) {
            while (cursor.moveToNext()) {
                // The constructor takes serial number, system code, RSSI and time in that order;
                // the row id is set afterwards.
                TRBeacon beacon = new TRBeacon(cursor.getLong(1), cursor.getLong(2), cursor.getInt(3), cursor.getLong(4));
                beacon.id = cursor.getLong(0);
                beacons.add(beacon);
            }
        }
        return beacons;
    }

    public final ArrayList<TRLogEntry> listDebugLogs(long startTime, long endTime) {
        ArrayList<TRLogEntry> entries = new ArrayList<>();
        // Each row maps to one TRLogEntry; level holds the android.util.Log constant that
        // addLogEntry wrote.
        System.currentTimeMillis();
        // Rows written from startTime to endTime (epoch ms, both included), oldest first
        try (Cursor cursor = store().rawQuery("SELECT id, level, origin, event, device_id, owner_id, details, extra, time FROM debug_log WHERE time >= ? AND time <= ? ORDER BY time, id", new String[] { Long.toString(startTime), Long.toString(endTime) })) {
            while (cursor.moveToNext()) {
                TRLogEntry entry = new TRLogEntry();
                entry.id = cursor.getLong(0);
                entry.level = cursor.getInt(1);
                entry.originContext = cursor.getString(2);
                entry.event = cursor.getString(3);
                entry.deviceId = cursor.getLong(4);
                entry.ownerId = cursor.getLong(5);
                entry.details = cursor.getString(6);
                entry.extra = cursor.getString(7);
                entry.timestamp = cursor.getLong(8);
                entries.add(entry);
            }
        }
        return entries;
    }

    public void logDebug(String originContext, String event, long deviceId, String details, String extra) {
        // The five-argument overloads record ownerId 0.
        logDebug(originContext, event, deviceId, 0L, details, extra);
    }

    public void logError(String originContext, String event, long deviceId, String details, String extra) {
        logError(originContext, event, deviceId, 0L, details, extra);
    }

    public void logInfo(String originContext, String event, long deviceId, String details, String extra) {
        logInfo(originContext, event, deviceId, 0L, details, extra);
    }

    public void logWarn(String originContext, String event, long deviceId, String details, String extra) {
        logWarn(originContext, event, deviceId, 0L, details, extra);
    }

    public void logDebug(String originContext, String event, long deviceId, long ownerId, String details, String extra) {
        // Levels are the android.util.Log constants, DEBUG 3, INFO 4, WARN 5 and ERROR 6, stored
        // as those numbers in the level column.
        addLogEntry(Log.DEBUG, originContext, event, deviceId, ownerId, details, extra);
    }

    public void logError(String originContext, String event, long deviceId, long ownerId, String details, String extra) {
        addLogEntry(Log.ERROR, originContext, event, deviceId, ownerId, details, extra);
    }

    public void logInfo(String originContext, String event, long deviceId, long ownerId, String details, String extra) {
        addLogEntry(Log.INFO, originContext, event, deviceId, ownerId, details, extra);
    }

    public void logWarn(String originContext, String event, long deviceId, long ownerId, String details, String extra) {
        addLogEntry(Log.WARN, originContext, event, deviceId, ownerId, details, extra);
    }

    // endregion

    public long getBrokerCommSetupTimeout() {
        // Shared with the deprecated getBluetoothTimeoutInterval and read into each request state
        // by createRequestState.
        return readLong("brokerCommSetupTimeout", 10000);
    }

    public void setBrokerCommSetupTimeout(long commSetupTimeout) {
        writeSetting("brokerCommSetupTimeout", Long.toString(commSetupTimeout));
    }

    @Deprecated
    public final void writeBrokerConfig(@NonNull TRDevice device, @NonNull String userPin, @NonNull TRBrokerConfig brokerConfig, @NonNull TRErrorDelegate completionDelegate) {
        // Deprecated wrappers: the PIN becomes an authentication object and ConfigCallback adapts
        // the old delegate to the request-based API.
        writeConfig(new DKWriteConfigRequest(device, DKOperationAuthentication.userPin(userPin), brokerConfig), new ConfigCallback(this, completionDelegate, 9));
    }

    @Deprecated
    public final void readBrokerConfig(@NonNull TRDevice device, @NonNull String userPin, @NonNull TRReadBrokerConfigDelegate completionDelegate) {
        readConfig(new DKReadConfigRequest(device, DKOperationAuthentication.userPin(userPin)), new ConfigCallback(this, completionDelegate, 10));
    }

    // region Helpers

    public final BrokerRequestState createRequestState() {
        // Copies the current settings into a new request state, six settings reads in all; later
        // setting changes do not affect requests already created. Request and device are left for
        // the caller to fill in.
        BrokerRequestState requestState = new BrokerRequestState(null);
        requestState.commSetupTimeout = getBrokerCommSetupTimeout();
        requestState.btleMessageTimeout = getBTLEMessageTimeoutInterval();
        requestState.connectTimeout = getBrokerConnectTimeout();
        requestState.connectAttempts = getBrokerConnectAttempts();
        requestState.locationProvider = getLocationProvider();
        requestState.postConnectSleepTime = getBrokerPostConnectSleepTime();
        requestState.invalidFrameAckLimit = getInvalidFrameAckLimit();
        return requestState;
    }

    // The open store; the framework must have been started with initFramework
    private SQLiteDatabase store() {
        // Thrown before any statement runs, so callers see a clear state error instead of a null
        // dereference.
        if (database == null)
            throw new IllegalStateException("The framework's store is not open (initFramework)");
        return database;
    }

    // A setting from the settings table, or fallback when it is not set (or the store is not open)
    String readSetting(String key, String fallback) {
        if (database == null)
            return fallback;
        // A missing row and a NULL value both give the fallback.
        try (Cursor cursor = database.rawQuery("SELECT value FROM settings WHERE key = ?", new String[] { key })) {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : fallback;
        }
    }

    void writeSetting(String key, String value) {
        store().execSQL("INSERT OR REPLACE INTO settings (key, value) VALUES (?, ?)", new Object[] { key, value });
    }

    private boolean readBoolean(String key, boolean fallback) {
        // parseBoolean is true only for the word true in any letter case: TRUE reads as true,
        // while yes or 1 read as false.
        return Boolean.parseBoolean(readSetting(key, Boolean.toString(fallback)));
    }

    private long readLong(String key, long fallback) {
        try {
            // Unparsable text gives the fallback; 10s stored under brokerConnectTimeout reads as
            // 10000.
            return Long.parseLong(readSetting(key, Long.toString(fallback)));
        }
        catch (NumberFormatException ex) {
            return fallback;
        }
    }

    private long queryLong(String sql) {
        try (Cursor cursor = store().rawQuery(sql, null)) {
            // An empty result gives 0.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        }
    }

    // Writes a debug-log row; without an open store nothing is written, so logging never fails its caller
    private void addLogEntry(int level, String originContext, String event, long deviceId, long ownerId, String details, String extra) {
        // The row's time is taken here, when the entry is written.
        if (database != null)
            database.execSQL("INSERT INTO debug_log (level, origin, event, device_id, owner_id, details, extra, time) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new Object[] { level, originContext, event, deviceId, ownerId, details, extra, System.currentTimeMillis() });
    }

    // Adds a sighting to the beacon log (called by discovery); its timestamp is kept, or now when 0
    void logBeacon(TRBeacon beacon) {
        // Throws through store() when the store is not open, unlike addLogEntry.
        store().execSQL("INSERT INTO beacon_log (serial_number, system_code, rssi, time) VALUES (?, ?, ?, ?)", new Object[] { beacon.serialNumber, beacon.systemCode, beacon.rssi, beacon.timestamp != 0 ? beacon.timestamp : System.currentTimeMillis() });
    }

    public static void logDebugFormatted(Class originContext, String event, String format, Object... args) {
        TRFramework framework = sharedInstance();
        if (framework != null) {
            // Formatting happens only when a shared instance exists; Locale.US keeps digits and
            // decimal points independent of the device locale. The class's fully qualified name
            // becomes the origin, with device id 0.
            String detailsDescription = String.format(Locale.US, format, args);
            framework.logDebug(originContext.getName(), event, 0L, detailsDescription, null);
        }
    }

    // endregion

    // region Delegates

    public interface TRPingDelegate {
        /**
         * roundTripTime is in milliseconds as measured by pingServer; response is null whenever
         * error is set.
         */
        void onComplete(TRError error, JSONObject response, long roundTripTime);
    }

    public interface TRPayloadCompletionDelegate {
        static void safeInvokeOnMainThread(@NonNull TRPayloadCompletionDelegate delegate, @NonNull TRPayloadRequest request, @Nullable TRError error) {
            ErrorReporter.runOnMainThread(new CompletionNotifier(delegate, request, error, 6));
        }

        void onPayloadComplete(@NonNull TRPayloadRequest request, @Nullable TRError error);
    }

    public interface TRFlashCompletionDelegate {
        static void safeInvokeOnMainThread(@NonNull TRFlashCompletionDelegate delegate, @NonNull TRDeviceFlashRequest request, @Nullable TRError error) {
            ErrorReporter.runOnMainThread(new CompletionNotifier(delegate, request, error, 3));
        }

        void onFlashComplete(@NonNull TRDeviceFlashRequest request, @Nullable TRError error);
    }

    public interface TRFlashProgressDelegate {
        static void safeInvokeOnMainThread(@NonNull TRFlashProgressDelegate delegate, @NonNull TRDeviceFlashRequest request) {
            ErrorReporter.runOnMainThread(new DelegateTask(delegate, request, 10));
        }

        void onFlashProgress(@NonNull TRDeviceFlashRequest request);
    }

    public interface TRInstallCompletionDelegate {
        /**
         * Calls the delegate on the caller's thread and swallows its exceptions, while
         * safeInvokeOnMainThread posts instead.
         */
        static void safeInvoke(@NonNull TRInstallCompletionDelegate delegate, @NonNull TRDeviceInstallRequest request, @Nullable TRError error) {
            try {
                delegate.onInstallComplete(request, error);
            }
            catch (Exception ex) {
                int logLevel = DebugLog.level;
                synchronized (DebugLog.class) {}
            }
        }

        static void safeInvokeOnMainThread(@NonNull TRInstallCompletionDelegate delegate, @NonNull TRDeviceInstallRequest request, @Nullable TRError error) {
            ErrorReporter.runOnMainThread(new CompletionNotifier(delegate, request, error, 4));
        }

        void onInstallComplete(@NonNull TRDeviceInstallRequest request, @Nullable TRError error);
    }

    public interface TRInstallProgressDelegate {
        static void safeInvokeOnMainThread(@NonNull TRInstallProgressDelegate delegate, @NonNull TRDeviceInstallRequest request) {
            ErrorReporter.runOnMainThread(new DelegateTask(delegate, request, 11));
        }

        void onInstallProgress(@NonNull TRDeviceInstallRequest request);
    }

    public interface TRLongDelegate {
        /**
         * Used by countAuthorizedDevices.
         */
        void onComplete(Long value, TRError error);
    }

    public interface TRErrorDelegate {
        /**
         * Runs the delegate on the calling thread and swallows any exception it throws, so a
         * failing delegate cannot break the caller.
         */
        static void safeInvoke(@NonNull TRErrorDelegate delegate, @Nullable TRError error) {
            try {
                delegate.onComplete(error);
            }
            catch (Exception ex) {
                int logLevel = DebugLog.level;
                synchronized (DebugLog.class) {}
            }
        }

        static void safeInvokeOnMainThread(@NonNull TRErrorDelegate delegate, @Nullable TRError error) {
            try {
                ErrorReporter.runOnMainThread(new ErrorNotifier(delegate, error, 1));
            }
            catch (Exception ex) {
                int logLevel = DebugLog.level;
                synchronized (DebugLog.class) {}
            }
        }

        void onComplete(TRError error);
    }

    // Used by listMeterings, which always delivers through safeInvokeOnMainThread.
    public interface TRMeteringDelegate {
        static void safeInvokeOnMainThread(@NonNull TRMeteringDelegate delegate, @NonNull ArrayList<TRMetering> meterings, @Nullable TRError error) {
            ErrorReporter.runOnMainThread(new CompletionNotifier(delegate, meterings, error, 5));
        }

        void onComplete(ArrayList<TRMetering> meterings, TRError error);
    }

    // Passed to cancelRequest.
    public interface TRDeviceDelegate {
        void onComplete(TRDevice device);
    }

    // Used by the deprecated readBrokerConfig.
    public interface TRReadBrokerConfigDelegate {
        void onComplete(@Nullable TRBrokerConfig brokerConfig, @Nullable TRError error);
    }

    // Used by requestOpen and the deprecated remoteUpdateRtc.
    public interface TRDeviceActionDelegate {
        void onComplete(TRDevice device, boolean success, TRError error);
    }

    // Used by listOwners, which calls it on the caller's thread.
    public interface TROwnerListDelegate {
        void onComplete(ArrayList<TROwner> owners, TRError error);
    }

    // Used by listFirmwareSets.
    public interface TRFirmwareSetDelegate {
        void onComplete(@NonNull ArrayList<TRFirmwareSet> firmwareSets);
    }

    // Used by listAuthorizedDevices.
    public interface TRDeviceListDelegate {
        void onComplete(ArrayList<TRDevice> devices, TRError error);
    }

    // endregion
}
