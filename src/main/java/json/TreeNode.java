package json;

/** A node of a sorted tree: tree links, in-order links and its value. */
public final class TreeNode {
    public TreeNode parent;
    public TreeNode left;
    public TreeNode right;
    public TreeNode next;
    public TreeNode prev;
    public Object key;
    public Object value;
    public int height;

    /** The header of an empty list: it links to itself. */
    public TreeNode() {
        next = prev = this;
    }

    public TreeNode(Object key, Object value) {
        this.key = key;
        this.value = value;
    }
}
