/*
 * Exercises ScriptXBase with the "javascript" engine. It covers evaluation with bindings and
 * captured standard output, and import entries that become Java.type declarations for classes and
 * importPackage calls for wildcards. It also checks error positions reported against either the
 * script or a header file named in Config. The header setting is pushed per thread and popped in
 * finally, so later tests on the same thread do not see it.
 */
package com.belvenix.scripting;

import com.belvenix.base.Config;
import com.belvenix.collections.DataTypeMap;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

public class ScriptXBaseTest {

    private DataTypeMap jsScript(String script, List imports) {
        DataTypeMap data = new DataTypeMap();
        data.put("engineName", "javascript");
        data.put("script", script);
        data.put("imports", imports);
        return data;
    }

    @Test
    public void evaluatesJavascriptWithBindings() throws Exception {
        // The last expression is the result: values.get('n') is 21, doubled to 42; the printed
        // line lands under "stdout" because captureOutput is set. The engine picks the Number
        // type, hence intValue.
        DataTypeMap data = jsScript("print('hello ' + name);\nvalues.get('n') * 2", null);
        Map bindings = new HashMap();
        bindings.put("name", "world");
        bindings.put("values", Collections.singletonMap("n", 21));
        data.put("bindings", bindings);
        data.put("captureOutput", true);

        Map result = new ScriptXBase().eval(data);
        assertEquals(42, ((Number) result.get("evalResult")).intValue());
        assertEquals("hello world", ((String) result.get("stdout")).trim());
    }

    @Test
    public void javascriptImportsClassesAndPackages() throws Exception {
        // A class entry with a trailing semicolon and a package wildcard both resolve: LinkedList
        // gives its full class name, and ArrayList is found through java.util.*.
        DataTypeMap data = jsScript("new LinkedList().getClass().getName() + ' ' + new ArrayList().size()",
                Arrays.asList("java.util.LinkedList;", "java.util.*"));
        assertEquals("java.util.LinkedList 0", new ScriptXBase().eval(data).get("evalResult"));

        ScriptXBase js = new ScriptXBase();
        // The instance is configured with a javascript input map before its directives are
        // requested.
        js.configure(jsScript("1", null));
        String directives = js.getImportDirectives(Arrays.asList("java.io.File", "java.util.*", "java.net.*"));
        assertTrue(directives.startsWith("var File = Java.type(\"java.io.File\");\n"), directives);
        assertTrue(directives.endsWith("importPackage(java.util);\nimportPackage(java.net);\n"), directives);
        // Four lines in all: the File declaration first, the two importPackage calls last, and one
        // more line between them; split drops the empty string after the final newline.
        assertEquals(4, directives.split("\n").length);
    }

    @Test
    public void errorLinesMapToScriptAndHeader() throws Exception {
        ScriptException e = assertThrows(ScriptException.class, () -> new ScriptXBase().eval(
                jsScript("var a = 1;\nvar b = ;", Arrays.asList("java.util.List"))));
        ScriptExceptionItem item = e.getItems().get(0);
        assertEquals("script", item.getSource());
        assertEquals(2, item.getLineNumber());
        assertEquals(8, item.getColumnNumber());

        File header = File.createTempFile("header", ".js");
        try {
            Files.write(header.toPath(), "var h = 1;\nvar broken = ;\n".getBytes("UTF-8"));
            Config.pushThreadLocal(Collections.singletonMap("script.javascript.header", header.getPath()));
            e = assertThrows(ScriptException.class, () -> new ScriptXBase().eval(jsScript("h", null)));
            assertEquals("header file '" + header.getPath().replace('\\', '/') + "'", e.getItems().get(0).getSource());
            assertEquals(2, e.getItems().get(0).getLineNumber());
        } finally {
            Config.popThreadLocal();
            header.delete();
        }
    }
}
