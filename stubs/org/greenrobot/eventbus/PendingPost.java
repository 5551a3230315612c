// Stand-in for EventBus's package-private PendingPost: one event waiting for its subscription.
package org.greenrobot.eventbus;

public final class PendingPost {
    public final Subscription subscription;
    public final Object event;

    private PendingPost(Subscription subscription, Object event) {
        this.subscription = subscription;
        this.event = event;
    }

    public static PendingPost obtainPendingPost(Subscription subscription, Object event) {
        return new PendingPost(subscription, event);
    }
}
