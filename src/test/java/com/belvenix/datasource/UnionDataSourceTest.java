/*
 * Writes two member DataSource definitions into a temporary directory that project.datasources
 * points at for the thread running the setup. It then builds a UnionDataSource over them and
 * checks its members, its derived union fields and the reuse of its per-request operation context.
 * A second test builds nested operation contexts by hand and checks that a DataSource already in
 * the chain cannot be nested again.
 */
package com.belvenix.datasource;

import com.belvenix.base.Config;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The union base: members from unionOf, the union fields when the union declares none, and the
 * operation contexts of nested unions.
 */
public class UnionDataSourceTest {

    @TempDir
    static Path dsDir;

    @BeforeAll
    static void setUp() throws Exception {
        Files.writeString(dsDir.resolve("unionMemberA.ds.xml"), "<DataSource ID=\"unionMemberA\"><fields>"
                + "<field name=\"id\" type=\"integer\" primaryKey=\"true\"/><field name=\"name\" type=\"text\"/>"
                + "<field name=\"onlyA\" type=\"text\"/></fields></DataSource>");
        // unionMemberB lists name before id and adds its own onlyB field, so the union must match
        // fields by name and drop those not shared.
        Files.writeString(dsDir.resolve("unionMemberB.ds.xml"), "<DataSource ID=\"unionMemberB\"><fields>"
                + "<field name=\"name\" type=\"text\"/><field name=\"onlyB\" type=\"text\"/>"
                + "<field name=\"id\" type=\"integer\" primaryKey=\"true\"/></fields></DataSource>");
        Map settings = new HashMap();
        settings.put("project.datasources", dsDir.toString());
        Config.pushThreadLocal(settings);
    }

    @AfterAll
    static void restore() {
        Config.popThreadLocal();
    }

    @Test
    void fieldsAreThoseEveryMemberHas() throws Exception {
        Map config = new HashMap();
        config.put("ID", "unionAB");
        // The names are separated by a comma and a space, and the members keep this order, so
        // index 1 is unionMemberB.
        config.put("unionOf", "unionMemberA, unionMemberB");
        UnionDataSource union = new UnionDataSource();
        union.initialize(config, null);

        assertEquals(2, union.getUnionOf().size());
        assertEquals("unionMemberB", union.getUnionOf().get(1).getName());
        List names = new ArrayList();
        for (DSField field : union.getUnionFields()) names.add(field.getName());
        // Only id and name are in both members, and they come out in unionMemberA's order even
        // though unionMemberB declares name first.
        assertEquals(Arrays.asList("id", "name"), names);
        assertEquals(Arrays.asList("id", "name"), union.getFieldNames());

        DSRequest req = new DSRequest(union, "fetch");
        UnionDataSource.UnionOperationContext context = union.getOrCreateUnionOperationContext(req);
        // The same request gets the same context back rather than a new one.
        assertSame(context, union.getOrCreateUnionOperationContext(req));
        assertEquals(Arrays.asList("id", "name"), union.getUnionFieldNamesForContext(context));
    }

    @Test
    void nestedContextsRefuseCycles() {
        UnionDataSource outer = new UnionDataSource();
        UnionDataSource inner = new UnionDataSource();
        UnionDataSource.UnionOperationContext root = new UnionDataSource.UnionOperationContext(outer, null);
        UnionDataSource.UnionOperationContext child = root.createChildContext(inner);
        assertSame(inner, child.getDataSource());
        assertSame(root, child.getRoot());
        // outer is already the root of this chain, so nesting it under inner would form a cycle
        // and is refused.
        assertThrows(IllegalStateException.class, () -> child.createChildContext(outer));
    }
}
