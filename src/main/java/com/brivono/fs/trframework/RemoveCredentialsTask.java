package com.brivono.fs.trframework;

import com.evrivo.developmentkit.ErrorReporter;

/**
 * Asks the sync server, in the background, to forget this phone's credential, then drops the
 * credential, its registration and its authorized devices from the store and turns the granted
 * flags off. The delegate hears through TRFramework.deliverError.
 */
public final class RemoveCredentialsTask implements Runnable {

    public final TRFramework framework;
    public TRFramework.TRErrorDelegate delegate;

    public RemoveCredentialsTask(TRFramework framework) {
        this.framework = framework;
    }

    public final void execute(TRFramework.TRErrorDelegate delegate) {
        this.delegate = delegate;
        ErrorReporter.runInBackground(this);
    }

    @Override
    public final void run() {
        framework.deliverError(ServerClient.removeCredentials(framework), delegate);
    }
}
