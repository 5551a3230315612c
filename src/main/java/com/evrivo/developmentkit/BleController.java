package com.evrivo.developmentkit;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The GATT session with the chosen reader (device). BleScanManager arms it and GattConnectTask
 * connects with gattCallback. The door protocol after connect is not in the repo: gattCallback
 * only tracks the link, tells the listeners (DeviceEventNotifier 3 and 0) and closes on
 * disconnect. timeoutTask closes a session that is still busy after the armed timeout.
 */
public final class BleController {
    public static BleController instance;
    public static volatile boolean dispatching;
    public static volatile boolean connecting;

    public final Context context;
    public final ArcBlue arcBlue;
    public final BleScanManager scanManager;
    public VcardManager vcardManager;

    public volatile boolean allowRepeat;
    public volatile boolean accessInProgress;
    public volatile boolean connectionBusy;
    public volatile boolean ready = true;
    public volatile boolean disconnecting;
    public volatile boolean closed;
    public volatile int state;
    public volatile int closeReason;
    public long retryDelay = 1000L;

    public BleDevice device;
    public BlockTransferState readCallback;
    public BluetoothGatt gatt;
    public final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    public final Runnable timeoutTask = () -> {
        if (connecting || connectionBusy) {
            close();
            closeReason = 1;
            scheduleRetry(retryDelay);
        }
    };

    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt = g;
                connecting = false;
                connectionBusy = true;
                closed = false;
                if (device != null) {
                    device.connected = true;
                    new Handler(Looper.getMainLooper()).post(new DeviceEventNotifier(device, 3));
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                close();
                closeReason = status;
                scheduleRetry(retryDelay);
            }
        }
    };

    public BleController(Context context, ArcBlue arcBlue, BleScanManager scanManager, VcardManager vcardManager) {
        this.context = context;
        this.arcBlue = arcBlue;
        this.scanManager = scanManager;
        this.vcardManager = vcardManager;
    }

    /** Ends the link and the running access; the reader is marked disconnected. */
    public void close() {
        disconnecting = true;
        try {
            timeoutHandler.removeCallbacks(timeoutTask);
        } catch (Exception ignored) {
        }
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null) {
            try {
                g.disconnect();
                g.close();
            } catch (Exception ignored) {
            }
        }
        connecting = false;
        connectionBusy = false;
        dispatching = false;
        closed = true;
        disconnecting = false;
        if (vcardManager != null) vcardManager.setBusy(false);
        if (device != null) {
            new Handler(Looper.getMainLooper()).post(new DeviceEventNotifier(device, 0));
        }
    }

    /** After delayMs the session takes a new access again. */
    public void scheduleRetry(long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            accessInProgress = false;
            ready = true;
            state = 0;
        }, Math.max(0L, delayMs));
    }
}
