package com.belvenix.scripting;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A server script failed to compile or run.  It names where the script was defined and holds
 * one ScriptExceptionItem per error, with lines mapped back to the script's fragments; the
 * engine's own exception is the cause.
 */
public class ScriptException extends Exception {

    protected String scriptSourceName;
    protected List<ScriptExceptionItem> items;

    public ScriptException(String scriptSourceName, List<ScriptExceptionItem> items, Throwable cause) {
        super(buildMessage(scriptSourceName, items), cause);
        this.scriptSourceName = scriptSourceName;
        this.items = items == null ? new ArrayList<ScriptExceptionItem>() : items;
    }

    public ScriptException(String scriptSourceName, ScriptExceptionItem item, Throwable cause) {
        this(scriptSourceName, singleItem(item), cause);
    }

    /**
     * Where the script was defined, e.g. "myApp.app.xml: MyObject.doIt()"; null if unknown.
     */
    public String getScriptSourceName() {
        return scriptSourceName;
    }

    public List<ScriptExceptionItem> getItems() {
        return items;
    }

    private static List<ScriptExceptionItem> singleItem(ScriptExceptionItem item) {
        List<ScriptExceptionItem> list = new ArrayList<ScriptExceptionItem>();
        if (item != null) list.add(item);
        return list;
    }

    private static String buildMessage(String scriptSourceName, List<ScriptExceptionItem> items) {
        StringBuilder sb = new StringBuilder("Script error");
        if (scriptSourceName != null) sb.append(" in ").append(scriptSourceName);
        if (items != null) {
            for (Iterator<ScriptExceptionItem> i = items.iterator(); i.hasNext(); ) {
                sb.append(items.size() == 1 ? ": " : "\n").append(i.next());
            }
        }
        return sb.toString();
    }
}
