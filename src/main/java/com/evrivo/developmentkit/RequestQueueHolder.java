/*
 * Keeps a single Volley request queue, built on first use from the application context, which
 * OAuthCommunicator shares through instance.
 */
package com.evrivo.developmentkit;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/** The shared Volley request queue; the int argument of the constructor is not read. */
public final class RequestQueueHolder {
    /**
     * Created lazily by OAuthCommunicator.sendRequest while it holds the class lock.
     */
    public static RequestQueueHolder instance;

    public final Context context;
    private RequestQueue requestQueue;

    public RequestQueueHolder(Context context, int unused) {
        // Falls back to the given context when getApplicationContext() returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Synchronized, so two first calls at once still build only one queue; every later call
     * returns that queue.
     */
    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }
}
