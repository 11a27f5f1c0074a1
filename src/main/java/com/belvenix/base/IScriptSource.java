package com.belvenix.base;

import java.util.Map;

/**
 * The origin of a server script (an app or DataSource definition), so that script errors can
 * be reported against lines of that file.  The context map holds at least "script".
 */
public interface IScriptSource {

    /**
     * The number of lines of the source file before the script, or -1 if unknown.
     */
    public int getScriptSourceOffset(Map scriptSourceContext) throws Exception;

    /**
     * A name of the script's location for messages, e.g. "myApp.app.xml: MyObject.doIt()".
     */
    public String getScriptSourceName(Map scriptSourceContext) throws Exception;
}
