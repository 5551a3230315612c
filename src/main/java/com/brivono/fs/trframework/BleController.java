package com.brivono.fs.trframework;

/**
 * Implementation of {@link BrokerListener}. Stores the received device
 * configuration, then forwards the result to the next step.
 */
public final class BleController implements BrokerListener {

	public BleController(TRBrokerConfig[] trBrokerConfigArr, BrokerStepCallback brokerStepCallback, int mode) {
		this.mode = mode;
		this.configs = trBrokerConfigArr;
		this.next = brokerStepCallback;
	}

    @Override
    public final void onBrokerConfig(TRBrokerConfig trBrokerConfig, int i) {
        // Only a zero status stores the config in slot 0; any other status leaves the slot as it
        // was but still dispatches that status onward.
        if (i == 0) {
            this.configs[0] = trBrokerConfig;
        }
        BrokerStepCallback.dispatch(this.next, i);
    }

    public final int mode;
    public final TRBrokerConfig[] configs;
    public final BrokerStepCallback next;
}
