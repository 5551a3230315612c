package com.brivono.fs.trframework;

/**
 * A device that can stay tethered: when the request asks for tethering (useTethering) its link stays
 * open after an operation, and a TetheringBroadcast is pending for it until the link closes.
 */
public final class TetheringBleDevice extends BleDevice {

    public TetheringBleDevice(BlePeripheral connection) {
        super(connection);
    }

    @Override
    protected boolean keepsLink() {
        return this.requestState != null && this.requestState.request != null && this.requestState.request.useTethering;
    }

    @Override
    protected void onLinkChanged(boolean up) {
        super.onLinkChanged(up);
        if (this.device != null) {
            TetheringBroadcast.update(this.device, up && keepsLink());
        }
    }
}
