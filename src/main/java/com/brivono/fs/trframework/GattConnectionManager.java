/*
 * Drives one BluetoothGatt link through connect, service discovery, MTU, characteristic reads,
 * writes and notify changes, RSSI polling and disconnect. Each request method records its
 * completion handler, starts a watchdog in a bucket named from the peripheral's prefix, then posts
 * its work as a task through ErrorReporter.post. The static on* methods are the return path: they
 * look up and remove the handler before calling it, so a repeated result finds nothing. When a
 * link ends, every bucket of the prefix is cancelled, notification handlers are dropped, the gatt
 * closes and the disconnect handler is told.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import com.evrivo.developmentkit.ActionTask;
import com.evrivo.developmentkit.BluetoothStateWatcher;
import com.evrivo.developmentkit.ErrorReporter;
import gatt.GattStep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

/**
 * Owns one GATT link for a BlePeripheral. It keeps per-characteristic callback maps keyed by
 * lowercase UUID text, watchdog buckets named from the device prefix, and the disconnect hand-off.
 */
public final class GattConnectionManager {

    /**
     * Standard client characteristic configuration descriptor, the descriptor written to switch
     * notifications on or off.
     */
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The peripheral whose prefix names every bucket; it is passed to each callback.
     */
    public final BlePeripheral device;
    public final BluetoothStateWatcher bluetoothStateWatcher;
    /**
     * Cleared by closeGatt after close(), even when close() throws.
     */
    public BluetoothGatt gatt;
    /**
     * Pending read completions keyed by lowercase characteristic UUID; a second read of a
     * characteristic before the first completes replaces the first handler.
     */
    public final HashMap readCallbacks = new HashMap();
    public final HashMap writeCallbacks = new HashMap();
    /**
     * Holds at most one handler, under the fixed key "mtu", so a new MTU request replaces a
     * pending one.
     */
    public final HashMap mtuCallbacks = new HashMap();
    /**
     * One-shot completions of set-notify requests, removed by onCharacteristicChanged.
     */
    public final HashMap notifyCallbacks = new HashMap();
    public final HashMap pendingPolls = new HashMap();
    /**
     * Descriptor write completions keyed by lowercase descriptor UUID.
     */
    public final HashMap descriptorCallbacks = new HashMap();
    // Every notification of a characteristic goes to its handler here until notify is set off.
    public final HashMap notifyHandlers = new HashMap();
    /**
     * Delay for the disconnect watchdog; 0 unless it is changed.
     */
    public long disconnectDelay = 0L;
    public RssiListener rssiListener;
    public ConnectionObserver connectionObserver;
    public WatchdogTask rssiPollTask;
    /**
     * One-shot task completed by the next onReadRemoteRssi and cleared before it runs.
     */
    public WatchdogTask readRssiWatchdog;
    /**
     * Error recorded by disconnect; it is reported as the cause of the link's end ahead of any
     * GATT status.
     */
    public GattStep disconnectDelegate;
    /**
     * One-shot handlers: each is set to null before it is called, so it hears once.
     */
    public ResendHandler disconnectHandler;
    public ResendHandler connectHandler;
    public ResendHandler discoverHandler;

    public GattConnectionManager(BlePeripheral device) {
        this.device = device;
        this.bluetoothStateWatcher = new BluetoothStateWatcher(this);
    }

    /**
     * Formats a GATT status as name and number; for example, 133 gives "GattError (133)" and 42
     * gives "Unknown-42 (42)".
     */
    public static String describeStatus(GattConnectionManager manager, int status) {
        manager.getClass();
        Locale locale = Locale.US;
        String name;
        switch(status) {
            case 0:
                name = "Success";
                break;
            case 13:
                name = "InvalidAttributeLength";
                break;
            case 15:
                name = "InsufficientEncryption";
                break;
            case 19:
                name = "DisconnectedByPeripheral";
                break;
            case 133:
                name = "GattError";
                break;
            case 143:
                name = "ConnectionCongested";
                break;
            case 257:
                name = "Failure";
                break;
            case 2:
                name = "ReadNotPermitted";
                break;
            case 3:
                name = "WriteNotPermitted";
                break;
            case 5:
                name = "InsufficientAuthentication";
                break;
            case 6:
                name = "RequestNotSupported";
                break;
            case 7:
                name = "InvalidOffset";
                break;
            default:
                name = String.format(locale, "Unknown-%d", new Object[]{Integer.valueOf(status)});
        }

        return String.format(locale, "%s (%d)", new Object[]{name, Integer.valueOf(status)});
    }

