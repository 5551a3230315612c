package com.brivono.fs.trframework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * A named one-shot timer on the main Looper. Starting a bucket replaces the timer already running
 * under that name; cancel(String) is the one way to stop a bucket.
 */
public final class WatchdogRegistry implements Runnable {

    public static final HashMap<String, WatchdogRegistry> activeTimers = new HashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public final String bucket;
    public final Object userInfo;
    public final TimerDelegate delegate;

    private WatchdogRegistry(String bucket, Object userInfo, TimerDelegate delegate) {
        this.bucket = bucket;
        this.userInfo = userInfo;
        this.delegate = delegate;
    }

    /**
     * A negative timeout arms nothing (the bucket is only cleared) and returns null; 0 fires on the
     * next turn of the main loop.
     */
    public static WatchdogRegistry start(String bucket, long timeoutMs, Object userInfo, TimerDelegate delegate) {
        cancel(bucket);
        if (timeoutMs < 0) {
            return null;
        }
        WatchdogRegistry timer = new WatchdogRegistry(bucket, userInfo, delegate);
        synchronized (activeTimers) {
            activeTimers.put(bucket, timer);
        }
        MAIN.postDelayed(timer, timeoutMs);
        return timer;
    }

    public static void cancel(String bucket) {
        WatchdogRegistry timer;
        synchronized (activeTimers) {
            timer = activeTimers.get(bucket);
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    public void cancel() {
        MAIN.removeCallbacks(this);
        synchronized (activeTimers) {
            if (activeTimers.get(bucket) == this) {
                activeTimers.remove(bucket);
            }
        }
    }

    // The entry is gone before the delegate runs, so the delegate may start the same bucket again.
    @Override
    public void run() {
        synchronized (activeTimers) {
            if (activeTimers.get(bucket) != this) {
                return;
            }
            activeTimers.remove(bucket);
        }
        if (delegate != null) {
            delegate.onTimer(this, userInfo);
        }
    }
}
