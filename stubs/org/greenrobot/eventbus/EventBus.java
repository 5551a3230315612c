// Stand-in for EventBus (its executorService is private and invokeSubscriber package-private):
// the executor that runs async posters and the call of a pending post's subscriber method.
package org.greenrobot.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EventBus {
    public final ExecutorService executorService = Executors.newCachedThreadPool();

    public void invokeSubscriber(PendingPost pendingPost) {
        try {
            pendingPost.subscription.method.invoke(pendingPost.subscription.subscriber, pendingPost.event);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