    /**
     * Removes the pending read before calling it, so each read completes its caller once; an
     * exception from the callback is swallowed.
     */
    public static void onCharacteristicRead(GattConnectionManager manager, BluetoothGattCharacteristic characteristic, GattStep error) {
        CharacteristicCallback callback = (CharacteristicCallback)manager.readCallbacks.get(characteristicKey(characteristic));
        manager.readCallbacks.remove(characteristicKey(characteristic));
        if (callback != null) {
            try {
                callback.onCharacteristicResult(manager.device, characteristic, error);
            } catch (Exception ignored) {
                ;
            }
        }

    }

    /**
     * The set-notify completion is one-shot too: the descriptor write result removes it. The
     * notifications themselves go to onCharacteristicNotify.
     */
    public static void onCharacteristicChanged(GattConnectionManager manager, BluetoothGattCharacteristic characteristic, GattStep error) {
        CharacteristicCallback callback = (CharacteristicCallback)manager.notifyCallbacks.get(characteristicKey(characteristic));
        manager.notifyCallbacks.remove(characteristicKey(characteristic));
        if (callback != null) {
            try {
                callback.onCharacteristicResult(manager.device, characteristic, error);
            } catch (Exception ignored) {
                ;
            }
        }

    }

    /**
     * Uses the same one-shot lookup as the characteristic paths, keyed by descriptor UUID.
     */
    public static void onDescriptorWrite(GattConnectionManager manager, BluetoothGattDescriptor descriptor, GattStep error) {
        DescriptorCallback callback = (DescriptorCallback)manager.descriptorCallbacks.get(descriptorKey(descriptor));
        manager.descriptorCallbacks.remove(descriptorKey(descriptor));
        if (callback != null) {
            try {
                callback.onDescriptorResult(manager.device, descriptor, error);
            } catch (Exception ignored) {
                ;
            }
        }

    }

    /**
     * Completes the pending write for this characteristic; a result with no pending entry is
     * ignored.
     */
    public static void onCharacteristicWrite(GattConnectionManager manager, BluetoothGattCharacteristic characteristic, GattStep error) {
        CharacteristicCallback callback = (CharacteristicCallback)manager.writeCallbacks.get(characteristicKey(characteristic));
        manager.writeCallbacks.remove(characteristicKey(characteristic));
        if (callback != null) {
            try {
                callback.onCharacteristicResult(manager.device, characteristic, error);
            } catch (Exception ignored) {
                ;
            }
        }

    }

    /**
     * Unlike the one-shot maps, the handler stays registered, so every notification reaches it
     * with a null error until notify is set off or the link ends.
     */
    public static void onCharacteristicNotify(GattConnectionManager manager, BluetoothGattCharacteristic characteristic) {
        CharacteristicCallback handler = (CharacteristicCallback)manager.notifyHandlers.get(characteristicKey(characteristic));
        if (handler != null) {
            try {
                handler.onCharacteristicResult(manager.device, characteristic, null);
            } catch (Exception ignored) {
                ;
            }
        }
    }

    /**
     * Connected: the connect watchdog stops and the connect handler is told once. Disconnected (or
     * a failed connect): every watchdog of the peripheral stops and the link closes with the error
     * given to disconnect, or the status when the peripheral dropped the link.
     */
    public static void onConnectionStateChange(GattConnectionManager manager, int status, int newState) {
        // The connect watchdog stops on every state change, success or not; a failed connect is
        // reported only through the disconnect path below.
        WatchdogRegistry.cancel(manager.bucketName("UUBluetoothConnectWatchdogBucket"));
        if (status == 0 && newState == BluetoothGatt.STATE_CONNECTED) {
            ResendHandler handler = manager.connectHandler;
            manager.connectHandler = null;
            if (handler != null) {
                try {
                    handler.onComplete(manager.device, null);
                } catch (Exception ignored) {
                    ;
                }
            }
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED || status != 0) {
            GattStep error = manager.disconnectDelegate;
            // An error given to disconnect wins; otherwise a nonzero status becomes a GATT status
            // error, and a clean disconnect with status 0 reports null.
            if (error == null && status != 0) {
                error = GattStep.gattStatus(status);
            }
            onDisconnected(manager, error);
        }
    }

