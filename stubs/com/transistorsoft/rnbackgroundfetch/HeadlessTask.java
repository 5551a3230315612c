// Stand-in for react-native-background-fetch's HeadlessTask (an AAR in the npm package, not on
// the class path); invokeStartTask(..) starts the headless JS task with the task config, which
// is a no-op here.
package com.transistorsoft.rnbackgroundfetch;

import com.facebook.react.bridge.ReactContext;

public class HeadlessTask {

    public static void invokeStartTask(HeadlessTask task, ReactContext context, Object taskConfig) {
    }
}
