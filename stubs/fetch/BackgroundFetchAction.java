// Stand-in for tsbackgroundfetch's fetch callback under the moved name fetch.BackgroundFetchAction
// (an AAR, not on the class path): owner and kind as ActionTask kind 3 builds it; results are
// kept.
package fetch;

import com.transistorsoft.tsbackgroundfetch.BackgroundFetch;
import com.transistorsoft.tsbackgroundfetch.b_2;

import java.util.List;

public final class BackgroundFetchAction implements b_2.Callback {
    public final BackgroundFetch owner;
    public final int kind;
    public volatile List lastResult;

    public BackgroundFetchAction(BackgroundFetch owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void e(List taskIds) {
        lastResult = taskIds;
    }
}
