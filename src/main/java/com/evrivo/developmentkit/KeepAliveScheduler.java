/*
 * Keeps two Handler/task pairs. scheduleKeepAlive posts the keep-alive task after a random delay,
 * and that task posts the timeout task, which clears the shared active flag. The Handlers are
 * built with no Looper argument in field initializers, so the scheduler must be created on a
 * thread that has a Looper.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Handler;

import java.security.SecureRandom;

public final class KeepAliveScheduler {
    public final Context context;
    public final ArcBlue arcBlue;
    public volatile boolean active = false;
    public volatile Handler keepAliveHandler = new Handler();
    public volatile KeepAliveTask keepAliveTask = new KeepAliveTask(this, 0);
    public volatile Handler timeoutHandler = new Handler();
    public volatile KeepAliveTask timeoutTask = new KeepAliveTask(this, 1);

    public KeepAliveScheduler(TaptapService context, ArcBlue arcBlue) {
        this.arcBlue = arcBlue;
        this.context = context;
    }

    public final void scheduleKeepAlive() {
        SecureRandom random = new SecureRandom();
        if (keepAliveHandler != null && keepAliveTask != null) {
            try {
                // Removing first keeps at most one keep-alive pending, so repeated calls push the
                // next run back instead of stacking runs.
                keepAliveHandler.removeCallbacks(keepAliveTask);
            } catch (Exception e) {
            }
            // Random delay between 3 and 7 minutes
            keepAliveHandler.postDelayed(keepAliveTask, random.nextInt(240000) + 180000);
        }
    }
}
