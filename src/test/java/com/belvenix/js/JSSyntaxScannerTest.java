/*
 * Checks JSSyntaxScanner.scanJS on valid code and on code with an unbalanced parenthesis.
 */
package com.belvenix.js;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class JSSyntaxScannerTest {

    @Test
    public void acceptsValidCodeWithBracesInStringsCommentsAndRegexes() throws Exception {
        // A closing brace sits inside a string, a slash inside a regex literal and a ')' inside a
        // line comment, and none of them may be taken as code.
        new JSSyntaxScanner().scanJS("var a = {x: [1, 2], f: function (b) { return b / 2; }};\n"
                + "var re = /a+b/g; var s = \"}\"; // )\n", "ok.js");
    }

    @Test
    public void reportsTheFileAndLineOfASyntaxError() {
        Exception e = assertThrows(Exception.class, () ->
                new JSSyntaxScanner().scanJS("var a = 1;\nvar b = 2;\nvar c = (a + b;\n", "broken.js"));
        // The opening parenthesis on the third line is never closed, so the message gives that
        // file and line.
        assertTrue(e.getMessage().contains("broken.js at line 3"), e.getMessage());
    }
}
