// Stand-in for tsbackgroundfetch's config-load job b_2 (the Runnable BackgroundFetchConfig.load
// hands to the fetch thread pool; an AAR, not on the class path): it holds the context and the
// OnLoadCallback, which it tells an empty list.
package com.transistorsoft.tsbackgroundfetch;

import android.content.Context;

public final class b_2 implements Runnable {

    public final Context context;
    public final BackgroundFetchConfig.OnLoadCallback callback;

    public b_2(Context context, BackgroundFetchConfig.OnLoadCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback != null) callback.onLoad(java.util.Collections.emptyList());
    }
}
