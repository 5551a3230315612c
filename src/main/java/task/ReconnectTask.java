package task;

import com.evrivo.developmentkit.KeepAliveScheduler;
import com.evrivo.developmentkit.KeepAliveTask;
import com.evrivo.developmentkit.TaptapService;

import json.BindingRegistry;

/** Runnable whose kind picks the job: 8 applies a registry's bindings, 16 is a keep-alive reconnect. */
public final class ReconnectTask implements Runnable {
    public final Object target;
    public final int kind;

    public ReconnectTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 8:
                ((BindingRegistry) target).applyAll();
                return;
            default: {
                // The keep-alive reconnect: the owner counts as active until its timeout clears it,
                // and while no reader is connected the service reconnects (the next keep-alive).
                KeepAliveScheduler owner = ((KeepAliveTask) target).owner;
                owner.active = true;
                if (owner.arcBlue == null || !owner.arcBlue.isConnected())
                    ((TaptapService) owner.context).reconnect();
                return;
            }
        }
    }
}
