// Stand-in for RxJava 2's TrampolineScheduler.TimedRunnable under its shrunk name w_2 (not in the
// rxjava jar); d stands for disposed.
package io.reactivex.internal.schedulers;

public final class w_2 {
    public volatile boolean d;
}
