/*
 * Performs one of three service actions chosen by kind. Kind 0 vibrates for 80 ms if allowed, kind
 * 2 resets the service's counter and active flag, and any other kind reconnects when there is no
 * connected link. Service fields are read when run executes, not at construction.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Vibrator;

public final class ServiceActionTask implements Runnable {
    public final int kind;
    public final TaptapService service;

    public ServiceActionTask(TaptapService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                boolean hasVibrate;
                android.content.Context context = service.context;

                // 0 equals PackageManager.PERMISSION_GRANTED. Without the permission, vibrate
                // would throw SecurityException, so the call is skipped.
                if ((context.checkCallingOrSelfPermission("android.permission.VIBRATE") == 0))
                    hasVibrate = true;
                else
                    hasVibrate = false;
                if (hasVibrate){
                    Vibrator vib = (Vibrator) service.context.getSystemService(Context.VIBRATOR_SERVICE);
                    if (vib != null && vib.hasVibrator())
                        vib.vibrate(80);
                }
                break;
            }
            case 2: {
                service.counter = 0;
                service.active = false;
                break;
            }
            default: {
                // The null check comes first, so isConnected is never called on a missing link.
                if (service.arcBlue == null || !service.arcBlue.isConnected())
                    service.reconnect();
                break;
            }
        }
    }
}
