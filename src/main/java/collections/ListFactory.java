package collections;

import java.util.Arrays;
import java.util.List;

public final class ListFactory {
    /** A list of the given elements, in order. */
    public static List listOf(Object[] elements) {
        return Arrays.asList(elements);
    }
}
