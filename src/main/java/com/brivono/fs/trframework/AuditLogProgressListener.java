package com.brivono.fs.trframework;

/**
 * Told the number of audit-log records read so far.
 */
public interface AuditLogProgressListener {
    void onTotalAuditLogReadChanged(int total);

    /** Tells the listener and swallows its exceptions; a null listener is skipped. */
    static void notifyTotalRead(AuditLogProgressListener listener, int total) {
        if (listener != null) {
            try {
                listener.onTotalAuditLogReadChanged(total);
            } catch (Exception ignored) {
                int value = FrameworkLog.level;
            }
        }
    }
}
