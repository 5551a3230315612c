package progress;

import com.brivono.fs.trframework.TRFramework;

/**
 * Runnable that tells a progress delegate a count, selected by {@code kind}: kind 5 is the audit-log records read
 * so far. It is posted to the main thread; an exception thrown by the delegate is swallowed.
 */
public final class ProgressNotifier implements Runnable {
    public final int count;
    public final int kind;
    public final Object delegate;

    public ProgressNotifier(int count, int kind, Object delegate) {
        this.count = count;
        this.kind = kind;
        this.delegate = delegate;
    }

    @Override
    public final void run() {
        try {
            switch (this.kind) {
                case 5:
                    ((TRFramework.DKReadAuditLogProgressDelegate) delegate).onTotalAuditLogReadChanged(count);
                    return;
                default:
                    return;
            }
        }
        catch (Exception ignored) {
        }
    }
}
