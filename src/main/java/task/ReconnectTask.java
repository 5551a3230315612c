package task;

import com.evrivo.developmentkit.KeepAliveTask;

import json.BindingRegistry;

/** Runnable whose kind picks the job: 8 applies a registry's bindings, 16 marks a keep-alive owner active. */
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
            default:
                // The keep-alive reconnect: the owner counts as active until its timeout clears it.
                ((KeepAliveTask) target).owner.active = true;
                return;
        }
    }
}
