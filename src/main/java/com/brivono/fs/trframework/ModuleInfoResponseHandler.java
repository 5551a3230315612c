package com.brivono.fs.trframework;

import java.nio.charset.StandardCharsets;

/**
 * Takes the lock's module-info answer into the config, then tells next the status. withoutModuleCode
 * tells which of the two module-info commands was sent: that answer holds the module text alone,
 * the other a u16 module code before it.
 */
public final class ModuleInfoResponseHandler implements ResponseListener {
    public final DeviceCommand command;
    public final boolean withoutModuleCode;
    public final TRBrokerConfig config;
    public final BrokerStepCallback next;

    public ModuleInfoResponseHandler(DeviceCommand command, boolean withoutModuleCode, TRBrokerConfig config, BrokerStepCallback next) {
        this.command = command;
        this.withoutModuleCode = withoutModuleCode;
        this.config = config;
        this.next = next;
    }

    @Override
    public final void onResponse(int status, byte[] data) {
        int textStart = this.withoutModuleCode ? 2 : 4;
        if (status == 0 && (data == null || data.length < textStart)) {
            status = DeviceCommand.STATUS_BAD_ANSWER;
        }
        if (status == 0) {
            if (!this.withoutModuleCode) {
                this.config.moduleCode = DeviceCommand.readU16(data, 2);
            }
            this.config.moduleInfo = new String(data, textStart, data.length - textStart, StandardCharsets.US_ASCII);
        }
        this.next.onStep(status);
    }
}
