package com.belvenix.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers over maps, lists and values.
 */
public class DataTools {

    /**
     * A Map built from alternating keys and values.
     */
    public static Map buildMap(Object... keysAndValues) {
        Map map = new LinkedHashMap();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public static String[] listToStringArray(List list) {
        String[] result = new String[list.size()];
        for (int i = 0; i < result.length; i++) {
            Object item = list.get(i);
            result[i] = item == null ? null : item.toString();
        }
        return result;
    }

    public static List arrayToList(Object[] array) {
        return array == null ? new ArrayList() : new ArrayList(Arrays.asList(array));
    }

    public static List addAll(List target, Collection source) {
        if (source != null) target.addAll(source);
        return target;
    }

    /**
     * A Boolean, or true for the strings "true", "yes", "1" and "on" (any case) and non-zero numbers.
     */
    public static boolean asBoolean(Object value) {
        if (value == null) return false;
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).doubleValue() != 0;
        String s = value.toString().trim().toLowerCase();
        return s.equals("true") || s.equals("yes") || s.equals("1") || s.equals("on");
    }
}
