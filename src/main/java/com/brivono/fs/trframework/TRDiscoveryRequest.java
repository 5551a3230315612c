package com.brivono.fs.trframework;

/** A discovery (TRFramework.startDiscovery); its delegate is told each lock found. */
public final class TRDiscoveryRequest {

    public interface TRDiscoveryDelegate {
        /** On the main thread, once per device per scan. */
        void onDeviceDiscovered(TRDevice device);
    }

    public final TRDiscoveryDelegate delegate;

    public TRDiscoveryRequest(TRDiscoveryDelegate delegate) {
        this.delegate = delegate;
    }
}
