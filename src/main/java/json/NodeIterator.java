package json;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Walks the ring of nodes from the one after {@code header} back to it. */
public abstract class NodeIterator implements Iterator<Object> {
    private final TreeNode header;
    private TreeNode nextNode;

    protected NodeIterator(TreeNode header) {
        this.header = header;
        this.nextNode = header.next;
    }

    @Override
    public final boolean hasNext() {
        return nextNode != header;
    }

    final TreeNode nextNode() {
        TreeNode n = nextNode;
        if (n == header) {
            throw new NoSuchElementException();
        }
        nextNode = n.next;
        return n;
    }
}
