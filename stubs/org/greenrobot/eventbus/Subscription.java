// Stand-in for EventBus's package-private Subscription: the subscriber object and the method that
// takes the event.
package org.greenrobot.eventbus;

import java.lang.reflect.Method;

public final class Subscription {
    public final Object subscriber;
    public final Method method;

    public Subscription(Object subscriber, Method method) {
        this.subscriber = subscriber;
        this.method = method;
    }
}
