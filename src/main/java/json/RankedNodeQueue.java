package json;

public final class RankedNodeQueue
{
	public Object stack;
	public int spare;
	public int leavesSkipped;
	public int count;

	public RankedNodeQueue(int size) {
		this.stack = null;
		this.spare = Integer.highestOneBit(size) * 2 - 1 - size;
		this.leavesSkipped = 0;
		this.count = 0;
	}

	public final void insert(TreeNode n) {
		// Every node enters as a leaf of height 1 with no links.
		n.parent = null;
		n.left = null;
		n.right = null;
		n.height = 1;

		if ((this.spare > 0) && ((this.count & 0x1) == 0)) {
			this.count += 1;
			this.spare -= 1;
			this.leavesSkipped += 1;
		}

		// stack is the top node of a stack whose nodes are linked through parent.
		n.parent = (TreeNode)this.stack;
		this.stack = n;

		this.count += 1;

		if ((this.spare > 0) && ((this.count & 0x1) == 0)) {
			this.count += 1;
			this.spare -= 1;
			this.leavesSkipped += 1;
		}

		// Each time the low bits of count fill up, the nodes on top of the stack are joined
		// into a subtree one level higher.
		for (int mask = 0x4; (this.count & mask-1) == mask-1; mask <<=1) {
			if (this.leavesSkipped == 0) {
				TreeNode tmp0, tmp1, tmp2;
				tmp0 = (TreeNode)this.stack;
				tmp1 = tmp0.parent;
				tmp2 = tmp1.parent;
				// The middle of the top three nodes becomes their root, takes over the lowest
				// node's link, and gets the other two as children.
				tmp1.parent  = tmp2.parent;
				this.stack = tmp1;
				tmp1.left  = tmp2;
				tmp1.right  = tmp0;
				tmp1.height = tmp0.height + 1;
				tmp2.parent   = tmp1;
				tmp0.parent   = tmp1;

			} else if (this.leavesSkipped == 1) {
				// The second node takes the top node as its right child only, and leavesSkipped drops to 0.
				TreeNode r1, r2;
				r1 = (TreeNode)this.stack;
				r2 = r1.parent;
				this.stack = r2;
				r2.right  = r1;
				r2.height = r1.height + 1;
				r1.parent = r2;
				this.leavesSkipped = 0;
			}
			else if (this.leavesSkipped == 2) {
				this.leavesSkipped = 0;
			}
		}
	}
}
