package com.oblevex.justinmobile.sdk.ble.internal

import com.oblevex.justinmobile.obscured.BleEventListener
import java.util.concurrent.CopyOnWriteArrayList

/** Passes the BLE service's events, as (action, data), to the registered listeners. */
object BleServiceEventManager {
    private val listeners = CopyOnWriteArrayList<BleEventListener>()

    fun register(listener: BleEventListener) { listeners.addIfAbsent(listener) }

    fun unregister(listener: BleEventListener) { listeners.remove(listener) }

    fun dispatch(action: String, data: String?) = listeners.forEach { it.dispatchAction(action, data) }
}
