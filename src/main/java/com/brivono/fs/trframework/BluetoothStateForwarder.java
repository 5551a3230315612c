package com.brivono.fs.trframework;

/**
 * Local helper to forward Bluetooth state changes from callback results to listeners.
 */
public final class BluetoothStateForwarder implements ScannerListener {
    public final TRFramework.BluetoothStateWatcher watcher;

    public BluetoothStateForwarder(TRFramework.BluetoothStateWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public final void onBluetoothStateChanged(Integer state) {
        // The state is passed through unchanged; being a boxed Integer, it may be null.
        this.watcher.onBluetoothStateChanged(state);
    }
}
