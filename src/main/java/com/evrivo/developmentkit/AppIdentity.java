package com.evrivo.developmentkit;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The phone's identity bytes, the Bluetooth permission check and small byte-layout helpers. */
public final class AppIdentity {
    /** The last 16-byte challenge made for the reader. */
    public static volatile byte[] challenge;

    private AppIdentity() {
    }

    /** The bytes of the device's ANDROID_ID ("0" when there is none). */
    public static byte[] getIdBytes(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return (id == null ? "0" : id).getBytes(StandardCharsets.US_ASCII);
    }

    public static byte[] identityBytes(Context context) {
        return getIdBytes(context);
    }

    /** 8 bytes that name this phone to the reader: the identity bytes cut or zero-padded. */
    public static byte[] getPhoneId(Context context) {
        return Arrays.copyOf(getIdBytes(context), 8);
    }

    public static boolean hasBluetoothPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        return context.checkSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
    }

    /** length bytes of data from offset. */
    public static byte[] subArray(int offset, int length, byte[] data) {
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    public static void putByte(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
    }

    /** A 16-bit value at offset: order 0 little-endian, any other big-endian. */
    public static void putUInt16(int order, byte[] data, int offset, int value) {
        data[offset + (order == 0 ? 0 : 1)] = (byte) value;
        data[offset + (order == 0 ? 1 : 0)] = (byte) (value >> 8);
    }

    /** The unsigned 16-bit value at offset: order 0 little-endian, any other big-endian. */
    public static int readInt(int order, int offset, byte[] data) {
        int first = data[offset] & 0xFF;
        int second = data[offset + 1] & 0xFF;
        return order == 0 ? first | (second << 8) : (first << 8) | second;
    }
}
