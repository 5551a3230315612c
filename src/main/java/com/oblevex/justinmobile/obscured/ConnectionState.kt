/*
 * Holds two boolean flags, connected and running, in atomic fields, so each read sees the latest
 * value written from any thread.
 */
package com.oblevex.justinmobile.obscured

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Internal connection state class.
 */
class ConnectionState {
    private val connected = AtomicBoolean()
    private val running = AtomicBoolean()

    var isConnected: Boolean
        get() = connected.get()
        set(connected) = this.connected.set(connected)
    var isRunning: Boolean
        get() = running.get()
        set(running) = this.running.set(running)
}
