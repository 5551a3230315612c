// Stand-in for RxJava 2's FlowableWindowTimed.WindowSkipSubscriber under its shrunk name w7_2
// (not in the rxjava jar); a(..) stands for complete(UnicastProcessor): the window completes.
package io.reactivex.internal.operators.flowable;

import io.reactivex.processors.UnicastProcessor;

public final class w7_2 {

    public void a(UnicastProcessor window) {
        if (window != null) window.onComplete();
    }
}