    // The end of a link, from the peripheral or the disconnect watchdog.
    public static void onDisconnected(GattConnectionManager manager, GattStep error) {
        // Watchdogs stop first, so no pending watchdog of this peripheral runs after the close.
        manager.cancelAllWatchdogs();
        // Notification handlers do not outlive the link; setNotifyState must register them again
        // after a reconnect.
        manager.notifyHandlers.clear();
        closeGatt(manager, error);
    }

    public static void onServicesDiscovered(GattConnectionManager manager, GattStep error) {
        // Stops the discovery watchdog and hands the result to the one-shot discovery handler.
        WatchdogRegistry.cancel(manager.bucketName("UUBluetoothServiceDiscoveryWatchdogBucket"));
        ResendHandler handler = manager.discoverHandler;
        manager.discoverHandler = null;
        if (handler != null) {
            try {
                handler.onComplete(manager.device, error);
            } catch (Exception ignored) {
                ;
            }
        }
    }

    public static void onMtuChanged(GattConnectionManager manager, int mtu, GattStep error) {
        WatchdogRegistry.cancel(manager.bucketName("UUBluetoothRequestMtuWatchdogBucket"));
        // The MTU is stored only on success; the handler is called either way.
        if (error == null) {
            manager.device.mtu = mtu;
        }
        // remove returns the handler and clears the slot in one step, so a second MTU result finds
        // nothing.
        ResendHandler handler = (ResendHandler)manager.mtuCallbacks.remove("mtu");
        if (handler != null) {
            try {
                handler.onComplete(manager.device, error);
            } catch (Exception ignored) {
                ;
            }
        }
    }

    /**
     * Stores the RSSI on success and completes the one-shot read task that startRssiPolling set.
     */
    public static void onReadRemoteRssi(GattConnectionManager manager, int rssi, GattStep error) {
        if (error == null) {
            manager.device.rssi = rssi;
        }
        WatchdogTask task = manager.readRssiWatchdog;
        manager.readRssiWatchdog = null;
        if (task != null) {
            task.onComplete(manager.device, error);
        }
    }

    /**
     * Builds the map key: the lowercased UUID text, or the empty string when the descriptor or its
     * UUID is null, so all such descriptors share one key.
     */
    public static String descriptorKey(BluetoothGattDescriptor descriptor) {
        String fallback = "";
        String key = fallback;
        if (descriptor != null) {
            UUID uuid = descriptor.getUuid();
            String text;
            if (uuid == null) {
                text = null;
            } else {
                text = uuid.toString();
            }

            if (text != null) {
                fallback = text;
            }

            key = fallback.toLowerCase();
        }

        return key;
    }

    /**
     * Closes and forgets the gatt even when close() throws, detaches this manager from the
     * peripheral, then passes the error to the one-shot disconnect handler.
     */
    public static void closeGatt(GattConnectionManager manager, GattStep error) {
        manager.getClass();

        try {
            BluetoothGatt gatt = manager.gatt;
            if (gatt != null) {
                gatt.close();
            }
        } catch (Exception ignored) {
            ;
        } finally {
            manager.gatt = null;
        }

        BlePeripheral connection = manager.device;
        // connect set this manager as the active link.
        connection.activeGatt = null;
        ResendHandler handler = manager.disconnectHandler;
        manager.disconnectHandler = null;
        if (handler != null) {
            try {
                handler.onComplete(connection, error);
            } catch (Exception ignored) {
                ;
            }
        }

    }

    /**
     * Uses the same key rule as descriptorKey: lowercase UUID text, or empty for a null
     * characteristic or UUID.
     */
    public static String characteristicKey(BluetoothGattCharacteristic characteristic) {
        String fallback = "";
        String key = fallback;
        if (characteristic != null) {
            UUID uuid = characteristic.getUuid();
            String text;
            if (uuid == null) {
                text = null;
            } else {
                text = uuid.toString();
            }

            if (text != null) {
                fallback = text;
            }

            key = fallback.toLowerCase();
        }

        return key;
    }

