/*
 * Runs one of the two jobs KeepAliveScheduler posts. Kind 0 starts a reconnect unless the owner is
 * marked active, and any other kind clears that flag. The two kinds share state only through the
 * owner's fields.
 */
package com.evrivo.developmentkit;

import task.ReconnectTask;

public final class KeepAliveTask implements Runnable {
    public final int kind;
    public final KeepAliveScheduler owner;

    public KeepAliveTask(KeepAliveScheduler owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                if (!owner.active) {
                    // Restart the timer that clears the active flag again
                    if (owner.timeoutHandler != null && owner.timeoutTask != null) {
                        try {
                            // Removing before posting restarts the 10-second timeout from now
                            // instead of queueing a second copy.
                            owner.timeoutHandler.removeCallbacks(owner.timeoutTask);
                        } catch (Exception e) {
                        }
                        owner.timeoutHandler.postDelayed(owner.timeoutTask, 10000);
                    }
                    // The reconnect runs on a new thread, so the Handler's thread returns at once.
                    // The task receives this runnable and the code 16.
                    new Thread(new ReconnectTask(this, 16)).start();
                }
                break;
            }
            default: {
                owner.active = false;
                break;
            }
        }
    }
}
