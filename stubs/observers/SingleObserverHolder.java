// Stand-in for RxJava 2's SingleDelay.Delay under the moved name observers.SingleObserverHolder
// (not in the rxjava jar); observer stands for downstream.
package observers;

import io.reactivex.SingleObserver;

public final class SingleObserverHolder {
    public final SingleObserver observer;

    public SingleObserverHolder(SingleObserver observer) {
        this.observer = observer;
    }
}
