package com.brivono.fs.trframework;

/** Installs (credentials in mode 6) a lock; see TRFramework.installDevice. */
public final class TRDeviceInstallRequest extends DKOperationRequest {

    /** Set and cleared under the request's monitor (cancelInstall, installDevice). */
    public boolean cancelled;

    public TRDeviceInstallRequest(TRDevice device) {
        super(device);
    }
}
