/*
 * Reports an error with its device info; safeInvoke calls a reporter and catches any exception it
 * throws, so it does not propagate.
 */
package com.brivono.fs.trframework;

public interface ErrorReporter {
	void onError(TRError error, DeviceInfo deviceInfo);


	static void safeInvoke(ErrorReporter reporter, TRError error, DeviceInfo info) {
		try {
			reporter.onError(error, info);
		} catch (Exception exception) {
			int value = FrameworkLog.level;
			synchronized (FrameworkLog.class) {
			}
		}
	}
}
