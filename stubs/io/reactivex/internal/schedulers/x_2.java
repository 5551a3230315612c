// Stand-in for RxJava 2's TrampolineScheduler.TrampolineWorker under its shrunk name x_2 (not in
// the rxjava jar); a stands for queue, its pending TimedRunnables (w_2).
package io.reactivex.internal.schedulers;

import java.util.concurrent.PriorityBlockingQueue;

public final class x_2 {
    public final PriorityBlockingQueue<Object> a = new PriorityBlockingQueue<>(11, (p, q) -> 0);
}