    /**
     * For prefix P, characteristic key k and suffix S this gives "P__ch_k__S", so
     * cancelAllWatchdogs also matches these per-characteristic buckets.
     */
    public final String channelBucketName(BluetoothGattCharacteristic characteristic, String suffix) {
        return String.format(Locale.US, "%s__ch_%s__%s", this.device.bucketPrefix(), characteristicKey(characteristic), suffix);
    }

    /**
     * Per-link bucket "<prefix>__<suffix>"; the prefix is what cancelAllWatchdogs matches on.
     */
    public final String bucketName(String suffix) {
        return String.format(Locale.US, "%s__%s", this.device.bucketPrefix(), suffix);
    }

    /**
     * Registers the wrapped completion before it starts the watchdog and posts the write, so a
     * fast result finds its handler.
     */
    public final void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data, long timeout, int writeType, CharacteristicCallback callback) {
        String bucket = this.channelBucketName(characteristic, "UUBluetoothWriteCharacteristicValueWatchdogBucket");
        DescriptorWriteCallback watchdogStep = new DescriptorWriteCallback(this, bucket, callback, 1);
        this.writeCallbacks.put(characteristicKey(characteristic), watchdogStep);
        TimerActionHandler timeoutStep = new TimerActionHandler(this, 1);
        // On timeout TimerActionHandler runs in mode 1, the same mode that reads and notify
        // changes use.
        WatchdogRegistry.start(bucket, timeout, this.device, timeoutStep);
        ErrorReporter.post(new gatt.CharacteristicWriteTask(writeType, 1, this, characteristic, data));
    }

    /**
     * Opens the link. connected hears of it once it is up; disconnected hears once of its end, for
     * whatever reason, including a connect timeout.
     */
    public final void connect(Context context, long timeout, ResendHandler connected, ResendHandler disconnected) {
        this.connectHandler = connected;
        this.disconnectHandler = disconnected;
        this.disconnectDelegate = null;
        // Marks this manager as the peripheral's active link before any work is posted.
        this.device.activeGatt = this;
        // If the link is not up within timeout, TimerActionHandler runs in mode 0.
        WatchdogRegistry.start(this.bucketName("UUBluetoothConnectWatchdogBucket"), timeout, this.device, new TimerActionHandler(this, 0));
        ErrorReporter.post(new MainThreadTask(this, context, 2));
    }

    public final void discoverServices(long timeout, ResendHandler delegate) {
        // A second discovery call replaces the pending handler.
        this.discoverHandler = delegate;
        WatchdogRegistry.start(this.bucketName("UUBluetoothServiceDiscoveryWatchdogBucket"), timeout, this.device, new TimerActionHandler(this, 3));
        ErrorReporter.post(new MainThreadTask(this, 3));
    }

    public final void requestMtu(int mtu, long timeout, ResendHandler delegate) {
        this.mtuCallbacks.put("mtu", delegate);
        WatchdogRegistry.start(this.bucketName("UUBluetoothRequestMtuWatchdogBucket"), timeout, this.device, new TimerActionHandler(this, 4));
        ErrorReporter.post(new MainThreadTask(this, Integer.valueOf(mtu), 4));
    }

    public final void readCharacteristic(BluetoothGattCharacteristic characteristic, long timeout, CharacteristicCallback callback) {
        String bucket = this.channelBucketName(characteristic, "UUBluetoothReadCharacteristicValueWatchdogBucket");
        // Reads share the characteristic key, so a second read of the same characteristic before
        // the first completes replaces its handler.
        this.readCallbacks.put(characteristicKey(characteristic), new DescriptorWriteCallback(this, bucket, callback, 0));
        WatchdogRegistry.start(bucket, timeout, this.device, new TimerActionHandler(this, 1));
        ErrorReporter.post(new ActionTask(this, characteristic, 4));
    }

    /**
     * Sets notification of the characteristic on or off with the CCCD descriptor write. callback
     * hears when the write is done; notifyHandler hears every notification until it is set off.
     */
    public final void setNotifyState(BluetoothGattCharacteristic characteristic, boolean enabled, long timeout, CharacteristicCallback notifyHandler, CharacteristicCallback callback) {
        String key = characteristicKey(characteristic);
        String bucket = this.channelBucketName(characteristic, "UUBluetoothSetNotifyValueWatchdogBucket");
        // Calling with enabled true and a null notifyHandler removes any earlier handler, so later
        // notifications reach no handler.
        if (enabled && notifyHandler != null) {
            this.notifyHandlers.put(key, notifyHandler);
        } else {
            this.notifyHandlers.remove(key);
        }
        this.notifyCallbacks.put(key, new DescriptorWriteCallback(this, bucket, callback, 2));
        WatchdogRegistry.start(bucket, timeout, this.device, new TimerActionHandler(this, 1));
        // The descriptor write is posted only after its completion and watchdog are in place.
        ErrorReporter.post(new MainThreadTask(this, new DescriptorOperation(this, characteristic, enabled), 5));
    }

    /**
     * Stores the listener, builds the poll step and the one-shot read task, starts the read
     * watchdog with a timeout of -1, and posts the first RSSI read task.
     */
    public final void startRssiPolling(Context context, long interval, RssiListener listener) {
        this.rssiListener = listener;
        String pollBucket = this.bucketName("UUBluetoothPollRssiBucket");
        // Any poll already scheduled in this bucket stops before the new one is set up.
        WatchdogRegistry.cancel(pollBucket);
        RssiPollStep pollStep = new RssiPollStep(this, pollBucket, interval, context, listener);
        String watchdogBucket = this.bucketName("UUBluetoothReadRssiWatchdogBucket");
        this.readRssiWatchdog = new WatchdogTask(this, watchdogBucket, pollStep, 0);
        TimerActionHandler watchdogCallback = new TimerActionHandler(this, 2);
        WatchdogRegistry.start(watchdogBucket, -1L, this.device, watchdogCallback);
        ErrorReporter.post(new MainThreadTask(this, 0));
    }

    /**
     * Records the error to report, starts a watchdog that fires after disconnectDelay, and posts
     * the disconnect task.
     */
    public final void disconnect(GattStep delegate) {
        this.disconnectDelegate = delegate;
        String bucket = this.bucketName("UUBluetoothDisconnectWatchdogBucket");
        long delay = this.disconnectDelay;
        String requestId = UUID.randomUUID().toString();
        if (delegate != null) {
            delegate.toString();
        }

        // This step runs when the delay passes; if the peripheral ends the link first,
        // onDisconnected cancels this watchdog along with the others.
        GattStep timeoutStep = new GattStep(this, requestId, delegate, 18, 0);
        WatchdogRegistry.start(bucket, delay, this.device, timeoutStep);
        this.postToMainThread();
    }

    // Cancels every running watchdog whose bucket belongs to this device.
    public final void cancelAllWatchdogs() {
        try {
            if (this.device != null) {
                HashMap timers = WatchdogRegistry.activeTimers;
                ArrayList snapshot;
                // The registry is copied under its lock and cancelled outside it, so the map is
                // not iterated while cancel() runs.
                synchronized(timers) {
                    snapshot = new ArrayList();

                    WatchdogRegistry timer;
                    for(Iterator it = timers.values().iterator(); it.hasNext(); snapshot.add(timer)) {
                        timer = (WatchdogRegistry)it.next();
                    }
                }

                String prefix = this.device.bucketPrefix();
                // A null prefix cancels nothing.
                if (prefix != null) {
                    Iterator<WatchdogRegistry> iterator = snapshot.iterator();

                    while(iterator.hasNext()) {
                        WatchdogRegistry entry = iterator.next();
                        // The prefix match covers both link-level and per-characteristic buckets.
                        if (entry.bucket.startsWith(prefix)) {
                            entry.cancel();
                        }
                    }
                }
            }

        } catch (Exception ignored) {
            ;
        }
    }

    /**
     * Posts MainThreadTask in mode 1, the task that disconnect relies on.
     */
    public final void postToMainThread() {
        ErrorReporter.post(new MainThreadTask(this, 1));
    }
}
