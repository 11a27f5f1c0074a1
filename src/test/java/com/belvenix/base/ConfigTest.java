/*
 * Checks how ConfigLoader parses key: value text into a Config, and checks Config's typed getters,
 * its subtrees and its thread-local overrides on the global instance.
 */
package com.belvenix.base;

import org.junit.jupiter.api.Test;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

public class ConfigTest {

    private Config load(String text) throws Exception {
        return ConfigLoader.load(new StringReader(text));
    }

    @Test
    public void substitutesVariablesAndTypesValues() throws Exception {
        // Traced: ds is $root/ds and root is /srv/app, which gives /srv/app/ds; the list value is
        // split on commas and each item is trimmed.
        Config config = load("root: /srv/app\nds: $root/ds\nflag: true\n"
                + "count: 12\nlist: a, b ,c\nmissing.ref: $nothere/x\n");
        assertEquals("/srv/app/ds", config.getString("ds"));
        assertTrue(config.getBoolean("flag", false));
        assertFalse(config.getBoolean("absent", false));
        assertEquals(12, config.getInt("count", 0));
        assertEquals(7, config.getInt("absent", 7));
        assertEquals(Arrays.asList("a", "b", "c"), config.getCommaSeparatedList("list"));
        assertEquals("fallback", config.getString("absent", "fallback"));
        // an unresolvable variable leaves the raw value
        assertEquals("$nothere/x", config.getString("missing.ref"));
    }

    @Test
    public void subtreesStripTheirPrefixAndAreNullWhenEmpty() throws Exception {
        // Only keys under colors. belong to the subtree, so colorsX is left out and the size is 2;
        // the prefix and its dot are cut from each key.
        Config config = load("colors.WARN: [33m\ncolors.ERROR: [31m\ncolorsX: no\n");
        Map subtree = config.getSubtree("colors");
        assertEquals(2, subtree.size());
        assertEquals("[33m", subtree.get("WARN"));
        // A prefix with no keys gives null, not an empty map.
        assertNull(config.getSubtree("nothing"));
    }

    @Test
    public void threadLocalOverridesApplyToTheGlobalConfigOnly() {
        Config global = Config.getGlobal();
        // The override applies to this thread only and is popped in finally, so it cannot leak
        // into later tests on the same thread.
        Config.pushThreadLocal(Collections.singletonMap("RPCManager.defaultCharset", "ISO-8859-1"));
        try {
            assertEquals("ISO-8859-1", global.getString("RPCManager.defaultCharset"));
            assertEquals(1, global.getThreadLocalOverrides().size());
        } finally {
            Config.popThreadLocal();
        }
        // With the override gone, the value comes from the loaded global settings again.
        assertEquals("UTF-8", global.getString("RPCManager.defaultCharset"));
        assertTrue(global.getThreadLocalOverrides().isEmpty());
    }
}
