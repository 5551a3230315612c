// Stand-in for RxJava 2's package-private TrampolineScheduler.TrampolineWorker, named x_2 here (a
// top-level class under the real name would clash with the rxjava jar): its queue of pending
// TimedRunnables (w_2).
package io.reactivex.internal.schedulers;

import java.util.concurrent.PriorityBlockingQueue;

public final class x_2 {
    public final PriorityBlockingQueue<Object> queue = new PriorityBlockingQueue<>(11, (p, q) -> 0);
}
