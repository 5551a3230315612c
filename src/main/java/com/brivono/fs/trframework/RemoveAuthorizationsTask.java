package com.brivono.fs.trframework;

import com.evrivo.developmentkit.ErrorReporter;

/**
 * Asks the sync server, in the background, to drop the devices this phone is authorized for, then
 * drops them from the store. The delegate hears through TRFramework.deliverError.
 */
public final class RemoveAuthorizationsTask implements Runnable {

    public final TRFramework framework;
    public TRFramework.TRErrorDelegate delegate;

    public RemoveAuthorizationsTask(TRFramework framework) {
        this.framework = framework;
    }

    public final void execute(TRFramework.TRErrorDelegate delegate) {
        this.delegate = delegate;
        ErrorReporter.runInBackground(this);
    }

    @Override
    public final void run() {
        framework.deliverError(ServerClient.removeAuthorizations(framework), delegate);
    }
}
