// Stand-in for RxJava 2's FlowableDelay.DelaySubscriber under its shrunk name h1_2 (not in the
// rxjava jar); a is the downstream subscriber ActionTask kind 6 hands a value to.
package io.reactivex.internal.operators.flowable;

import org.reactivestreams.Subscriber;

public final class h1_2 {
    public final Subscriber a;

    public h1_2(Subscriber a) {
        this.a = a;
    }
}
