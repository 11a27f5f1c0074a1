package com.belvenix.js;

import com.belvenix.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.openjdk.nashorn.api.tree.Diagnostic;
import org.openjdk.nashorn.api.tree.DiagnosticListener;
import org.openjdk.nashorn.api.tree.Parser;

/**
 * Checks JavaScript source for syntax errors before it goes into an assembled file (see
 * FileAssembler's FileAssembler.syntaxScanComponentFiles setting). The code is parsed as
 * ECMAScript 6 by Nashorn's parser; nothing is run.
 */
public class JSSyntaxScanner {

    private static Logger log = new Logger(JSSyntaxScanner.class.getName());

    private static final String LANGUAGE = "--language=es6";

    public JSSyntaxScanner() {
    }

    /**
     * Parses code, read from fileName, and throws an Exception naming the file, the line and the
     * reason of the first syntax error, followed by the offending line and a caret under the
     * place of the error.
     */
    public void scanJS(String code, String fileName) throws Exception {
        if (code == null) return;
        final List errors = new ArrayList();
        DiagnosticListener listener = new DiagnosticListener() {
            public void report(Diagnostic diagnostic) {
                if (diagnostic.getKind() == Diagnostic.Kind.ERROR) errors.add(diagnostic);
            }
        };
        Parser parser = Parser.create(LANGUAGE);
        try {
            parser.parse(fileName, code, listener);
        } catch (RuntimeException e) {
            // the parser gave up rather than reporting; keep what it says
            if (errors.isEmpty()) throw new Exception("JavaScript syntax error in " + fileName + ": " + e.getMessage(), e);
        }
        if (errors.isEmpty()) {
            log.debug("No syntax errors in " + fileName);
            return;
        }
        Diagnostic error = (Diagnostic)errors.get(0);
        throw new Exception("JavaScript syntax error in " + fileName + " at line " + error.getLineNumber() +
                            ": " + describe(error, fileName));
    }

    // The parser's message starts with "file:line:column " and goes on with the source line and a
    // caret under the error; drop the prefix and keep the rest.
    private static String describe(Diagnostic error, String fileName) {
        String message = error.getMessage();
        if (message == null) return "unparseable code";
        String prefix = fileName + ":" + error.getLineNumber() + ":" + error.getColumnNumber() + " ";
        if (message.startsWith(prefix)) message = message.substring(prefix.length());
        return message;
    }
}
