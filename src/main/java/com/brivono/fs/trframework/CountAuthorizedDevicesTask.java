/*
 * Counts the entries of the server's authorizedDevices list off the main thread and reports either
 * the count or an error to a TRLongDelegate on the main thread. execute stores the delegate before
 * it schedules run, so the delegate has to be passed through execute.
 */
package com.brivono.fs.trframework;

import com.evrivo.developmentkit.ErrorReporter;

/**
 * Counts, in the background, the authorized devices the last sync brought. The delegate hears on
 * the main thread.
 */
public final class CountAuthorizedDevicesTask implements Runnable {

    public final TRFramework framework;
    public TRFramework.TRLongDelegate delegate;

    public CountAuthorizedDevicesTask(TRFramework framework) {
        this.framework = framework;
    }

    public final void execute(TRFramework.TRLongDelegate delegate) {
        this.delegate = delegate;
        ErrorReporter.runInBackground(this);
    }

    @Override
    public final void run() {
        Long count = null;
        TRError error = null;
        try {
            // If the list call or its length read throws, control goes to the catch and count
            // stays null.
            count = (long) ServerClient.list("authorizedDevices").length();
        }
        catch (Exception ex) {
            error = TRError.operationError("countAuthorizedDevices", ex.getMessage());
        }
        // These final copies are needed because the lambda can only capture effectively final
        // locals.
        final Long fCount = count;
        final TRError fError = error;
        // With no delegate, the count is still computed but then dropped.
        if (delegate != null)
            ErrorReporter.runOnMainThread(() -> delegate.onComplete(fCount, fError));
    }
}
