package com.brivono.fs.trframework;

/**
 * Writes the entry values of the lock's answer (u16 each, from offset 2) into the config's entry list,
 * then tells next the status.
 */
public final class ConfigWriteStep implements ResponseListener {
    public final TRBrokerConfig config;
    public final BrokerStepCallback next;
    public final BleDevice device;

    public ConfigWriteStep(TRBrokerConfig config, BrokerStepCallback next, BleDevice device) {
        this.config = config;
        this.next = next;
        this.device = device;
    }

    @Override
    public final void onResponse(int status, byte[] data) {
        if (status == 0) {
            for (int index = 0; index < this.config.configEntries.size(); index++) {
                this.config.configEntries.set(index, DeviceCommand.readU16(data, 2 + 2 * index));
            }
        }
        this.next.onStep(status);
    }
}
