// Stand-in for EventBus's package-private PendingPostQueue: the posts waiting for the async
// poster, taken in the order they came.
package org.greenrobot.eventbus;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class PendingPostQueue {
    private final ConcurrentLinkedQueue<PendingPost> queue = new ConcurrentLinkedQueue<>();

    public void enqueue(PendingPost pendingPost) {
        queue.add(pendingPost);
    }

    /** The oldest post, or null when none waits. */
    public PendingPost poll() {
        return queue.poll();
    }
}
