package com.evrivo.developmentkit;

/** Told when a revoke-timing request starts and when its response arrives. */
public interface onRevokeTimingNotification {
    void requestStart(int requestNumber, String message);

    void responseRecieved(int requestNumber, String message);
}
