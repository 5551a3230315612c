package com.brivono.fs.trframework;

/**
 * Told when a cancelled device's link is closed. kind 3 (flash) also stops the flash timers;
 * kind 0 (install) has nothing more to do.
 */
public final class CancelDelegate implements TRFramework.TRDeviceDelegate {
    public final TRFramework framework;
    public final int kind;

    public CancelDelegate(TRFramework framework, int kind) {
        this.framework = framework;
        this.kind = kind;
    }

    @Override
    public final void onComplete(TRDevice device) {
        if (this.kind == 3) {
            TRFramework.clearFlashTimers();
        }
    }
}
