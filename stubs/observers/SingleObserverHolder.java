// Stand-in for RxJava 2's package-private SingleDelay.Delay under the moved name
// observers.SingleObserverHolder (not in the rxjava jar); downstream is the observer it tells.
package observers;

import io.reactivex.SingleObserver;

public final class SingleObserverHolder {
    public final SingleObserver downstream;

    public SingleObserverHolder(SingleObserver downstream) {
        this.downstream = downstream;
    }
}
