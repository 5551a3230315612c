// Stand-in for react-native-background-fetch's HeadlessTask (an AAR in the npm package, not on
// the class path); a(..) stands for its shrunk start of the headless JS task, which is a no-op
// here.
package com.transistorsoft.rnbackgroundfetch;

import com.facebook.react.bridge.ReactContext;

public class HeadlessTask {

    public static void a(HeadlessTask task, ReactContext context, Object taskConfig) {
    }
}
