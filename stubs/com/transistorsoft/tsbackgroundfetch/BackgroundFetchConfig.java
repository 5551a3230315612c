// Stand-in for tsbackgroundfetch's BackgroundFetchConfig (an AAR, not on the class path): only its
// OnLoadCallback, which is told the loaded task configs.
package com.transistorsoft.tsbackgroundfetch;

import java.util.List;

public class BackgroundFetchConfig {

    /** Told the configs that a load found. */
    public interface OnLoadCallback {
        void onLoad(List configs);
    }
}
