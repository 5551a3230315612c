/*
 * Carries one device and an event code into a Runnable. When run, it either clears the device's
 * connected flag or hands the device to the matching callback of each registered listener. All
 * four listener branches share one shape: read the shared list once, skip if it is null, call each
 * listener in list order, then pause 1 ms. Callbacks run on whatever thread executes run, not on
 * the thread that built the notifier.
 */
package com.evrivo.developmentkit;

import java.util.ArrayList;
import java.util.Iterator;

import org.codehaus.groovy.transform.stc.k_2;

/**
 * The event value picks the action: 0 only marks the device disconnected and calls no listener. 1
 * reports a new device, 2 an update, 3 a connect, and any other value a disconnect, to every
 * listener in k_2.deviceListeners.
 */
public final class DeviceEventNotifier implements Runnable {
    /**
     * Final, so one notifier always fires the same event; each new event needs a new instance.
     */
    public final int event;
    public final BleDevice device;

    public DeviceEventNotifier(BleDevice device, int event) {
        this.event = event;
        this.device = device;
    }

    @Override
    public final void run() {
        switch (event) {
            case 0: {
                device.connected = false;
                break;
            }
            case 1: {
                // The static field is read once into a local, so a reassignment during the loop
                // does not change which list this run walks.
                ArrayList listenerSnapshot = k_2.deviceListeners;
                if (listenerSnapshot != null) {
                    Iterator iterator = listenerSnapshot.iterator();
                    while (iterator.hasNext()) {
                        DeviceListener listener = (DeviceListener) iterator.next();
                        listener.onNewDeviceFound(device);
                        try {
                            // The 1 ms pause follows every listener call, including the last. An
                            // interrupt during the pause is swallowed and the loop goes on,
                            // leaving the thread's interrupt flag cleared.
                            Thread.sleep(1L);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                break;
            }
            case 2: {
                ArrayList listenerSnapshot2 = k_2.deviceListeners;
                if (listenerSnapshot2 != null) {
                    Iterator iterator2 = listenerSnapshot2.iterator();
                    while (iterator2.hasNext()) {
                        DeviceListener listener2 = (DeviceListener) iterator2.next();
                        listener2.onUpdateDeviceFound(device);
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException e2) {
                        }
                    }
                }
                break;
            }
            case 3: {
                ArrayList listenerSnapshot3 = k_2.deviceListeners;
                if (listenerSnapshot3 != null) {
                    Iterator iterator3 = listenerSnapshot3.iterator();
                    while (iterator3.hasNext()) {
                        DeviceListener listener3 = (DeviceListener) iterator3.next();
                        listener3.onDeviceConnect(device);
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException e3) {
                        }
                    }
                }
                break;
            }
            default: {
                ArrayList listenerSnapshot4 = k_2.deviceListeners;
                if (listenerSnapshot4 != null) {
                    Iterator iterator4 = listenerSnapshot4.iterator();
                    while (iterator4.hasNext()) {
                        DeviceListener listener4 = (DeviceListener) iterator4.next();
                        listener4.onDeviceDisconnect(device);
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException e4) {
                        }
                    }
                }
                break;
            }
        }
    }
}
