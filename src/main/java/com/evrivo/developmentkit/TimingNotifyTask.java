/*
 * Notifies the observers in onRevokeTimingSubject.observers of a request event: kind 0 calls
 * requestStart with the request number and message on each one, and any other kind calls
 * responseRecieved. The task sleeps 1 ms after each observer and ignores an interrupt during the
 * sleep. If the observer list is null, nothing happens.
 */
package com.evrivo.developmentkit;

import java.util.ArrayList;

public final class TimingNotifyTask implements Runnable {
    public final String message;
    public final int requestNumber;
    public final int kind;

    /**
     * The arguments arrive in a different order from the fields: reqNo fills requestNumber, and
     * qualifier fills kind.
     */
    public TimingNotifyTask(int reqNo, String message, int qualifier) {
        this.kind = qualifier;
        this.requestNumber = reqNo;
        this.message = message;
    }

    @Override
    public final void run() {
        // The fields are copied into locals once, so the whole notification pass uses the same
        // values.
        int kind = this.kind;
        String message = this.message;
        int requestNumber = this.requestNumber;
        ArrayList observers;
        switch (kind) {
            case 0:
                observers = onRevokeTimingSubject.observers;
                if (observers != null) {
                    for (onRevokeTimingNotification observer : (ArrayList<onRevokeTimingNotification>) observers) {
                        observer.requestStart(requestNumber, message);
                        try {
                            // The pause separates the calls to each observer, so the loop takes
                            // about 1 ms per observer.
                            Thread.sleep(1);
                        }
                        catch (InterruptedException ignored) {}
                    }
                    return;
                }
                break;
            default:
                observers = onRevokeTimingSubject.observers;
                if (observers != null) {
                    for (onRevokeTimingNotification observer : (ArrayList<onRevokeTimingNotification>) observers) {
                        observer.responseRecieved(requestNumber, message);
                        try {
                            Thread.sleep(1);
                        }
                        catch (InterruptedException ignored) {}
                    }
                }
                break;
        }
    }
}
