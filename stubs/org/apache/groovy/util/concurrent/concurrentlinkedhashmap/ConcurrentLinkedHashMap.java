// Stand-in for Groovy's ConcurrentLinkedHashMap (the groovy jar's evictionDeque, makeDead and Node
// are package-private): the eviction deque, and makeDead, which marks a node dead.
package org.apache.groovy.util.concurrent.concurrentlinkedhashmap;

public final class ConcurrentLinkedHashMap {
    public final LinkedDeque evictionDeque = new LinkedDeque();

    public void makeDead(Node node) {
        node.dead = true;
    }

    /** An entry of the map; dead once it is removed. */
    public static final class Node {
        public volatile boolean dead;
    }
}
