// Stand-in for a library listener registration under the moved name listeners.ListenerRegistration
// (its library is not on the class path): registry.listeners is the list ActionTask kind 14
// removes a listener from.
package listeners;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ListenerRegistration {

    public static final class Registry {
        public final List<Listener> listeners = new CopyOnWriteArrayList<>();
    }

    public final Registry registry;

    public ListenerRegistration(Registry registry) {
        this.registry = registry;
    }
}
