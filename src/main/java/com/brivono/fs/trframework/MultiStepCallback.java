/*
 * Acts as several different callbacks in the device flows; the meaning of its three Object fields
 * is set by the constructor, and each callback method casts them to the types it needs, so an
 * instance built for one callback can fail with ClassCastException in another. Only onConnected
 * and onError branch on mode, on 1 and 2; the rest ignore it. The methods pass on connections and
 * errors, pick a config or audit-log read once ready, check a finished firmware flash, and build
 * audit-log, install and secondary-open results.
 */
package com.brivono.fs.trframework;

import java.util.ArrayList;

/**
 * Multi-purpose callback whose behaviour depends on the mode it was created with.
 */
public final class MultiStepCallback implements ConnectedListener, ErrorReporter, ReadyCallback, OperationListener, TRFramework.DKPrimaryOpenDelegate, ConfigResultListener {

    public final int mode;
    public final Object configs;
    public final Object connection;
    public final Object deviceState;

    /**
     * Mode 4 form for onReady: the request state, the config array and the audit-log progress
     * listener.
     */
    public MultiStepCallback(BrokerRequestState deviceState, TRBrokerConfig[] configs, AuditLogProgressListener connection) {
        this.mode = 4;
        this.deviceState = deviceState;
        this.configs = configs;
        this.connection = connection;
    }

    /**
     * Mode 1 form for onConnected: the connection callback, the device it reports and the request
     * state whose options are applied.
     */
    public MultiStepCallback(ConnectionCallback configs, BleDevice connection, BrokerRequestState deviceState) {
        this.mode = 1;
        this.configs = configs;
        this.connection = connection;
        this.deviceState = deviceState;
    }

    public MultiStepCallback(Object configs,Object deviceState,Object connection, int mode) {
        this.mode = mode;
        this.configs = configs;
        this.deviceState = deviceState;
        this.connection = connection;
    }

    @Override
    public final void onConnected(final BleDevice bleDevice) {
        switch (this.mode) {
            case 1:
                notifyConnection(bleDevice);
                break;
            default:
                notifyDeviceDelegate(bleDevice);
                break;
        }

    }

    private void notifyConnection(BleDevice bleDevice) {
        ConnectionCallback callback = (ConnectionCallback) configs;
        BleDevice device = (BleDevice) connection;
        BrokerRequestState deviceState = (BrokerRequestState) this.deviceState;

        // The callback receives the device stored at construction; the options are then set on the
        // device that just connected.
        callback.onConnection(device);

        bleDevice.setOptions(deviceState.options);
    }

    private void notifyDeviceDelegate(BleDevice bleDevice) {
        TRFramework.TRDeviceDelegate delegate = (TRFramework.TRDeviceDelegate) deviceState;
        TRDevice trDevice = (TRDevice) connection;

        // The delegate call is posted to the main thread, wrapped in DelegateRunnable with mode 3.
        com.evrivo.developmentkit.KitUtils.runOnMainThread(new DelegateRunnable(delegate, trDevice, 3));
    }

    @Override
    public final void onError(TRError error, DeviceInfo info) {
        switch (this.mode) {
            case 2:
                finishWithError(error, info);
                break;
            default:
                reportDeviceError(error, info);
                break;
        }
    }

    private void reportDeviceError(TRError error,DeviceInfo deviceInfo) {
        DeviceErrorListener controller = (DeviceErrorListener) this.configs;
        TRDevice device = (TRDevice) this.deviceState;
        TRError trError = (TRError) this.connection;

        // The controller is told of the TRDevice and TRError held in the fields; a null controller
        // is skipped and an exception it throws is swallowed.
        if(controller != null) {
            try {
                controller.onDeviceError(device, trError);
            } catch(Exception exception){}
        }
    }

    private void finishWithError(TRError error, DeviceInfo info) {
        TRSessionCallbacks callbacks = (TRSessionCallbacks) this.configs;
        BrokerRequestState deviceState = (BrokerRequestState) this.deviceState;
        TRBrokerConfig[] connection = (TRBrokerConfig[]) this.connection;

        TRDevice trDevice;
        trDevice = deviceState.device;

        // Slot 0 holds a config only if an earlier step stored one, as
        // TRSessionCallbacks.onBrokerConfig does on status 0.
        TRBrokerConfig config = connection[0];
        try {
            callbacks.finishSecondaryOpen(error, config, null, null);
            throw null;
        } catch (Exception exception) {
            int value = FrameworkLog.level;
            synchronized(FrameworkLog.class) {
            }
            return;
        }
    }

