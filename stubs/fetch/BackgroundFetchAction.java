// Stand-in for tsbackgroundfetch's config-load callback under the moved name
// fetch.BackgroundFetchAction (an AAR, not on the class path): owner and kind as ActionTask kind 3
// builds it; the configs it is told are kept.
package fetch;

import com.transistorsoft.tsbackgroundfetch.BackgroundFetch;
import com.transistorsoft.tsbackgroundfetch.BackgroundFetchConfig;

import java.util.List;

public final class BackgroundFetchAction implements BackgroundFetchConfig.OnLoadCallback {
    public final BackgroundFetch owner;
    public final int kind;
    public volatile List lastResult;

    public BackgroundFetchAction(BackgroundFetch owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onLoad(List configs) {
        lastResult = configs;
    }
}
