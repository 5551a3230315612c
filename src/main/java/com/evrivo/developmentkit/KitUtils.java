package com.evrivo.developmentkit;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Parcel bytes of a value, hex text, the main thread and the lock's clock fields. Hex and the
 * main thread hand on to ErrorReporter and Util.
 */
public final class KitUtils {

    private KitUtils() {
    }

    /** The bytes the value writes into a Parcel. */
    public static byte[] toParcelBytes(Parcelable value) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    /** The value that creator reads from bytes toParcelBytes gave; null for null bytes. */
    public static Object fromParcelBytes(byte[] bytes, Parcelable.Creator creator) {
        if (bytes == null) return null;
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    public static String toHex(byte[] bytes) {
        return ErrorReporter.toHexString(bytes);
    }

    /** The bytes of hex text toHex gave; null for null text. */
    public static byte[] fromHex(String hex) {
        return hex == null ? null : Util.hexToBytes(hex);
    }

    public static void runOnMainThread(Runnable task) {
        ErrorReporter.runOnMainThread(task);
    }

    /** Epoch ms of a lock clock reading; month 1-12, the clock's fields taken as UTC. */
    public static long lockClockMillis(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar.getTimeInMillis();
    }
}
