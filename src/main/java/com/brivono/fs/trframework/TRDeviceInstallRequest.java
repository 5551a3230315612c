package com.brivono.fs.trframework;

/** Installs (credentials in mode 6) a lock; see TRFramework.installDevice. */
public final class TRDeviceInstallRequest extends DKOperationRequest {

    public TRDeviceInstallRequest(TRDevice device) {
        super(device);
    }
}
