package com.brivono.fs.trframework;

import java.util.ArrayList;

/**
 * Multi-purpose callback for device sessions. The meaning of the four
 * stored objects depends on the callback that is invoked.
 */
public final class TRSessionCallbacks implements ResponseListener, BrokerListener, ConfigResultListener, ErrorReporter, TRFramework.TRInstallCompletionDelegate {

	public final Object context;
	public final Object session;
	public final Object delegate;
	public final Object device;

	/**
	 * The callback that is invoked decides how these four fields are cast, so wrong types fail
	 * with ClassCastException only when that callback runs.
	 */
	public TRSessionCallbacks(Object context, Object session, Object delegate, Object device) {
		this.context = context;
		this.session = session;
		this.delegate = delegate;
		this.device = device;
	}

	// Stores the configuration, then reads the audit log.
	@Override
	public final void onBrokerConfig(TRBrokerConfig config, int status) {
		TRBrokerConfig[] configs = (TRBrokerConfig[]) this.context;
		BleDevice connection = (BleDevice) this.session;
		AuditLogProgressListener listener = (AuditLogProgressListener) this.delegate;
		BrokerStepCallback next = (BrokerStepCallback) this.device;

		// A nonzero status skips storing the config but still goes on to read the audit log.
		if (status == 0) {
			configs[0] = config;
		}

		connection.readAuditLog(Integer.MAX_VALUE, 0, new ReadLogForwarder(listener, 1), new BrokerStepForwarder(4, next));
	}

	// Decodes the device clock from the response (year is stored relative to 2000).
	@Override
	public final void onResponse(int i, byte[] bArr) {
		DeviceCommand command = (DeviceCommand) this.session;
		TRBrokerConfig config = (TRBrokerConfig) this.delegate;
		BrokerStepCallback next = (BrokerStepCallback) this.device;

		// The time is set only for a zero status and a non-null response of exactly the expected
		// length. Otherwise deviceTime keeps its value, and next.onStep still gets the status.
		if (i == 0 && bArr != null && bArr.length == command.responseLength) {
			// A response shorter than 9 bytes gives deviceTime 0. The values read at offsets 2
			// through 7 go to Q in that order, and only the first gets 2000 added, so 24 becomes
			// 2024.
			config.deviceTime = bArr.length >= 9
					? com.evrivo.developmentkit.KitUtils.lockClockMillis(com.evrivo.developmentkit.ByteFields.readUInt8(2, bArr) + 2000,
					com.evrivo.developmentkit.ByteFields.readUInt8(3, bArr), com.evrivo.developmentkit.ByteFields.readUInt8(4, bArr),
					com.evrivo.developmentkit.ByteFields.readUInt8(5, bArr), com.evrivo.developmentkit.ByteFields.readUInt8(6, bArr),
					com.evrivo.developmentkit.ByteFields.readUInt8(7, bArr)) : 0L;
		}
		next.onStep(i);
	}

	public final void finishSecondaryOpen(TRError error, TRBrokerConfig config, DKTracking tracking, ArrayList list) {
		TRFramework framework = (TRFramework) this.context;
		DKSecondaryOpenRequest request = (DKSecondaryOpenRequest) this.session;
		TRFramework.DKSecondaryOpenDelegate openDelegate = (TRFramework.DKSecondaryOpenDelegate) this.delegate;
		BrokerRequestState state = (BrokerRequestState) this.device;

		TRDevice trDevice = state.device;
		// The response combines the request, the session's device and the outcome. It is posted
		// through KitUtils.runOnMainThread before the sync is triggered.
		DKSecondaryOpenResponse response = new DKSecondaryOpenResponse(request, trDevice, error, config, tracking, list);
		com.evrivo.developmentkit.KitUtils.runOnMainThread(new DelegateRunnable(openDelegate, response, 5));
		framework.autoSyncIfNeeded("TRSyncTriggerAfterSecondaryOpen");
	}

	@Override
	public final void onConfigResult(TRBrokerConfig config, TRError error, DKTracking tracking) {
		DKOperationRequest request = (DKReadConfigRequest) this.session;
		TRDevice trDevice = request.device;
		TRFramework.DKReadConfigDelegate delegate = (TRFramework.DKReadConfigDelegate) this.delegate;
		// After an error the config is null: the read chain keeps a config only when it succeeded.
		TRFramework.DKReadConfigDelegate.safeInvokeOnMainThread(delegate, new DKReadConfigResponse((DKReadConfigRequest) request, trDevice, error, config));
	}

	@Override
	public final void onError(TRError error, DeviceInfo info) {
		BrokerRequestState state = (BrokerRequestState) this.device;
		TRDevice trDevice = state.device;
		// A failure before the config was read: the response has the error alone.
		finishSecondaryOpen(error, null, null, null);
	}

	@Override
	public final void onInstallComplete(TRDeviceInstallRequest request, TRError error) {
		DeviceInfoExtra info = (DeviceInfoExtra) this.session;
		TRFramework.TRInstallCompletionDelegate del = (TRFramework.TRInstallCompletionDelegate) this.delegate;
		TRDeviceInstallRequest installRequest = (TRDeviceInstallRequest) this.device;

		// The info is marked complete before the delegate is told, so the delegate already sees it
		// complete.
		info.setComplete(true);

		int value = FrameworkLog.level;

		TRFramework.TRInstallCompletionDelegate.safeInvokeOnMainThread(del, installRequest, error);
	}
}
