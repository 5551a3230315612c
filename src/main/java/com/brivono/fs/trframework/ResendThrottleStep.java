package com.brivono.fs.trframework;

/**
 * The resend throttle timer (kind 1): when it fires, the packets whose bits are set in
 * device.missingPackets are sent again.
 */
public final class ResendThrottleStep implements TimerDelegate {

    public final BleDevice device;
    public final int kind;

    public ResendThrottleStep(BleDevice device, int kind) {
        this.device = device;
        this.kind = kind;
    }

    @Override
    public void onTimer(WatchdogRegistry timer, Object userInfo) {
        device.resendMissingPackets();
    }
}
