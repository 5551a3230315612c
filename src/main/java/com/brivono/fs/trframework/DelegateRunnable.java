package com.brivono.fs.trframework;

/**
 * Hands a result to a delegate where it runs (posted to the main thread). kind 3: TRDeviceDelegate
 * with a TRDevice; 5: DKSecondaryOpenDelegate; 6: DKPrimaryOpenDelegate. Delegate exceptions are swallowed.
 */
public final class DelegateRunnable implements Runnable {
    public final Object delegate;
    public final Object result;
    public final int kind;

    public DelegateRunnable(Object delegate, Object result, int kind) {
        this.delegate = delegate;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public final void run() {
        try {
            switch (this.kind) {
                case 3:
                    ((TRFramework.TRDeviceDelegate) delegate).onComplete((TRDevice) result);
                    return;
                case 5:
                    ((TRFramework.DKSecondaryOpenDelegate) delegate).onComplete((DKSecondaryOpenResponse) result);
                    return;
                default:
                    ((TRFramework.DKPrimaryOpenDelegate) delegate).onComplete((DKPrimaryOpenResponse) result);
                    return;
            }
        } catch (Exception ignored) {
            int value = FrameworkLog.level;
        }
    }
}
