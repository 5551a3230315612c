// Stand-in for RxJava 2's package-private FlowableDelay.DelaySubscriber, named h1_2 here (a
// top-level class under the real name would clash with the rxjava jar): downstream is the
// subscriber ActionTask kind 6 hands a value to.
package io.reactivex.internal.operators.flowable;

import org.reactivestreams.Subscriber;

public final class h1_2 {
    public final Subscriber downstream;

    public h1_2(Subscriber downstream) {
        this.downstream = downstream;
    }
}
