// Stand-in for RxJava 2's package-private ExecutorScheduler.DelayedRunnable, named f_2 here (a
// top-level class under the real name would clash with the rxjava jar); direct is the slot the
// scheduled disposable goes in.
package io.reactivex.internal.schedulers;

import io.reactivex.internal.disposables.SequentialDisposable;

public final class f_2 implements Runnable {
    public final SequentialDisposable direct = new SequentialDisposable();
    public final Runnable run;

    public f_2(Runnable run) {
        this.run = run;
    }

    @Override
    public void run() {
        if (run != null) run.run();
    }
}
