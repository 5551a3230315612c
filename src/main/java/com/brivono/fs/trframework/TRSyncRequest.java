package com.brivono.fs.trframework;

/**
 * One sync with the server. TRFramework.requestSyncWithServer fills in the geolocation provider and
 * the start time; the callback (if any) hears the outcome on the main thread.
 */
public final class TRSyncRequest {

    public interface TRSyncCompletedCallback {
        void onSyncCompleted(TRSyncRequest request, TRError error);
    }

    public final TRSyncType syncType;
    public TRSyncGeoLocationProvider syncGeoLocationProvider;
    public long startTime;
    public TRSyncCompletedCallback syncCompletedCallback;

    public TRSyncRequest(TRSyncType syncType) {
        this.syncType = syncType;
    }

    public final TRSyncRequest setSyncCompletedCallback(TRSyncCompletedCallback callback) {
        this.syncCompletedCallback = callback;
        return this;
    }
}
