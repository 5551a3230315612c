// Stand-in for androidx.constraintlayout.motion.widget.c (a Comparator under the constraintlayout
// library's package, which is not on the class path); BleScanManager sorts its devices with it.
// Elements that are Comparable keep their own order; others compare equal.
package androidx.constraintlayout.motion.widget;

import java.util.Comparator;

public final class c implements Comparator<Object> {
    public final Object owner;
    public final int kind;

    public c(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public int compare(Object a, Object b) {
        if (a instanceof Comparable && b != null && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return 0;
    }
}
