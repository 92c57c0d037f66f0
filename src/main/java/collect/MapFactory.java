package collect;

import java.util.LinkedHashMap;
import java.util.Map;

import tuples.NamedValue;

public final class MapFactory {
    private MapFactory() {}

    /** A map of the pairs in their given order; a later pair replaces an earlier one of the same name. */
    public static Map mapOf(NamedValue... values) {
        Map map = new LinkedHashMap(values.length * 2);
        for (NamedValue value : values) {
            map.put(value.name, value.value);
        }
        return map;
    }
}
