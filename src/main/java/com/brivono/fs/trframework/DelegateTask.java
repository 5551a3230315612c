package com.brivono.fs.trframework;

/**
 * Runnable that hands a result to one of TRFramework's delegates, selected by {@code kind}. Kinds 0 to 2 take
 * (argument, delegate) and do their work where they run (a background thread); kinds 6 to 11 take
 * (delegate, result) and are posted to the main thread. An exception thrown by the delegate is swallowed.
 */
public final class DelegateTask implements Runnable {
    public final Object first;
    public final Object second;
    public final int kind;

    public DelegateTask(Object first, Object second, int kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public final void run() {
        try {
            switch (this.kind) {
                case 0:
                    // List firmware sets, filtered by product code (null: all)
                    ((TRFramework.TRFirmwareSetDelegate) second).onComplete(ServerClient.listFirmwareSets((String) first));
                    return;
                case 1:
                    ((TRFramework.TRDeviceNameListDelegate) second).onComplete(ServerClient.listDeviceNames((TROwner) first));
                    return;
                case 2:
                    TRFramework.TRErrorDelegate.safeInvokeOnMainThread((TRFramework.TRErrorDelegate) second, ServerClient.deleteFirmwareSet((TRFirmwareSet) first));
                    return;
                case 6:
                    ((TRFramework.DKReadAuditLogCompleteDelegate) first).onComplete((DKReadAuditLogResponse) second);
                    return;
                case 7:
                    ((TRFramework.DKReadConfigDelegate) first).onComplete((DKReadConfigResponse) second);
                    return;
                case 8:
                    ((TRFramework.DKUpdateRtcCompleteDelegate) first).onComplete((DKRemoteUpdateRtcResponse) second);
                    return;
                case 9:
                    ((TRFramework.DKWriteConfigDelegate) first).onComplete((DKWriteConfigResponse) second);
                    return;
                case 10:
                    ((TRFramework.TRFlashProgressDelegate) first).onFlashProgress((TRDeviceFlashRequest) second);
                    return;
                case 11:
                    ((TRFramework.TRInstallProgressDelegate) first).onInstallProgress((TRDeviceInstallRequest) second);
                    return;
                default:
                    return;
            }
        }
        catch (Exception ignored) {
            int logLevel = DebugLog.level;
        }
    }
}
