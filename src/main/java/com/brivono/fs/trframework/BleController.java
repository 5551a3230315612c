package com.brivono.fs.trframework;

/**
 * Implementation of {@link BrokerListener}. Stores the received device
 * configuration, then forwards the result to the next step.
 */
public final class BleController implements BrokerListener {

	public BleController(TRBrokerConfig[] configs, BrokerStepCallback next, int mode) {
		this.mode = mode;
		this.configs = configs;
		this.next = next;
	}

    @Override
    public final void onBrokerConfig(TRBrokerConfig config, int status) {
        // Only a zero status stores the config in slot 0; any other status leaves the slot as it
        // was but still dispatches that status onward.
        if (status == 0) {
            this.configs[0] = config;
        }
        BrokerStepCallback.dispatch(this.next, status);
    }

    public final int mode;
    public final TRBrokerConfig[] configs;
    public final BrokerStepCallback next;
}
