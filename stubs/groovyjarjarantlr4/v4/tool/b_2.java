// Stand-in for EventBus's PendingPostQueue under the shrunk name b_2 (the groovy jar has no such
// class); k() stands for poll(), c() for enqueue(). The constructor's int is the poll wait in ms.
package groovyjarjarantlr4.v4.tool;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class b_2 {
    private final ConcurrentLinkedQueue<Object> queue = new ConcurrentLinkedQueue<>();
    public final int maxWaitMillis;

    public b_2(int maxWaitMillis) {
        this.maxWaitMillis = maxWaitMillis;
    }

    public void c(Object post) {
        queue.add(post);
    }

    @SuppressWarnings("unchecked")
    public <T> T k() {
        return (T) queue.poll();
    }
}
