// Stand-in for Groovy's ConcurrentLinkedHashMap.Node under its shrunk name k_2 (not in the groovy
// jar); h() stands for makeDead.
package org.apache.groovy.util.concurrent.concurrentlinkedhashmap;

public final class k_2 {
    public volatile boolean dead;

    public void h() {
        dead = true;
    }
}
