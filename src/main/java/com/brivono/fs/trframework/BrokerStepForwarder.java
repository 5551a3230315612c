package com.brivono.fs.trframework;

/**
 * Passes the status that ends an audit-log read on to the next step. kind 1: the read came straight
 * after setup; kind 4: it came after the config read.
 */
public final class BrokerStepForwarder implements BrokerStepCallback {
    public final int kind;
    public final BrokerStepCallback next;

    public BrokerStepForwarder(int kind, BrokerStepCallback next) {
        this.kind = kind;
        this.next = next;
    }

    @Override
    public final void onStep(int status) {
        BrokerStepCallback.dispatch(this.next, status);
    }
}
