/*
 * Checks that DataTypeMap converts stored values to the type each getter asks for, and that writes
 * reach the map it wraps.
 */
package com.belvenix.collections;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

public class DataTypeMapTest {

    @Test
    public void typedGettersConvertAndWriteThrough() {
        Map<String, Object> backing = new HashMap<>();
        backing.put("on", "yes");
        backing.put("off", "false");
        backing.put("size", "42");
        backing.put("nested", new HashMap<>(Map.of("a", 1)));
        backing.put("single", "x");
        DataTypeMap<String, Object> map = new DataTypeMap<>(backing);

        // Strings are parsed, so yes counts as true and 42 becomes a long. A missing key returns
        // the default, and the cast to Boolean picks the overload so that null can serve as the
        // default.
        assertTrue(map.getBoolean("on", false));
        assertFalse(map.getBoolean("off", true));
        assertTrue(map.getBoolean("absent", true));
        assertNull(map.getBoolean("absent", (Boolean) null));
        assertEquals(42L, map.getLong("size", 0L));
        assertEquals("42", map.getString("size"));
        assertEquals(1, map.getMap("nested").get("a"));
        // A single value that is not a list comes back as a list of one.
        assertEquals(List.of("x"), map.getList("single"));

        map.put("added", Arrays.asList(1, 2));
        // decorated returns the very map passed in, so the put above shows up in it.
        assertSame(backing, map.decorated());
        assertTrue(backing.containsKey("added"));
    }
}
