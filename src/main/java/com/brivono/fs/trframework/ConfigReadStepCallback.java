/*
 * Continues the config-read chain after each step's status: a non-zero status ends it by handing
 * the config and status to the BrokerListener, while 0 sends the next device command. Mode 0 reads
 * the lock calibration and any other mode reads module info; both give a ConfigStepCallback to the
 * response handler so the chain resumes when the device answers.
 */
package com.brivono.fs.trframework;

/**
 * Implementation of {@link BrokerStepCallback}.
 */
public final class ConfigReadStepCallback implements BrokerStepCallback {
    
    public final int mode;
    public final BleDevice device;
    public final TRBrokerConfig config;
    public final BrokerListener next;

    public ConfigReadStepCallback(BleDevice device, TRBrokerConfig config, BrokerListener next, int mode) {
        this.mode = mode;
        this.device = device;
        this.config = config;
        this.next = next;
    }
    
    @Override
    public final void onStep(final int statusCode) {
        switch (mode) {
            case 0:
                readCalibration(statusCode);
                break;
            default:
                readModuleInfo(statusCode);
                break;
        }
    }

    // Reads the module info when the configuration supports it, then continues.
    private void readModuleInfo(final int statusCode) {
        if(statusCode == 0) {
            ConfigStepCallback configStep = new ConfigStepCallback(device, config, next, 1);

            boolean readsModuleInfo = false;
            // Module info is read only when all three config flags are true; otherwise no command
            // goes out.
            if(config.hasModule && config.moduleInfoEnabled && config.moduleInfoAvailable) {
                readsModuleInfo = true;
            }

            if(readsModuleInfo) {
                DeviceCommand command = DeviceCommand.ModuleInfo;
                boolean moduleCodeEmpty = false;

                // A stored module code of 0 selects the variant command, and the handler is told
                // which one was sent.
                if(device.callback.deviceState.lockInfo.module.moduleCode == 0) {
                    moduleCodeEmpty = true;
                }

                if(moduleCodeEmpty) {
                    command = DeviceCommand.ModuleInfoWithoutModuleCode;
                }

                device.sendCommand(command, new ModuleInfoResponseHandler(command, moduleCodeEmpty, config, configStep));
            } else {
                // With nothing to read, the chain continues at once on this thread with status 0.
                configStep.onStep(0);
                return;
            }
        } else {
            // A failed previous step ends the chain here: the listener gets the config and the
            // same status.
            next.onBrokerConfig(config, statusCode);
        }
    }



    // Reads the lock calibration, then continues.
    private void readCalibration(final int statusCode) {
        if(statusCode == 0) {
            ConfigStepCallback configStep = new ConfigStepCallback(device, config, next, 0);
            CalibrationStepCallback stepWrapper = new CalibrationStepCallback(2, config, configStep, device);

            DeviceCommand command = DeviceCommand.LockCalibration;
            device.sendCommand(command, new CommandResponseHandler(command, config, stepWrapper, 1));
        } else {
            next.onBrokerConfig(config, statusCode);
        }
    }

}
