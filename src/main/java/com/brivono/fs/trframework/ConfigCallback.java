package com.brivono.fs.trframework;

/**
 * kind 3: ends an audit-log read (ErrorReporter of BleDevice.connect): the completion gets the config
 * held in slot 0 and the error. kind 9: a write-config response goes to a TRErrorDelegate; kind 10: a
 * read-config response goes to a TRReadBrokerConfigDelegate.
 */
public final class ConfigCallback implements ErrorReporter, TRFramework.DKWriteConfigDelegate, TRFramework.DKReadConfigDelegate {
    public final Object owner;
    public final Object target;
    public final int kind;

    public ConfigCallback(Object owner, Object target, int kind) {
        this.owner = owner;
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onError(TRError error, DeviceInfo info) {
        ((OperationListener) owner).onOperationComplete(((TRBrokerConfig[]) target)[0], error);
    }

    @Override
    public final void onComplete(DKWriteConfigResponse response) {
        TRFramework.TRErrorDelegate.safeInvoke((TRFramework.TRErrorDelegate) target, response.error);
    }

    @Override
    public final void onComplete(DKReadConfigResponse response) {
        ((TRFramework.TRReadBrokerConfigDelegate) target).onComplete(response.brokerConfig, response.error);
    }
}
