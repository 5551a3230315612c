package com.brivono.fs.trframework;

/**
 * Runnable that calls a TRErrorDelegate with an error (null on success) when kind is 1. It is posted
 * to the main thread; an exception thrown by the delegate is swallowed.
 */
public final class ErrorNotifier implements Runnable {
    public final TRFramework.TRErrorDelegate delegate;
    public final TRError error;
    public final int kind;

    public ErrorNotifier(TRFramework.TRErrorDelegate delegate, TRError error, int kind) {
        this.delegate = delegate;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1:
                TRFramework.TRErrorDelegate.safeInvoke(delegate, error);
                return;
            default:
                return;
        }
    }
}
