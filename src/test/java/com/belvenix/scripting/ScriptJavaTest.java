/*
 * Exercises ScriptJava, which compiles and runs a Java snippet described by a DataTypeMap (engine
 * name, script, import entries, bindings, optional IScriptSource) and returns a map holding the
 * snippet's value under "evalResult". The tests cover three things: binding lookup through ctx,
 * conversion of loose import entries into import directives, and mapping compiler errors back to
 * snippet lines and to the lines of an enclosing source.
 */
package com.belvenix.scripting;

import com.belvenix.base.IScriptSource;
import com.belvenix.collections.DataTypeMap;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

public class ScriptJavaTest {

    /**
     * Builds the input map shared by the tests; imports may be null, and entries may carry their
     * own trailing semicolon.
     */
    private DataTypeMap javaScript(String script, List imports) {
        DataTypeMap data = new DataTypeMap();
        data.put("engineName", "java");
        data.put("script", script);
        data.put("imports", imports);
        return data;
    }

    @Test
    public void evaluatesJavaSnippetWithBindings() throws Exception {
        // The snippet reads binding "x" through ctx.getAttribute and uses ArrayList and File from
        // the two imports, so the result [42, "a"] shows that both the bindings and the imports
        // reach the compiled code.
        DataTypeMap data = javaScript("List l = new ArrayList();\n"
                + "l.add(ctx.getAttribute(\"x\"));\n"
                + "l.add(new File(\"a\").getName());\n"
                + "return l;", Arrays.asList("java.util.*", "java.io.File;"));
        Map bindings = new HashMap();
        bindings.put("x", 42);
        data.put("bindings", bindings);

        Map result = new ScriptJava().eval(data);
        assertEquals(Arrays.asList(42, "a"), result.get("evalResult"));
    }

    @Test
    public void javaImportDirectives() throws Exception {
        // Entries are trimmed, a trailing semicolon is not doubled, and empty and null entries are
        // skipped; each directive ends with a newline, and a null list gives an empty string.
        assertEquals("import java.util.*;\nimport java.io.File;\n",
                new ScriptJava().getImportDirectives(Arrays.asList("java.util.*", " java.io.File; ", "", null)));
        assertEquals("", new ScriptJava().getImportDirectives(null));
    }

    @Test
    public void compilerErrorsMapToSnippetAndSourceLines() throws Exception {
        DataTypeMap data = javaScript("int a = 1;\nint b = undefinedName;\nreturn a;", null);
        data.put("scriptSource", new IScriptSource() {
            public int getScriptSourceOffset(Map context) {
                assertEquals("int a = 1;\nint b = undefinedName;\nreturn a;", context.get("script"));
                return 10;
            }
            public String getScriptSourceName(Map context) {
                return "test.app.xml: Obj.run()";
            }
        });

        ScriptException e = assertThrows(ScriptException.class, () -> new ScriptJava().eval(data));
        assertEquals("test.app.xml: Obj.run()", e.getScriptSourceName());
        assertEquals(1, e.getItems().size());
        ScriptExceptionItem item = e.getItems().get(0);
        assertEquals("script", item.getSource());
        assertEquals(2, item.getLineNumber());
        assertEquals(12, item.getScriptSourceLineNumber());
        assertTrue(item.getMessage().contains("cannot find symbol"), item.getMessage());

        ScriptException importError = assertThrows(ScriptException.class,
                () -> new ScriptJava().eval(javaScript("return 1;", Arrays.asList("java.util.List", "no.such.Thing"))));
        assertEquals("importDirectives", importError.getItems().get(0).getSource());
        assertEquals(2, importError.getItems().get(0).getLineNumber());
    }
}
