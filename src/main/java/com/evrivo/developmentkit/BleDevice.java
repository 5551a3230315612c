package com.evrivo.developmentkit;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * A door reader seen in scans. payload is the 8 manufacturer bytes after the BC 51 marker, read
 * as: 0 site code; 1 reader type (2, 3 or 4); 2 firmware version; 3 key version; 4 read mode;
 * 5 flags (bit 0 tap, 1 hands-free, 2 hands-free allowed, 3 remote, 4 cached, 5 card, 6 threshold
 * profile); 6 ranges (bits 0-2 hands-free, 3-4 remote, 5-6 cached); 7 card (bits 0-3 type,
 * 4-5 range). rssiHistory keeps the last six readings.
 */
public class BleDevice implements Comparable<BleDevice> {
    /** A reader not heard for this long is out of range. */
    public static final long RANGE_TIMEOUT_MS = 5000;
    /** RSSI at one metre, used by getDistance. */
    public static final int TX_POWER_1M = -59;

    public final Context context;
    public final ArcBlue arcBlue;
    public BluetoothDevice device;
    public byte[] payload;
    public List<Integer> rssiHistory = new ArrayList<>();
    public boolean recentlyDiscovered = true;
    public volatile boolean connected;
    public long lastSeen;

    public byte siteCode;
    public byte readerType;
    public byte firmwareVersion;
    public byte keyVersion;
    public int readMode;
    public boolean tapEnabled;
    public boolean handsFreeEnabled;
    public boolean handsFreeAllowed;
    public boolean remoteEnabled;
    public boolean cachedEnabled;
    public boolean cardEnabled;
    public int thresholdProfile;
    public byte handsFreeRange;
    public byte remoteRange;
    public byte cachedRange;
    public byte cardRange;
    public byte cardType;

    public BleDevice(Context context, BluetoothDevice device, int rssi, byte[] payload, ArcBlue arcBlue) {
        this.context = context;
        this.device = device;
        this.arcBlue = arcBlue;
        rssiHistory.add(rssi);
        updatePayload(payload);
        refresh();
    }

    /** Marks the reader as just heard. */
    public void refresh() {
        lastSeen = SystemClock.elapsedRealtime();
    }

    public void updatePayload(byte[] data) {
        payload = data;
        if (data == null || data.length < 8) return;
        siteCode = data[0];
        readerType = data[1];
        firmwareVersion = data[2];
        keyVersion = data[3];
        readMode = data[4] & 0xFF;
        int flags = data[5];
        tapEnabled = (flags & 0x01) != 0;
        handsFreeEnabled = (flags & 0x02) != 0;
        handsFreeAllowed = (flags & 0x04) != 0;
        remoteEnabled = (flags & 0x08) != 0;
        cachedEnabled = (flags & 0x10) != 0;
        cardEnabled = (flags & 0x20) != 0;
        thresholdProfile = (flags >> 6) & 0x01;
        handsFreeRange = (byte) (data[6] & 0x07);
        remoteRange = (byte) ((data[6] >> 3) & 0x03);
        cachedRange = (byte) ((data[6] >> 5) & 0x03);
        cardType = (byte) (data[7] & 0x0F);
        cardRange = (byte) ((data[7] >> 4) & 0x03);
    }

    public boolean isValid() {
        return device != null && payload != null && payload.length >= 8
                && readerType >= 2 && readerType <= 4;
    }

    public boolean isInRange() {
        return !rssiHistory.isEmpty() && SystemClock.elapsedRealtime() - lastSeen <= RANGE_TIMEOUT_MS;
    }

    public int getReaderType() {
        return readerType;
    }

    /** The mean of the kept RSSI readings, in dBm; -127 when there are none. */
    public int getSignalLevel(Context context) {
        if (rssiHistory.isEmpty()) return -127;
        int sum = 0;
        for (Integer r : rssiHistory) sum += r;
        return sum / rssiHistory.size();
    }

    /** The lowest mean RSSI a tap needs: mode 0 is closest, profile 1 asks 5 dB more. */
    public int getSignalThreshold(int mode, int profile) {
        int[] base = {-50, -60, -70, -55};
        return base[mode & 3] + (profile == 1 ? 5 : 0);
    }

    public int getThresholdProfile() {
        return thresholdProfile;
    }

    /** Estimated distance in centimetres from the mean RSSI (free-space path loss). */
    public int getDistance(Context context) {
        if (rssiHistory.isEmpty()) return Integer.MAX_VALUE;
        double metres = Math.pow(10.0, (TX_POWER_1M - getSignalLevel(context)) / 20.0);
        return (int) Math.min(Integer.MAX_VALUE, Math.round(metres * 100));
    }

    /** The reader's identity for the repeat-tap guard: its address. */
    public String getKey() {
        return device != null ? device.getAddress() : "";
    }

    @Override
    public BleDevice clone() {
        BleDevice copy = new BleDevice(context, device, 0, payload != null ? payload.clone() : null, arcBlue);
        copy.rssiHistory = new ArrayList<>(rssiHistory);
        copy.recentlyDiscovered = recentlyDiscovered;
        copy.connected = connected;
        copy.lastSeen = lastSeen;
        return copy;
    }

    /** Stronger signal first. */
    @Override
    public int compareTo(BleDevice other) {
        return Integer.compare(other.getSignalLevel(other.context), getSignalLevel(context));
    }
}
