package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import com.evrivo.developmentkit.BluetoothStateWatcher;
import com.evrivo.developmentkit.ErrorReporter;
import steps.GattStep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

/**
 * Owns one GATT link for a BleConnection2. It keeps per-characteristic callback maps keyed by
 * lowercase UUID text, watchdog buckets named from the device prefix, and the disconnect hand-off.
 */
public final class GattConnectionManager {

    public final BleConnection2 device;
    public final BluetoothStateWatcher bluetoothStateWatcher;
    public BluetoothGatt gatt;
    /**
     * Each map holds at most one pending callback per key. A second request on the same
     * characteristic replaces the first one's callback.
     */
    public final HashMap readCallbacks = new HashMap();
    public final HashMap writeCallbacks = new HashMap();
    public final HashMap mtuCallbacks = new HashMap();
    public final HashMap notifyCallbacks = new HashMap();
    public final HashMap pendingPolls = new HashMap();
    public final HashMap descriptorCallbacks = new HashMap();
    public long disconnectDelay = 0L;
    public RssiListener rssiListener;
    public ConnectionObserver connectionObserver;
    public WatchdogTask rssiPollTask;
    public WatchdogTask readRssiWatchdog;
    public GattStep disconnectDelegate;
    public GattStep disconnectHandler;

    public GattConnectionManager(BleConnection2 device) {
        this.device = device;
        this.bluetoothStateWatcher = new BluetoothStateWatcher(this);
    }

    /**
     * Formats a status as "Name (code)". For example, 133 gives "GattError (133)" and an unlisted
     * 42 gives "Unknown-42 (42)". Locale.US keeps the digits ASCII whatever the device locale is.
     * Throws if manager is null.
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
     * Callbacks are one-shot: the entry is removed before the call, so a request made from inside
     * the callback can register a fresh entry without it being wiped. Exceptions from the callback
     * are swallowed.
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
     * Notification listeners are one-shot too: the first change removes the listener, so it must
     * register again to hear the next one.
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
     * Same one-shot get, remove, then call order as the characteristic callbacks, keyed by
     * descriptorKey.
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
     * Same one-shot order as onCharacteristicRead, using the write map.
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
     * A null descriptor and a null UUID map to the same key. Lowercasing makes lookups independent
     * of UUID letter case.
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
     * Both gatt references are cleared even if close() throws. disconnectHandler is nulled before
     * it runs, so a repeated closeGatt never fires it twice.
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

        BleConnection2 connection = manager.device;
        connection.activeGatt = null;
        GattStep handler = manager.disconnectHandler;
        manager.disconnectHandler = null;
        if (handler != null) {
            try {
                handler.onComplete(connection, error);
            } catch (Exception ignored) {
                ;
            }
        }

    }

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
     * Gives "<prefix>__ch_<uuid>__<suffix>". Watchdogs for different characteristics stay apart,
     * and the shared prefix lets cancelAllWatchdogs find them.
     */
    public final String channelBucketName(BluetoothGattCharacteristic characteristic, String suffix) {
        return String.format(Locale.US, "%s__ch_%s__%s", this.device.bucketPrefix(), characteristicKey(characteristic), suffix);
    }

    public final String bucketName(String suffix) {
        return String.format(Locale.US, "%s__%s", this.device.bucketPrefix(), suffix);
    }

    /**
     * The callback and watchdog are registered before the write is posted, so a fast response or a
     * timeout always finds them.
     */
    public final void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data, long timeout, int writeType, CharacteristicCallback callback) {
        String bucket = this.channelBucketName(characteristic, "UUBluetoothWriteCharacteristicValueWatchdogBucket");
        WriteWatchdogStep watchdogStep = new WriteWatchdogStep(this, bucket, callback, 1);
        this.writeCallbacks.put(characteristicKey(characteristic), watchdogStep);
        WriteTimeoutStep timeoutStep = new WriteTimeoutStep(this, 1);
        WatchdogRegistry.start(bucket, timeout, this.device, timeoutStep);
        ErrorReporter.post(new androidx.appcompat.widget.t0_2(writeType, 1, this, characteristic, data));
    }

    public final void startRssiPolling(Context context, long interval, RssiListener listener) {
        this.rssiListener = listener;
        String pollBucket = this.bucketName("UUBluetoothPollRssiBucket");
        // Any earlier poll is stopped first, so only one poll loop per device runs.
        WatchdogRegistry.stop(pollBucket);
        RssiPollStep pollStep = new RssiPollStep(this, pollBucket, interval, context, listener);
        String watchdogBucket = this.bucketName("UUBluetoothReadRssiWatchdogBucket");
        this.readRssiWatchdog = new WatchdogTask(this, watchdogBucket, pollStep, 0);
        WatchdogCallback watchdogCallback = new WatchdogCallback(this, 2);
        WatchdogRegistry.start(watchdogBucket, -1L, this.device, watchdogCallback);
        ErrorReporter.post(new MainThreadTask(this, 0));
    }

    public final void disconnect(GattStep delegate) {
        this.disconnectDelegate = delegate;
        String bucket = this.bucketName("UUBluetoothDisconnectWatchdogBucket");
        long delay = this.disconnectDelay;
        String requestId = UUID.randomUUID().toString();
        if (delegate != null) {
            delegate.toString();
        }

        GattStep timeoutStep = new GattStep(this, requestId, delegate, 18, 0);
        // disconnectDelay, 0 unless set, is the watchdog timeout. The watchdog is armed before the
        // disconnect is posted.
        WatchdogRegistry.start(bucket, delay, this.device, timeoutStep);
        this.postToMainThread();
    }

    // Cancels every running watchdog whose bucket belongs to this device.
    public final void cancelAllWatchdogs() {
        try {
            if (this.device != null) {
                HashMap timers = WatchdogRegistry.activeTimers;
                ArrayList snapshot;
                // The snapshot is copied under the registry lock, and cancel() runs outside it, so
                // the live map is never iterated while entries are cancelled.
                synchronized(timers) {
                    snapshot = new ArrayList();

                    WatchdogRegistry timer;
                    for(Iterator it = timers.values().iterator(); it.hasNext(); snapshot.add(timer)) {
                        timer = (WatchdogRegistry)it.next();
                    }
                }

                String prefix = this.device.bucketPrefix();
                if (prefix != null) {
                    Iterator<WatchdogRegistry> iterator = snapshot.iterator();

                    while(iterator.hasNext()) {
                        WatchdogRegistry entry = iterator.next();
                        // Prefix match: every bucket that starts with the device prefix is
                        // cancelled, including "__ch_" and "_MissingPacketTimer" names.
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

    public final void postToMainThread() {
        ErrorReporter.post(new MainThreadTask(this, 1));
    }
}
