package com.brivono.fs.trframework;

import java.util.ArrayList;

import com.evrivo.developmentkit.ErrorReporter;

/**
 * Lists, in the background, the authorized devices the last sync brought whose id lies in
 * fromId..toId (-1 leaves that bound open). The delegate hears on the main thread.
 */
public final class ListAuthorizedDevicesTask implements Runnable {

    public final long fromId;
    public final long toId;
    public TRFramework.TRDeviceListDelegate delegate;

    public ListAuthorizedDevicesTask(long fromId, long toId) {
        this.fromId = fromId;
        this.toId = toId;
    }

    public final void execute(TRFramework.TRDeviceListDelegate delegate) {
        this.delegate = delegate;
        ErrorReporter.runInBackground(this);
    }

    @Override
    public final void run() {
        ArrayList<TRDevice> devices = null;
        TRError error = null;
        try {
            devices = ServerClient.listAuthorizedDevices(fromId, toId);
        }
        catch (Exception ex) {
            error = TRError.operationError("listAuthorizedDevices", ex.getMessage());
        }
        final ArrayList<TRDevice> fDevices = devices;
        final TRError fError = error;
        if (delegate != null)
            ErrorReporter.runOnMainThread(() -> delegate.onComplete(fDevices, fError));
    }
}
