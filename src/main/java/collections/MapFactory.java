package collections;

import tuples.KeyValue;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapFactory {
    /** A map of the given entries, in the given order. */
    public static Map mapOf(KeyValue... entries) {
        Map map = new LinkedHashMap(entries.length);
        for (KeyValue entry : entries) {
            map.put(entry.key, entry.value);
        }
        return map;
    }
}
