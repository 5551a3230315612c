// Stand-in for RxJava 2's package-private TrampolineScheduler.TimedRunnable, named w_2 here (a
// top-level class under the real name would clash with the rxjava jar): its disposed flag.
package io.reactivex.internal.schedulers;

public final class w_2 {
    public volatile boolean disposed;
}
