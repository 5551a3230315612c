/*
 * A memory-read callback that copies the beacon block into a shared TRBrokerConfig, then hands
 * control to the next broker step with the read's exit code.
 */
package com.brivono.fs.trframework;

import com.evrivo.developmentkit.AppIdentity;

/**
 * Takes a beacon block read from the lock's memory into the config, in the layout BeaconInfoSender
 * writes, then tells next the status.
 */
public final class BeaconInfoStep implements MemoryReadCallback {
    public final BeaconInfoType type;
    public final TRBrokerConfig config;
    public final BrokerStepCallback next;
    public final int kind;

    public BeaconInfoStep(BeaconInfoType type, TRBrokerConfig config, BrokerStepCallback next, int kind) {
        this.type = type;
        this.config = config;
        this.next = next;
        this.kind = kind;
    }

    @Override
    public final void onReadComplete(int exitCode, byte[] data) {
        // On a nonzero exit code the config is left unchanged, yet next still hears that code.
        if (exitCode == 0) {
            TRBrokerConfig config = this.config;
            config.advancedBeaconHeader = AppIdentity.readInt(0, 0, data);
            config.firstSlotWord = AppIdentity.readInt(0, 2, data);
            config.secondSlotWord = AppIdentity.readInt(0, 4, data);
            config.thirdSlotWord = AppIdentity.readInt(0, 6, data);
            // Masking with 0xFF reads each byte unsigned, so 0xC8 gives 200, not -56; data needs
            // at least 11 bytes.
            config.firstSlotByte = data[8] & 0xFF;
            config.secondSlotByte = data[9] & 0xFF;
            config.thirdSlotByte = data[10] & 0xFF;
        }
        this.next.onStep(exitCode);
    }
}
