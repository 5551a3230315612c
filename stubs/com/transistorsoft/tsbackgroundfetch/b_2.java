// Stand-in for tsbackgroundfetch's shrunk fetch job b_2 (an AAR, not on the class path): a
// Runnable holding the context and its callback b; b.e(List) takes the fetch results.
package com.transistorsoft.tsbackgroundfetch;

import android.content.Context;

import java.util.List;

public final class b_2 implements Runnable {

    /** The result receiver; e(List) is told the task ids. */
    public interface Callback {
        void e(List taskIds);
    }

    public final Context a;
    public final Callback b;

    public b_2(Context context, Callback callback) {
        this.a = context;
        this.b = callback;
    }

    @Override
    public void run() {
        if (b != null) b.e(java.util.Collections.emptyList());
    }
}
