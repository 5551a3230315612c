// Stand-in for RxJava 2's ExecutorScheduler.DelayedRunnable under its shrunk name f_2 (not in the
// rxjava jar); b stands for direct, the slot the scheduled disposable goes in.
package io.reactivex.internal.schedulers;

import io.reactivex.internal.disposables.SequentialDisposable;

public final class f_2 implements Runnable {
    public final SequentialDisposable b = new SequentialDisposable();
    public final Runnable run;

    public f_2(Runnable run) {
        this.run = run;
    }

    @Override
    public void run() {
        if (run != null) run.run();
    }
}
