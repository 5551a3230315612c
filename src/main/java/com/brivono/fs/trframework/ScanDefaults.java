package com.brivono.fs.trframework;

/**
 * DebugLog under the name the scan code reads; {@code value} is the log level the scanner starts with.
 */
public final class ScanDefaults extends DebugLog {
    public static final int value = DebugLog.level;
}
