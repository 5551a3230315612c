package com.brivono.fs.trframework;

/**
 * One link of a broker step chain: told the status of the step before it (0 success). It is also
 * the setup callback a ReadyCallback gets: calling it ends the operation with that status.
 */
public interface BrokerStepCallback {
    void onStep(int status);

    /** Calls the step and swallows its exceptions; a null step is skipped. */
    static void dispatch(BrokerStepCallback step, int status) {
        if (step != null) {
            try {
                step.onStep(status);
            } catch (Exception ignored) {
                int value = FrameworkLog.level;
            }
        }
    }
}
