/*
 * Chains the broker-config steps: each mode builds the next callback and starts the next device
 * operation, passing on the same config and listener. Mode 0 wraps a ConfigWriteStep in a
 * ResultCallback and gives it ConfigReadStepCallback in mode 1 as its continuation. The other mode
 * ends at an RssiListener in mode 5, which is reached directly when advanced beacons are
 * unsupported.
 */
package com.brivono.fs.trframework;

import results.ResultCallback;

/**
 * Mode 0 sends the config entry count as request 19 and then writes the entries the lock answers
 * into the config. Any other mode reads advanced beacon info. In both modes a nonzero result ends the chain by reporting it
 * to the listener.
 */
public final class ConfigStepCallback implements BrokerStepCallback {

    public final TRBrokerConfig config;
    public final BleDevice device;
    public final BrokerListener listener;
    public final int mode;

    public ConfigStepCallback(BleDevice device, TRBrokerConfig config, BrokerListener listener, int mode) {
        this.mode = mode;
        this.device = device;
        this.config = config;
        this.listener = listener;
    }

    @Override
    public final void onStep(int result) {
        int mode = this.mode;
        final BrokerListener listener = this.listener;
        final TRBrokerConfig trbrokerconfig = this.config;
        final BleDevice bledevice = this.device;
        switch(mode) {
            case 0:
                bledevice.getClass();
                if (result == 0) {
                    ConfigReadStepCallback continuation = new ConfigReadStepCallback(bledevice, trbrokerconfig, listener, 1);
                    int entryCount = trbrokerconfig.configEntries.size();
                    ConfigWriteStep writeStep = new ConfigWriteStep(trbrokerconfig, continuation, bledevice);
                    // The ConfigEntries code fills both constructor arguments, and the entry count
                    // is the one value appended.
                    BrokerRequest request = new BrokerRequest(DeviceCommand.ConfigEntries.code, DeviceCommand.ConfigEntries.code);
                    request.append(entryCount);
                    // The ResultCallback also receives the count, alongside the write step that
                    // handles the answer.
                    bledevice.sendRequest(request, new ResultCallback(entryCount, writeStep));
                } else {
                    listener.onBrokerConfig(trbrokerconfig, result);
                }

                return;
            default:
                bledevice.getClass();
                if (result == 0) {
                    RssiListener listener1;
                    listener1 = new RssiListener(listener, trbrokerconfig, 5);
                    if (trbrokerconfig.isAdvancedBeaconSupported()) {
                        BeaconInfoType beaconinfotype = BeaconInfoType.AdvancedBeaconInfo;
                        BeaconInfoStep infoStep = new BeaconInfoStep(beaconinfotype, trbrokerconfig, listener1, 0);
                        bledevice.requestInfo(beaconinfotype, infoStep);
                    }

                    else {
                        // Without advanced beacon support the info read is skipped and the next
                        // step runs at once with success.
                        listener1.onStep(0);
                    }
                }

                else {
                    listener.onBrokerConfig(trbrokerconfig, result);
                }

                return;
        }
    }
}
