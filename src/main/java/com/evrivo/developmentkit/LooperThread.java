/*
 * Runs an Android message loop on this thread and publishes a Handler that queues work onto it.
 */
package com.evrivo.developmentkit;

import android.os.Handler;
import android.os.Looper;

public final class LooperThread extends Thread {


    /**
     * Null until run() has created it, so a caller that starts the thread must wait before posting
     * through it.
     */
    public Handler handler;

    @Override
    public final void run() {
        Looper.prepare();
        this.handler = new Handler();
        Looper.loop();
    }
}
