/*
 * Walks the nodes of a NodeMap starting from its header. next() returns the node itself in mode 0,
 * set by the one-argument constructor, and the node's value in mode 1, set by the two-argument
 * constructor.
 */
package json;

public final class ValueIterator extends NodeIterator {

    public final int mode;

    @Override // java.util.Iterator
    public Object next() {
        switch (this.mode) {
            case 0:
                return nextNode();
            default:
                return nextNode().value;
        }
    }

    public ValueIterator(NodeMap map, int mode) {
        super(map.header);
        this.mode = 1;
    }

    public ValueIterator(NodeMap map) {
        super(map.header);
        this.mode = 0;
    }
}
