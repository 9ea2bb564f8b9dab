package comparisons;

import functions.UnaryFunction;

import java.util.Comparator;

/** Compares by each key in turn, as Comparable values with nulls first; the first key that differs decides. */
public final class MultiKeyComparator implements Comparator {
    public final UnaryFunction[] keys;

    public MultiKeyComparator(UnaryFunction[] keys) {
        this.keys = keys;
    }

    @Override
    public final int compare(Object a, Object b) {
        for (UnaryFunction key : this.keys) {
            Comparable first = (Comparable) key.test(a);
            Comparable second = (Comparable) key.test(b);
            int order = first == second ? 0 : first == null ? -1 : second == null ? 1 : first.compareTo(second);
            if (order != 0) {
                return order;
            }
        }
        return 0;
    }
}
