// Stand-in for Groovy's ConcurrentLinkedHashMap (the groovy jar's evictionDeque and makeDead are
// package-private): d stands for evictionDeque, h(node) for makeDead, which marks the node dead.
package org.apache.groovy.util.concurrent.concurrentlinkedhashmap;

public final class ConcurrentLinkedHashMap {
    public final q_2 d = new q_2();

    public void h(k_2 node) {
        node.h();
    }
}
