/*
 * Checks that nodes appended in key order to a NodeMap, read back with ValueIterator and inserted
 * into a RankedNodeQueue, end up as one height-balanced tree. The tree must have correct parent
 * links and heights, and its in-order keys must equal the insertion order. A second ValueIterator
 * form must then yield the values in the same order and end with NoSuchElementException.
 */
package json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import org.junit.Test;

public class NodeTreeTest {

  /** Checks links, heights and balance below n; collects the keys in order; returns n's height. */
  private static int check(TreeNode n, TreeNode parent, List<Object> keys) {
    // An empty subtree has height 0, so a leaf must have height 1.
    if (n == null) return 0;
    assertSame(parent, n.parent);
    int left = check(n.left, n, keys);
    keys.add(n.key);
    int right = check(n.right, n, keys);
    // Each node's two subtree heights may differ by at most one; that is the balance rule.
    assertTrue(Math.abs(left - right) <= 1);
    assertEquals(Math.max(left, right) + 1, n.height);
    return n.height;
  }

  @Test
  public void sortedNodesFoldIntoOneBalancedTreeAndIterateInOrder() {
    // Sizes 1 to 9 cover trees that are perfect, such as 1, 3 and 7, as well as uneven ones in
    // between.
    for (int size = 1; size <= 9; size++) {
      NodeMap map = new NodeMap();
      List<Object> expectedKeys = new ArrayList<>();
      List<Object> expectedValues = new ArrayList<>();
      for (int i = 0; i < size; i++) {
        map.append(new TreeNode(i, "v" + i));
        expectedKeys.add(i);
        expectedValues.add("v" + i);
      }
      // The queue is sized for exactly the number of nodes inserted.
      RankedNodeQueue queue = new RankedNodeQueue(size);
      for (ValueIterator nodes = new ValueIterator(map); nodes.hasNext(); ) {
        queue.insert((TreeNode) nodes.next());
      }
      List<Object> keys = new ArrayList<>();
      // The root is held in the queue's stack field and must have no parent.
      check((TreeNode) queue.stack, null, keys);
      assertEquals("size " + size, expectedKeys, keys);

      List<Object> values = new ArrayList<>();
      // The second argument 1 makes the iterator yield each node's value rather than the node.
      ValueIterator it = new ValueIterator(map, 1);
      it.forEachRemaining(values::add);
      assertEquals(expectedValues, values);
      // Once exhausted, the iterator must throw rather than return null.
      assertThrows(NoSuchElementException.class, it::next);
    }
  }
}
