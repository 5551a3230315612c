package com.brivono.fs.trframework;

/**
 * Local helper to forward read log progress updates from callback results to listeners.
 */
public final class ReadLogForwarder implements AuditLogProgressListener {
    public final int mode;
    public final AuditLogProgressListener delegate;

    public ReadLogForwarder(AuditLogProgressListener delegate, int mode) {
        this.mode = mode;
        this.delegate = delegate;
    }

    @Override
    public final void onTotalAuditLogReadChanged(int total) {
        // mode does not change the forwarding; every count goes unchanged to the static
        // notifyTotalRead helper.
        AuditLogProgressListener.notifyTotalRead(this.delegate, total);
    }
}
