// Stand-in for Groovy's package-private LinkedDeque, the eviction order of ConcurrentLinkedHashMap:
// contains and unlink.
package org.apache.groovy.util.concurrent.concurrentlinkedhashmap;

import java.util.concurrent.ConcurrentLinkedDeque;

public final class LinkedDeque {
    public final ConcurrentLinkedDeque<ConcurrentLinkedHashMap.Node> items = new ConcurrentLinkedDeque<>();

    public boolean contains(ConcurrentLinkedHashMap.Node node) {
        return items.contains(node);
    }

    public void unlink(ConcurrentLinkedHashMap.Node node) {
        items.remove(node);
    }
}
