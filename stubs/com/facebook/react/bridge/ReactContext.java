// Stand-in for React Native's com.facebook.react.bridge.ReactContext (react-android is AAR-only,
// not on the class path); only the type is used, by ActionTask kind 1.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

public class ReactContext extends ContextWrapper {

    public ReactContext(Context base) {
        super(base);
    }
}
