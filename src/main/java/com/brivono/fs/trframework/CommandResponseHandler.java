package com.brivono.fs.trframework;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Takes the lock's calibration answer (kind 1, DeviceCommand.LockCalibration) into the config, then
 * tells next the status. An answer of the wrong length gives STATUS_BAD_ANSWER.
 */
public final class CommandResponseHandler implements ResponseListener {
    public final DeviceCommand command;
    public final TRBrokerConfig config;
    public final BrokerStepCallback next;
    public final int kind;

    public CommandResponseHandler(DeviceCommand command, TRBrokerConfig config, BrokerStepCallback next, int kind) {
        this.command = command;
        this.config = config;
        this.next = next;
        this.kind = kind;
    }

    @Override
    public final void onResponse(int status, byte[] data) {
        if (status == 0 && (data == null || data.length != this.command.responseLength)) {
            status = DeviceCommand.STATUS_BAD_ANSWER;
        }
        if (status == 0) {
            TRBrokerConfig config = this.config;
            config.calibration = DeviceCommand.readU16(data, 2);
            int flags = data[4] & 0xFF;
            config.hasModule = (flags & 1) != 0;
            config.moduleInfoEnabled = (flags & 2) != 0;
            config.moduleInfoAvailable = (flags & 4) != 0;
            config.advancedBeaconSupported = (flags & 8) != 0;
            // The entry list gets one slot per entry the lock has; the entries step reads them.
            config.configEntries = new ArrayList<>(Collections.nCopies(DeviceCommand.readU16(data, 5), 0));
            config.moduleCode = DeviceCommand.readU16(data, 7);
            config.firmwareVersion = String.format(Locale.US, "%d.%d", data[9] & 0xFF, data[10] & 0xFF);
        }
        this.next.onStep(status);
    }
}
