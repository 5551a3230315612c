package com.brivono.fs.trframework;

import java.util.ArrayList;

/**
 * Runnable that calls a completion delegate with a result and an error (null on success), selected by
 * {@code kind}. It is posted to the main thread; an exception thrown by the delegate is swallowed.
 */
public final class CompletionNotifier implements Runnable {
    public final Object delegate;
    public final Object result;
    public final TRError error;
    public final int kind;

    public CompletionNotifier(Object delegate, Object result, TRError error, int kind) {
        this.delegate = delegate;
        this.result = result;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public final void run() {
        try {
            switch (this.kind) {
                case 2:
                    ((TRFramework.DKImportFirmwareDelegate) delegate).onComplete((TRFirmwareSet) result, error);
                    return;
                case 3:
                    ((TRFramework.TRFlashCompletionDelegate) delegate).onFlashComplete((TRDeviceFlashRequest) result, error);
                    return;
                case 4:
                    ((TRFramework.TRInstallCompletionDelegate) delegate).onInstallComplete((TRDeviceInstallRequest) result, error);
                    return;
                case 5:
                    ((TRFramework.TRMeteringDelegate) delegate).onComplete((ArrayList<TRMetering>) result, error);
                    return;
                case 6:
                    ((TRFramework.TRPayloadCompletionDelegate) delegate).onPayloadComplete((TRPayloadRequest) result, error);
                    return;
                default:
                    return;
            }
        }
        catch (Exception ignored) {
            int logLevel = DebugLog.level;
        }
    }
}
