// Stand-in for Groovy's LinkedDeque under its shrunk name q_2 (not in the groovy jar); b() stands
// for contains, f() for unlink.
package org.apache.groovy.util.concurrent.concurrentlinkedhashmap;

import java.util.concurrent.ConcurrentLinkedDeque;

public final class q_2 {
    public final ConcurrentLinkedDeque<k_2> items = new ConcurrentLinkedDeque<>();

    public boolean b(k_2 node) {
        return items.contains(node);
    }

    public void f(k_2 node) {
        items.remove(node);
    }
}
