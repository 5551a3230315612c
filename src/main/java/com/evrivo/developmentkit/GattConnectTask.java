package com.evrivo.developmentkit;

/** Deferred GATT connect, session reset or scan restart for a scan manager. */
public final class GattConnectTask implements Runnable {
    public final BleScanManager manager;
    public final int action;

    public GattConnectTask(BleScanManager manager, int action) {
        this.action = action;
        this.manager = manager;
    }

    @Override
    public final void run() {
        // Action 0 connects, 1 closes and schedules a retry, any other value resets the scan mode.
        switch (action) {
            case 0: {
                BleController session = manager.session;
                // The session connects through its GattConnectionManager link (a direct LE
                // connection) and runs the reader exchange.
                session.connect();
                break;
            }
            case 1: {
                BleController session = manager.session;
                session.close();
                // Assigned after close(), so 99 replaces any reason close() stores.
                session.closeReason = 99;
                session.scheduleRetry(session.retryDelay);
                break;
            }
            default: {
                if (manager.session.disconnecting || manager.session.closed) break;
                BleScanManager scanManager = manager;
                if (scanManager.scanMode == 0) break;
                // Resetting first makes a repeated task stop above; the scan restarts only if one
                // is running.
                scanManager.scanMode = 0;
                if (scanManager.scanning) {
                    scanManager.stopScan();
                    scanManager.startScan();
                }
                break;
            }
        }
    }
}
