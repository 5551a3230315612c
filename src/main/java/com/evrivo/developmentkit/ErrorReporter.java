package com.evrivo.developmentkit;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Preference names of the kit, thread helpers, small text helpers and the error reports. The
 * preference and key names are of the project's own choosing.
 */
public final class ErrorReporter {
    private static final String TAG = "DevelopmentKit";
    public static final String prefsName = "developmentkit";
    public static final String keyNfcPreferred = "nfc_preferred";
    public static final String keyScanEnabled = "scan_enabled";
    public static final String keyServerTime = "server_time";
    /** The time server's host (and port), a setting; "server.vendor.example" when unset. */
    public static final String keyServerHost = "server_host";
    public static final String keyVisitorRevoked = "visitor_revoked";
    /** Job 380's flag: the same flag as keyVisitorRevoked. */
    public static final String jobFlagKey = keyVisitorRevoked;
    private static final String keyInstallTime = "install_time";

    /** -1 until read from the preferences, then 1 when scanning is enabled and 0 when not. */
    public static volatile int scanEnabledState = -1;
    public static volatile boolean cachedAccessEnabled = true;

    /** The cards and the access mode (2 tap, 3 hands-free, 4 remote) last handed to the reader session. */
    public static volatile List pendingCards;
    public static volatile int pendingMode;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();

    private ErrorReporter() {
    }

    public static void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN.post(task);
        }
    }

    public static void post(Runnable task) {
        MAIN.post(task);
    }

    public static void runInBackground(Runnable task) {
        BACKGROUND.execute(task);
    }

    /**
     * Hands the matching cards of the chosen reader to the reader session. A card that asks for
     * screen unlock (Vcard.isScreenUnlockRequiredToAuth) goes only from a phone with a screen lock
     * that is unlocked now; when no card is left, the access ends (toast 79 when the phone has no
     * screen lock).
     */
    public static void dispatchAccess(Context context, List cards, int mode) {
        BleController session = BleController.instance;
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean secured = keyguard != null && keyguard.isDeviceSecure();
        boolean unlocked = secured && !keyguard.isKeyguardLocked();
        ArrayList allowed = new ArrayList();
        for (Object card : cards) {
            if (unlocked || !((Vcard) card).isScreenUnlockRequiredToAuth()) allowed.add(card);
        }
        pendingCards = allowed;
        pendingMode = mode;
        if (session == null) return;
        BleScanManager manager = session.scanManager;
        if (allowed.isEmpty()) {
            if (!secured) manager.showAccessToast(79);
            BleController.dispatching = false;
            session.accessInProgress = false;
            manager.scanActive = true;
            manager.processing = false;
            return;
        }
        manager.requestAccess(mode, allowed, false);
    }

    public static long getInstallTime(Context context) {
        return context.getSharedPreferences(prefsName, 0).getLong(keyInstallTime, 0);
    }

    public static void setInstallTime(Context context, long installTime) {
        saveInstallTime(context, installTime);
    }

    public static void saveInstallTime(Context context, long installTime) {
        context.getSharedPreferences(prefsName, 0).edit().putLong(keyInstallTime, installTime).apply();
    }

    /** "package versionName (versionCode)", or the package name alone when the package is not found. */
    public static String getAppInfo(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.packageName + " " + info.versionName + " (" + info.getLongVersionCode() + ")";
        } catch (Exception e) {
            return context.getPackageName();
        }
    }

    public static void report(Context context) {
        Log.w(TAG, "report: " + getAppInfo(context));
    }

    public static void report(Context context, int code) {
        Log.e(TAG, "report " + code + ": " + getAppInfo(context));
    }

    public static String describe(Object value) {
        String text = String.valueOf(value);
        Log.d(TAG, text);
        return text;
    }

    public static String toAscii(byte[] bytes) {
        return new String(bytes, java.nio.charset.StandardCharsets.US_ASCII);
    }

    public static String toHexString(byte[] bytes) {
        return bytes == null ? "" : Util.bytesToHex(bytes);
    }

    public static String join(String separator, Iterable<?> parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(part);
        }
        return sb.toString();
    }
}
