package com.brivono.fs.trframework;

/** Told when a WatchdogRegistry timer fires, on the main thread. */
public interface TimerDelegate {

    void onTimer(WatchdogRegistry timer, Object userInfo);
}
