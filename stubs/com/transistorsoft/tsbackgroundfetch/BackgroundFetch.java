// Stand-in for tsbackgroundfetch's BackgroundFetch (an AAR, not on the class path): one instance
// per application context (mContext), and a shared thread pool for fetch jobs.
package com.transistorsoft.tsbackgroundfetch;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundFetch {
    private static BackgroundFetch instance;
    private static ExecutorService threadPool;

    public final Context mContext;

    private BackgroundFetch(Context context) {
        this.mContext = context;
    }

    public static synchronized BackgroundFetch getInstance(Context context) {
        if (instance == null) instance = new BackgroundFetch(context);
        return instance;
    }

    public static synchronized ExecutorService getThreadPool() {
        if (threadPool == null) threadPool = Executors.newCachedThreadPool();
        return threadPool;
    }
}
