/*
 * Keeps at most one pending broadcast per tethered device, in a static map keyed by the decimal
 * text of a counter id. update adds an entry when a device becomes tethered and has none, and
 * removes its entry when tethering ends. Both methods lock the map itself; update calls find while
 * already holding that lock, which Java monitors allow.
 */
package com.brivono.fs.trframework;

import java.util.HashMap;
import java.util.Locale;

/**
 * A tethered device's pending broadcast, kept in pending under its decimal id (Locale.US).
 */
public final class TetheringBroadcast {
    public static final HashMap<String, TetheringBroadcast> pending = new HashMap<>();
    private static long nextId = 1;

    public final long id;
    public final TRDevice device;

    public TetheringBroadcast(long id, TRDevice device) {
        this.id = id;
        this.device = device;
    }

    public static TetheringBroadcast find(TRDevice device) {
        synchronized (pending) {
            for (TetheringBroadcast broadcast : pending.values()) {
                // Devices are matched by reference, not by equals.
                if (broadcast.device == device) {
                    return broadcast;
                }
            }
            return null;
        }
    }

    /** Adds a broadcast for the device (tethered) or drops its broadcast. */
    public static void update(TRDevice device, boolean tethered) {
        synchronized (pending) {
            TetheringBroadcast broadcast = find(device);
            if (tethered && broadcast == null) {
                // Ids start at 1 and only grow, so the first key is "1" and removed ids are never
                // handed out again.
                long id = nextId++;
                pending.put(String.format(Locale.US, "%d", id), new TetheringBroadcast(id, device));
            } else if (!tethered && broadcast != null) {
                pending.remove(String.format(Locale.US, "%d", broadcast.id));
            }
        }
    }
}
