package json;

/** Nodes kept in order in a ring that starts and ends at {@code header}. */
public class NodeMap {
    public final TreeNode header = new TreeNode();
    public int modCount;

    /** Appends a node at the end of the order. */
    public void append(TreeNode n) {
        n.prev = header.prev;
        n.next = header;
        header.prev.next = n;
        header.prev = n;
        modCount++;
    }
}
