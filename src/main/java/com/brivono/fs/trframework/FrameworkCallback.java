/*
 * Turns the result of an RTC update into a device-action result, so a TRDeviceActionDelegate hears
 * (device, success, error) when the update ends.
 */
package com.brivono.fs.trframework;

/**
 * kind 6: adapts the RTC-update response to a TRDeviceActionDelegate as (device, success, error).
 */
public final class FrameworkCallback implements TRFramework.DKUpdateRtcCompleteDelegate {
    public final TRFramework framework;
    public final TRFramework.TRDeviceActionDelegate delegate;
    public final int kind;

    public FrameworkCallback(TRFramework framework, TRFramework.TRDeviceActionDelegate delegate, int kind) {
        this.framework = framework;
        this.delegate = delegate;
        this.kind = kind;
    }

    @Override
    public final void onComplete(DKRemoteUpdateRtcResponse response) {
        // Success is taken only from a null error, and the response's device is passed on whether
        // the update worked or not.
        this.delegate.onComplete(response.device, response.error == null, response.error);
    }
}
