package com.brivono.fs.trframework;

public final class TRAppLifecycleObserver {

    /** An app lifecycle listener; no member of it is called. */
    public interface Listener {
    }
}
