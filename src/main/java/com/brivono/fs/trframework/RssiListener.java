package com.brivono.fs.trframework;

import gatt.GattStep;

/**
 * Two uses under one name. As the last link of a config read chain (kind 5) it hands the config and
 * the status to the listener. As a link's RSSI listener (GattConnectionManager.startRssiPolling) it
 * keeps the last RSSI read.
 */
public final class RssiListener implements BrokerStepCallback, ResendHandler {
    public final BrokerListener listener;
    public final TRBrokerConfig config;
    public final int kind;
    public int rssi;

    public RssiListener(BrokerListener listener, TRBrokerConfig config, int kind) {
        this.listener = listener;
        this.config = config;
        this.kind = kind;
    }

    @Override
    public final void onStep(int status) {
        this.listener.onBrokerConfig(this.config, status);
    }

    @Override
    public final void onComplete(BlePeripheral peripheral, GattStep error) {
        if (error == null) {
            this.rssi = peripheral.rssi;
        }
    }
}
