// Stand-in for RxJava 2's package-private FlowableWindowTimed.WindowSkipSubscriber, named w7_2
// here (a top-level class under the real name would clash with the rxjava jar); complete(..)
// completes the window.
package io.reactivex.internal.operators.flowable;

import io.reactivex.processors.UnicastProcessor;

public final class w7_2 {

    public void complete(UnicastProcessor window) {
        if (window != null) window.onComplete();
    }
}
