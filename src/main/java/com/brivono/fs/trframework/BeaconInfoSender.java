/*
 * Continues a broker step chain from the result of the step before it. A nonzero result is
 * replaced by the stored fallback code and passed on. A zero result is passed on as 0 when the
 * config has no advanced beacon support. Otherwise it becomes a memory write of the config's
 * beacon settings, packed as four 16-bit words followed by three single bytes. The device's write
 * then reports to the same downstream callback.
 */
package com.brivono.fs.trframework;

import com.evrivo.developmentkit.AppIdentity;

public final class BeaconInfoSender implements BrokerStepCallback {

    public final BleDevice device;
    public final BrokerStepCallback callback;
    public final int fallbackCode;
    public final TRBrokerConfig config;

    public BeaconInfoSender(int fallbackCode, TRBrokerConfig config, BrokerStepCallback callback, BleDevice device) {
        this.device = device;
        this.callback = callback;
        this.fallbackCode = fallbackCode;
        this.config = config;

    }

    @Override
    public final void onStep(int result) {
        BleDevice bledevice = this.device;
        bledevice.getClass();
        BrokerStepCallback brokerStepCallback = this.callback;
        // Any failure of the earlier step is reported as fallbackCode rather than the original
        // result, so downstream sees one fixed code for this stage.
        if(result != 0) {
            brokerStepCallback.onStep(this.fallbackCode);
        }
        else {

            TRBrokerConfig brokerConfig = this.config;
            if(!brokerConfig.isAdvancedBeaconSupported()) {
                brokerStepCallback.onStep(0);
            }

            else {
                long startTime = bledevice.session.startTime;
                int defaults = ScanDefaults.value;
                // 11-byte block: four 2-byte fields at offsets 0..7, then three single bytes at 8..10
                byte[] payload = new byte[BeaconInfoType.AdvancedBeaconInfo.size];
                AppIdentity.putUInt16(0, payload, 0, brokerConfig.advancedBeaconHeader);
                AppIdentity.putUInt16(0, payload, 2, brokerConfig.firstSlotWord);
                AppIdentity.putUInt16(0, payload, 4, brokerConfig.secondSlotWord);
                AppIdentity.putUInt16(0, payload, 6, brokerConfig.thirdSlotWord);
                AppIdentity.putByte(payload, 8, brokerConfig.firstSlotByte);
                AppIdentity.putByte(payload, 9, brokerConfig.secondSlotByte);
                AppIdentity.putByte(payload, 10, brokerConfig.thirdSlotByte);
                org.codehaus.groovy.transform.stc.k_2.toHex(payload);
                // The block goes to the address tied to AdvancedBeaconInfo, and the write's result
                // reaches the downstream callback directly, without passing back through this
                // object.
                bledevice.writeMemory(BeaconInfoType.AdvancedBeaconInfo.address, payload, brokerStepCallback);
            }
        }
    }
}
