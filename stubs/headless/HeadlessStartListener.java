// Stand-in for react-native-background-fetch's headless start listener under the moved name
// headless.HeadlessStartListener (an AAR, not on the class path): the task to start and its config.
package headless;

import com.transistorsoft.rnbackgroundfetch.HeadlessTask;

public final class HeadlessStartListener {
    public final HeadlessTask headlessTask;
    public final Object taskConfig;

    public HeadlessStartListener(HeadlessTask headlessTask, Object taskConfig) {
        this.headlessTask = headlessTask;
        this.taskConfig = taskConfig;
    }
}
