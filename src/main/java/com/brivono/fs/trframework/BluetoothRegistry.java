package com.brivono.fs.trframework;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;

/**
 * The framework's hold on the Bluetooth adapter: one adapter-state receiver per registered listener (kept in
 * {@code receivers}), the adapter itself, and the power cycle (off, then on) behind powerCycleBluetooth. An instance
 * is either a state receiver (listener set) or one power cycle (delegate set).
 */
public final class BluetoothRegistry extends BroadcastReceiver implements Runnable {

    // State receivers by the listener they tell
    public static final HashMap<ScannerListener, BluetoothRegistry> receivers = new HashMap<>();

    // Each half of a power cycle (off, then on) may take this long; its progress is checked at this interval
    public static final long POWER_CYCLE_STEP_TIMEOUT = 10000L;
    public static final long POWER_CYCLE_POLL_INTERVAL = 100L;

    public final Context context;
    public final ScannerListener listener;
    public final DKBoolDelegate delegate;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public int step;
    public long deadline;

    public BluetoothRegistry(Context context, ScannerListener listener, DKBoolDelegate delegate) {
        this.context = context;
        this.listener = listener;
        this.delegate = delegate;
    }

    // The device's adapter, or null when it has none (or there is no context)
    public static BluetoothAdapter getAdapter(Context context) {
        BluetoothManager manager = context == null ? null : (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public static void register(Context context, ScannerListener listener) {
        BluetoothRegistry receiver = new BluetoothRegistry(context, listener, null);
        synchronized (receivers) {
            receivers.put(listener, receiver);
        }
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Adapter state comes from the system; other apps may not send it to this receiver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(receiver, filter);
    }

    public static void unregister(ScannerListener listener) {
        BluetoothRegistry receiver;
        synchronized (receivers) {
            receiver = receivers.remove(listener);
        }
        if (receiver != null)
            receiver.context.unregisterReceiver(receiver);
    }

    // Turns the adapter off and then on again on the main thread; the delegate is told on the main thread whether
    // both halves succeeded in time.
    public static void powerCycle(Context context, DKBoolDelegate delegate) {
        BluetoothRegistry cycle = new BluetoothRegistry(context, null, delegate);
        cycle.handler.post(cycle);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Integer state = intent.hasExtra(BluetoothAdapter.EXTRA_STATE) ? Integer.valueOf(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) : null;
        listener.onBluetoothStateChanged(state);
    }

    // One check of a power cycle: step 0 turns the adapter off, step 1 waits for off and turns it on, step 2 waits
    // for on. A refusal (no adapter, no permission, enable/disable false) or a timeout ends it with false.
    @Override
    public final void run() {
        try {
            BluetoothAdapter adapter = getAdapter(context);
            long now = SystemClock.uptimeMillis();
            if (step == 0) {
                if (adapter == null || !adapter.disable()) {
                    finish(false);
                    return;
                }
                step = 1;
                deadline = now + POWER_CYCLE_STEP_TIMEOUT;
            }
            else if (step == 1 && adapter.getState() == BluetoothAdapter.STATE_OFF) {
                if (!adapter.enable()) {
                    finish(false);
                    return;
                }
                step = 2;
                deadline = now + POWER_CYCLE_STEP_TIMEOUT;
            }
            else if (step == 2 && adapter.getState() == BluetoothAdapter.STATE_ON) {
                finish(true);
                return;
            }
            else if (now > deadline) {
                finish(false);
                return;
            }
            handler.postDelayed(this, POWER_CYCLE_POLL_INTERVAL);
        }
        catch (Exception ex) {
            finish(false);
        }
    }

    private void finish(boolean success) {
        try {
            delegate.onComplete(success);
        }
        catch (Exception ignored) {
            int logLevel = DebugLog.level;
        }
    }
}
