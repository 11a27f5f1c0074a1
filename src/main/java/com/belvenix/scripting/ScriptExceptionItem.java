package com.belvenix.scripting;

/**
 * One error of a server script: the fragment it was found in (importDirectives, a header or
 * footer file, the wrapper, or the script), the line within that fragment, the line in the
 * script's definition file when known, the column, the message and any captured stderr.
 */
public class ScriptExceptionItem {

    protected String source;
    protected int lineNumber;
    protected int scriptSourceLineNumber;
    protected int columnNumber;
    protected String message;
    protected String stderr;

    /**
     * @param source the fragment the error is in
     * @param lineNumber line within the fragment, 1-based
     * @param columnNumber column, or -1 when unknown
     * @param message the error text
     */
    public ScriptExceptionItem(String source, int lineNumber, int columnNumber, String message) {
        this(source, lineNumber, -1, columnNumber, message, null);
    }

    /**
     * @param scriptSourceLineNumber line in the script's definition file, or -1 when unknown
     */
    public ScriptExceptionItem(String source, int lineNumber, int scriptSourceLineNumber,
                               int columnNumber, String message) {
        this(source, lineNumber, scriptSourceLineNumber, columnNumber, message, null);
    }

    /**
     * @param stderr what the script wrote to stderr, or null
     */
    public ScriptExceptionItem(String source, int lineNumber, int scriptSourceLineNumber,
                               int columnNumber, String message, String stderr) {
        this.source = source;
        this.lineNumber = lineNumber;
        this.scriptSourceLineNumber = scriptSourceLineNumber;
        this.columnNumber = columnNumber;
        this.message = message;
        this.stderr = stderr;
    }

    public String getSource() {
        return source;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * The line in the script's definition file, or -1 when unknown.
     */
    public int getScriptSourceLineNumber() {
        return scriptSourceLineNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }

    public String getMessage() {
        return message;
    }

    /**
     * E.g. "script line 3 (source line 42), column 5: cannot find symbol".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder(source == null ? "script" : source);
        if (lineNumber > 0) sb.append(" line ").append(lineNumber);
        if (scriptSourceLineNumber > 0) sb.append(" (source line ").append(scriptSourceLineNumber).append(")");
        if (columnNumber >= 0) sb.append(", column ").append(columnNumber);
        sb.append(": ").append(message == null ? "" : message.trim());
        if (stderr != null && stderr.trim().length() > 0) sb.append("\n").append(stderr.trim());
        return sb.toString();
    }
}
