package com.brivono.fs.trframework;

import android.content.Context;
import android.content.Intent;

/**
 * Completion of an automatic sync: broadcasts
 * TRFramework.AUTO_SYNC_NOTIFICATION inside the app, with what triggered the sync and its error
 * (null when it succeeded) as the two extras.
 */
public final class AutoSyncCallback implements TRSyncRequest.TRSyncCompletedCallback {

    public final TRFramework framework;
    public final String triggeredFrom;
    public final int kind;

    public AutoSyncCallback(TRFramework framework, String triggeredFrom, int kind) {
        this.framework = framework;
        this.triggeredFrom = triggeredFrom;
        this.kind = kind;
    }

    @Override
    public final void onSyncCompleted(TRSyncRequest request, TRError error) {
        Context context = framework.context;
        Intent intent = new Intent(TRFramework.AUTO_SYNC_NOTIFICATION).setPackage(context.getPackageName());
        intent.putExtra(TRFramework.AUTO_SYNC_EXTRA_TRIGGERED_FROM, triggeredFrom);
        intent.putExtra(TRFramework.AUTO_SYNC_EXTRA_ERROR, error);
        context.sendBroadcast(intent);
    }
}
