package com.brivono.fs.trframework;

/**
 * DebugLog under the name the session callbacks read: FrameworkLog.level is DebugLog.level.
 */
public final class FrameworkLog extends DebugLog {
}
