/*
 * Adapts Application.ActivityLifecycleCallbacks to an ActivityCallback. Each of the seven
 * lifecycle events goes unchanged, with the same activity and bundle, to the wrapped callback.
 */
package com.oblevex.justinmobile.obscured

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Only code in the same module can create one, and it holds no state apart from the callback it
 * forwards to.
 */
class ActivityLifecycleForwarder internal constructor(private val callback: ActivityCallback) :
    Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        callback.onActivityCreated(activity, savedInstanceState)
    }

    override fun onActivityDestroyed(activity: Activity) {
        callback.onActivityDestroyed(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        callback.onActivityPaused(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        callback.onActivityResumed(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        callback.onActivitySaveInstanceState(activity, outState)
    }

    override fun onActivityStarted(activity: Activity) {
        callback.onActivityStarted(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        callback.onActivityStopped(activity)
    }
}
