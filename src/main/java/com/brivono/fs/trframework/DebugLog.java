package com.brivono.fs.trframework;

/**
 * The framework's log level (android.util.Log levels). The code reads it where it would log; FrameworkLog and
 * ScanDefaults are the same holder under the names other files read.
 */
public class DebugLog {
    public static volatile int level = android.util.Log.INFO;

    DebugLog() { }
}
