package com.evrivo.developmentkit;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * The reader service: while it runs, the kit runs and its scanManager scans. counter and active
 * are reset by ServiceActionTask kind 2; reconnect() restarts the scan and the keep-alive schedule
 * for arcBlue. tapState.active is true while a tap is handled.
 */
public class TaptapService extends Service {

    /** Whether a tap is being handled. */
    public static final class TapState {
        public volatile boolean active;
    }

    private static TaptapService instance;
    public static volatile boolean accessPending;

    public Context context;
    public volatile int counter;
    public volatile boolean active;
    public ArcBlue arcBlue;
    public final TapState tapState = new TapState();
    public KeepAliveScheduler keepAlive;
    public BleScanManager scanManager;

    public static TaptapService getInstance() {
        return instance;
    }

    /** Stops the running service, if any, and marks the SDK as not running. */
    public static void shutdown() {
        TaptapService service = instance;
        instance = null;
        ArcBlue.running = false;
        if (service != null) {
            service.stopSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        if (arcBlue == null) arcBlue = ArcBlue.instance;
        instance = this;
        ArcBlue.running = true;
        scanManager = new BleScanManager(context, arcBlue);
    }

    @Override
    public void onDestroy() {
        if (instance == this) instance = null;
        ArcBlue.running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void reconnect() {
        scanManager.startScan();
        if (keepAlive == null) keepAlive = new KeepAliveScheduler(this, arcBlue);
        keepAlive.scheduleKeepAlive();
    }
}
