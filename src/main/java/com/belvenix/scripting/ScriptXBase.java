package com.belvenix.scripting;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class ScriptXBase extends AbstractScript {

    private static Logger log = new Logger(ScriptXBase.class.getName());

    protected ScriptEngine engine;
    protected StringWriter stdout;
    protected StringWriter stderr;
    protected ScriptContext scriptContext;

    /**
     * Configures the script, initializes the engine and context, and evaluates the script.
     *
     * @param data DataTypeMap containing all script variables
     * @return result of script evaluation
     * @throws Exception on compilation error, or error during script exeuction
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map eval(DataTypeMap data) throws Exception {
        // The order matters: init creates the engine, prepareContext needs that engine, and
        // evalScript needs the prepared context.
        configure(data);
        init();
        prepareContext();
        return evalScript();
    }

    /**
     * Initialize Java Scripting engine
     *
     * @throws Exception if a scripting engine can't be initialized with the name provided in engineName
     */
    protected void init() throws Exception {
        Object factory = null;
        try {
            factory = new ScriptEngineManager();
        } catch (Throwable e) {
            // Throwable is caught so that a missing javax.script class surfaces as an Exception
            // here.
            log.error("Unable to init scripting - make sure you are running JDK 1.6+?", e);
            throw new Exception("Unable to init scripting.  Make sure you're running JDK 1.6+");
        }

        log.info("Initializing scripting engine: " + engineName);

        try {
            engine = ((ScriptEngineManager)factory).getEngineByName(engineName);
        } catch (Error e) {
            log.error("Unable to load engine: " + engineName, e);
            throw new Exception("Unable to load engine: " + engineName + ".  Please make sure you have the required JARs for this engine in WEB-INF/lib");
        }

        if (engine == null) {
            throw new Exception("Unable to load engine: " + engineName + ".  Please make sure you have the required JARs for this engine in WEB-INF/lib");
        }
    }

    /**
     * Prepares the ScriptContext from the engine according to the captureOutput parameter,
     * and binds to the specified bindings.
     *
     * @throws Exception on failure to initialize context
     */
    @SuppressWarnings("unchecked")
    protected void prepareContext() throws Exception {
        // Set up context; the engine maintains a default ScriptContext,
        // so make sure to set any and all variables every time!

        scriptContext = engine.getContext();

        // Bindings go into the engine's default context, which is reused across calls, so every
        // value has to be set again on each call.
        if (bindings != null) {
            for (Iterator i = bindings.keySet().iterator(); i.hasNext();) {
                String key = (String)i.next();
                scriptContext.setAttribute(key, bindings.get(key), ScriptContext.ENGINE_SCOPE);
            }
        }
        // When capture is off, stdout and stderr keep any writers already assigned, and the base
        // extractError accepts a null stderr.
        if (captureOutput) {
            stdout = new StringWriter();
            stderr = new StringWriter();
            scriptContext.setWriter(stdout);
            scriptContext.setErrorWriter(stderr);
        }

        // The context being set is the same one taken from the engine, so this mainly makes the
        // binding explicit.
        engine.setContext(scriptContext);
    }

    /**
     * Extract standard JDK ScriptException message.
     *
     * @param se ScriptException to extract data from
     * @return extracted data
     */
    protected Exception extractError(javax.script.ScriptException se) {
        // The engine numbers the lines of the assembled text, in which importDirectives, header
        // and script are each followed by one added newline, so the line is mapped back to the
        // fragment it came from.
        int line = se.getLineNumber();
        int importDirectivesLines = DataTools.countCompleteLines(importDirectives) + 1;
        int headerLines = DataTools.countCompleteLines(header) + 1;
        int scriptLines = DataTools.countCompleteLines(script) + 1;
        String source = "script";
        int sourceLine = -1;
        if (line > 0 && line <= importDirectivesLines) {
            source = "importDirectives";
        } else if (line > 0 && line <= importDirectivesLines + headerLines) {
            source = "header file '" + headerFilename + "'";
            line -= importDirectivesLines;
        } else if (line > importDirectivesLines + headerLines + scriptLines) {
            source = "footer file '" + footerFilename + "'";
            line -= importDirectivesLines + headerLines + scriptLines;
        } else if (line > 0) {
            line -= importDirectivesLines + headerLines;
            if (scriptSource != null) {
                try {
                    int scriptOffset = scriptSource.getScriptSourceOffset(scriptSourceContext);
                    if (scriptOffset > 0) sourceLine = line + scriptOffset;
                } catch (Exception soe) {
                    log.warn("Error obtaining script offset: ", soe);
                }
            }
        }
        return new ScriptException(scriptSourceName,
                new ScriptExceptionItem(source, line, sourceLine, se.getColumnNumber(),
                        se.getMessage(),
                        stderr == null ? null : stderr.getBuffer().toString()), se);
    }

    /**
     * Combines the script fragments and evaluates them.
     *
     * @return a Map containing;
     *         evalResult: result of evaluating the script - whatever the last statement returned in the
     *         script; may be null.
     *
     *         stdout, stderr: the output written to stdout and stderr while the script was
     *         running, present only if output capture was requested.
     *
     * @throws Exception on any processing error
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Map evalScript() throws Exception {

        // Combine all the fragments into a single script

        String evalScript = null;
        Object evalResult = null;

        try {
            // Eval the whole script, bubbling up any errors
            evalScript = (importDirectives == null ? "" : importDirectives) + "\n" +
                    (header == null ? "" : header) + "\n" +
                    (script == null ? "" : script) + "\n" +
                    (footer == null ? "" : footer);
            // Unlike the Java subclass, the result here is the eval return value itself.
            evalResult = engine.eval(evalScript);
        } catch (javax.script.ScriptException se) {
            Exception ex = extractError(se);
            log.error(ex.getMessage());
            throw ex;
        }

        Map result = new HashMap();
        result.put("evalResult", evalResult);

        if (captureOutput) {
            result.put("stdout", stdout.toString());
            result.put("stderr", stderr.toString());
        }
        return result;
    }
}
