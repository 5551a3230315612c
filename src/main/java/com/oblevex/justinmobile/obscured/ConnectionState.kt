package com.oblevex.justinmobile.obscured

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Internal connection state class.
 */
class ConnectionState {
    private val connected = AtomicBoolean()
    private val running = AtomicBoolean()

    val isConnected: Boolean
        get() = connected.get()
    val isRunning: Boolean
        get() = running.get()

    fun setConnected(connected: Boolean) {
        this.connected.set(connected)
    }

    fun setRunning(running: Boolean) {
        this.running.set(running)
    }
}
