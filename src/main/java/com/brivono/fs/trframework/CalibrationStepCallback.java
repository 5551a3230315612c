package com.brivono.fs.trframework;

/**
 * Follows the calibration read: on failure next hears fallbackCode; on success the module code goes to
 * the session and the lock clock is read into the config (TRSessionCallbacks.onResponse), then next.
 */
public final class CalibrationStepCallback implements BrokerStepCallback {
    public final int fallbackCode;
    public final TRBrokerConfig config;
    public final BrokerStepCallback next;
    public final BleDevice device;

    public CalibrationStepCallback(int fallbackCode, TRBrokerConfig config, BrokerStepCallback next, BleDevice device) {
        this.fallbackCode = fallbackCode;
        this.config = config;
        this.next = next;
        this.device = device;
    }

    @Override
    public final void onStep(int status) {
        if (status != 0) {
            this.next.onStep(this.fallbackCode);
            return;
        }
        this.device.callback.deviceState.lockInfo.module.moduleCode = this.config.moduleCode;
        this.device.sendCommand(DeviceCommand.Clock, new TRSessionCallbacks(null, DeviceCommand.Clock, this.config, this.next));
    }
}
