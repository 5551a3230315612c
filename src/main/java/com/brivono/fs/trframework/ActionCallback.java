package com.brivono.fs.trframework;

/**
 * Adapts a newer delegate call to an older delegate. kind 6: the primary-open response goes to a
 * TRDeviceActionDelegate as (device, success, error); kind 7: the audit-log count goes to a
 * DKReadAuditLogProgressDelegate on the main thread.
 */
public final class ActionCallback implements TRFramework.DKPrimaryOpenDelegate, AuditLogProgressListener {
    public final Object delegate;
    public final int kind;

    public ActionCallback(Object delegate, int kind) {
        this.delegate = delegate;
        this.kind = kind;
    }

    @Override
    public final void onComplete(DKPrimaryOpenResponse response) {
        ((TRFramework.TRDeviceActionDelegate) delegate).onComplete(response.device, response.error == null, response.error);
    }

    @Override
    public final void onTotalAuditLogReadChanged(int total) {
        TRFramework.DKReadAuditLogProgressDelegate.safeInvokeOnMainThread((TRFramework.DKReadAuditLogProgressDelegate) delegate, total);
    }
}