    /**
     * Reads the configuration when requested by the options, otherwise reads the audit log.
     */
    @Override
    public final void onReady(BleDevice bleDevice, BrokerStepCallback readyInfo) {
        BrokerRequestState state = (BrokerRequestState) this.deviceState;
        TRBrokerConfig[] configs = (TRBrokerConfig[]) this.configs;
        AuditLogProgressListener connection = (AuditLogProgressListener) this.connection;

        // Both branches end in an audit-log read: with shouldReadConfig, TRSessionCallbacks stores
        // the config in slot 0 first and then starts that read itself.
        if(state.options.shouldReadConfig) {
            bleDevice.readConfig(new TRSessionCallbacks(configs, bleDevice, connection, readyInfo));
        } else {
            bleDevice.readAuditLog(Integer.MAX_VALUE, 0, new ReadLogForwarder(connection, 0), new BrokerStepForwarder(1, readyInfo));

        }
    }

    @Override
    public final void onConfigResult(TRBrokerConfig config, TRError error, DKTracking tracking) {
        TRFramework.TRErrorDelegate errorDelegate = (TRFramework.TRErrorDelegate) this.configs;
        TRDeviceFlashRequest flashRequest = (TRDeviceFlashRequest) this.deviceState;
        TRFramework.TRFlashProgressDelegate progressDelegate = (TRFramework.TRFlashProgressDelegate) this.connection;

        // Checks run in order: a reported error wins, then a cancelled request, and only then is
        // success considered.
        if(error != null) {
            TRFramework.TRErrorDelegate.safeInvoke(errorDelegate, error);
        } else if(flashRequest.isCancelled()){
            TRFramework.TRErrorDelegate.safeInvoke(errorDelegate, new TRError(TRFrameworkError.TRFrameworkErrorUserCancelled));
        } else {
            if (config != null) {
                // The firmware the lock reports after the flash must be the version of the last image.
                ArrayList<TRFirmwareImage> images = flashRequest.firmwareSet.images;
                // The list must hold at least one image, since get(size - 1) on an empty list
                // throws. Example: major 3 and minor 7 give "3.7", which must equal the config's
                // summary exactly.
                TRComponentVersion version = images.get(images.size() - 1).componentVersion;
                String expected = version == null ? null : String.format(java.util.Locale.US, "%d.%d", version.major, version.minor);
                // A null version or a null config skips the check; a mismatch reports an operation
                // error and returns before the request is marked complete.
                if (expected != null && !expected.equals(config.getFirmwareVersionSummary())) {
                    TRFramework.TRErrorDelegate.safeInvoke(errorDelegate, TRError.operationError("flashFirmware", "The lock reports firmware " + config.getFirmwareVersionSummary() + ", not " + expected));
                    return;
                }
            }

            // The state is set before the progress delegate runs, so that delegate sees Complete;
            // the error delegate then gets null.
            flashRequest.state = TRDeviceFlashRequest.State.Complete;
            
            TRFramework.TRFlashProgressDelegate.safeInvokeOnMainThread(progressDelegate, flashRequest);

            TRFramework.TRErrorDelegate.safeInvoke(errorDelegate, null);
        }
    }


    /**
     * Mode 0 ends an audit-log read: the response holds the records read (also those before an error)
     * and the config read with them, and goes to the completion delegate on the main thread.
     */
    @Override
    public final void onOperationComplete(TRBrokerConfig config, TRError error) {
        DKReadAuditLogRequest request = (DKReadAuditLogRequest) this.configs;
        BrokerRequestState state = (BrokerRequestState) this.deviceState;
        TRFramework.DKReadAuditLogCompleteDelegate delegate = (TRFramework.DKReadAuditLogCompleteDelegate) this.connection;

        // The response carries a new empty list plus the records gathered in the request state.
        DKReadAuditLogResponse response = new DKReadAuditLogResponse(request, request.device, error, config, null, new ArrayList<>(), state.auditLogRecords);
        TRFramework.DKReadAuditLogCompleteDelegate.safeInvokeOnMainThread(delegate, response);
    }

    @Override
    public final void onComplete(DKPrimaryOpenResponse response) {
        DKOperationRequest operation = (TRDeviceInstallRequest) this.configs;
        InstallInfo deviceState = (InstallInfo) this.deviceState;
        TRFramework.TRErrorDelegate delegate = (TRFramework.TRErrorDelegate) this.connection;

        // The install info is stored on the request's device before the delegate is told the
        // response's error.
        operation.device.installInfo = deviceState;
        TRFramework.TRErrorDelegate.safeInvoke(delegate, response.error);
    }
}
