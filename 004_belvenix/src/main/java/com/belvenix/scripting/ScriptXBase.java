/*
 * Runs a script through a javax.script engine and returns its result in a map, optionally with
 * captured stdout and stderr. eval fixes the call order: configure, then init picks or reuses an
 * engine, then prepareContext builds the context the script sees, then evalScript assembles the
 * text and runs it. When caching is on, one engine is shared per runtime subclass, and compiled
 * scripts are cached on the DataSource under a hash of the assembled text. On failure the
 * exception's stack trace is rewritten so the failing script section and line show up among the
 * Java frames.
 */
package com.belvenix.scripting;

import com.belvenix.base.Config;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.script.SimpleScriptContext;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The main goal of ScriptXBase is to provide script engine agnostic setup and processing.
 */
public class ScriptXBase extends AbstractScript {

    /**
     * One logger shared by every instance and subclass.
     */
    private static Logger log = new Logger(ScriptXBase.class.getName());

    //Used to store ScriptEngine instances to be reused for script engines that support compilation
    static Map<Class, ScriptEngine> reusableEngines = new ConcurrentHashMap<Class, ScriptEngine>();

    //Used to track which registered engine short names have already had their chosen ScriptEngine logged
    static Map<String, Boolean> engineNamesLogged = new HashMap<String, Boolean>();

    /**
     * Global default for script caching, read once at class load from the config key
     * scripting.cache.compilable.scripts, which defaults to true; an operation binding can
     * override it per request in init.
     */
    private static boolean cacheCompilableScripts;

    static {
        Config config = Config.getGlobal();
        cacheCompilableScripts = config.getBoolean("scripting.cache.compilable.scripts", true);
    }
    /**
     * Set by init for each call and read by prepareContext and evalScript, so it holds only after
     * init has run for the current request.
     */
    protected boolean cacheThisScript = true;

    protected ScriptEngine engine;
    protected StringWriter stdout;
    protected StringWriter stderr;

    protected ScriptContext scriptContext;

    /**
     * Per-thread list with one entry per eval call still running on the thread, so nested evals on
     * one thread grow it. fillInStackTrace reads and overwrites its first entry as a frame index.
     */
    protected static final ThreadLocal<List> scriptEvalStackContainer = new ThreadLocal<List>();

    @Override
    public Map eval(DataTypeMap data) throws Exception {

        long startTime = System.nanoTime();

        // configure must come first, because init reads bindings and prepareContext copies them
        // into the script context.
        configure(data);
        long configTime = System.nanoTime() - startTime;

        startTime = System.nanoTime();
        init();
        long initTime = System.nanoTime() - startTime;

        prepareContext();
        startTime = System.nanoTime();

        long prepTime = System.nanoTime() - startTime;

        List scriptEvalStack = scriptEvalStackContainer.get();

        if (scriptEvalStack == null) {
            scriptEvalStack = new ArrayList();
            scriptEvalStackContainer.set(scriptEvalStack);
        }

        // The push here is matched by the pop in the finally block, so the list shrinks back even
        // when evalScript throws.
        scriptEvalStack.add(0);

        try {
            return evalScript();
        }
        finally {
            scriptEvalStack.remove(scriptEvalStack.size()-1);
        }
    }

    /**
     * Drops the engine cached for this runtime class, so the next init builds a new one, and may
     * cache that one again if it is Compilable.
     */
    protected void resetEngine() throws Exception {
        reusableEngines.remove(getClass());
        init();
    }

    /**
     * Alternate names tried, in this order, when a requested JavaScript name finds no engine. A
     * requested name outside this list gets no fallback.
     */
    static List<String> jsEngineNames = new ArrayList<String>() {{
        add("javascript");
        add("Javascript");
        add("JavaScript");
        add("ecmascript");
        add("graal.js");
    }};

    protected void init() throws Exception {

        DSRequest req = (DSRequest) bindings.get("dsRequest");
        DataSource ds = (DataSource) bindings.get("ds");
        if (ds==null) {
            ds = (DataSource) bindings.get("dataSource");
        }
        // Chooses the operation binding for this request. Without a DataSource there is none, and
        // the global default applies.
        DataTypeMap opBinding = ds != null ? ds.getOperationBinding(req) : null;
        cacheThisScript = opBinding != null ? opBinding.getBoolean("useScriptCaching", cacheCompilableScripts) : cacheCompilableScripts;

        if (cacheThisScript) {
            // Engines are cached per runtime class, so different subclasses never share an engine,
            // while every instance of one subclass does.
            ScriptEngine reusableEngine = reusableEngines.get(getClass());
            if (reusableEngine != null) {
                engine = reusableEngine;
                log.debug("Found reusable Engine for scripting environment " + getClass().getSimpleName());
                return;
            } else {
                log.debug("In init(), and there's no reusableEngine");
            }
        }

        ScriptEngineManager factory = null;
        try {
            factory = new ScriptEngineManager();
        } catch (Throwable e) {
            log.error("Unable to init scripting - make sure you are running JDK 1.6+?", e);
            throw new Exception("Unable to init scripting.  Make sure you're running JDK 1.6+");
        }

        String localEngineName = engineName;

        log.info("Initializing scripting engine: " + localEngineName);

        try {
            // A missing engine JAR may surface as an Error, not a null return, so it is wrapped in
            // a checked Exception that names the engine.
            engine = factory.getEngineByName(localEngineName);
        } catch (Error e) {
            log.error("Unable to load engine: " + localEngineName, e);
            throw new Exception("Unable to load engine by name: " + localEngineName+".  "+
                "Please make sure you have the required JARs for this engine in WEB-INF/lib");
        }

        if (engine == null) {
            try {
                engine = factory.getEngineByExtension(localEngineName);
            } catch (Error e) {
                log.error("Unable to load engine: " + localEngineName, e);
                throw new Exception("Unable to load engine by extension: " + localEngineName
                    + ".  Please make sure you have the required JARs for this engine in WEB-INF/lib");
            }
        }

        // If a Javascript engine name was requested but not found, try the alternative Javascript engine names
        if (engine == null) {
            // For example, a request for "javascript" that finds nothing tries "Javascript",
            // "JavaScript", "ecmascript" and then "graal.js", and stops at the first that yields
            // an engine. localEngineName keeps the name that worked, for the logging below.
            int index = jsEngineNames.indexOf(localEngineName);
            if (index != -1) {
                for (int i = 0; i < jsEngineNames.size(); i++) {
                    if (i != index) {
                        localEngineName = jsEngineNames.get(i);
                        try {
                            engine = factory.getEngineByName(localEngineName);
                        } catch (Error e) {
                            log.error("Unable to load engine: " + localEngineName, e);
                            throw new Exception("Unable to load engine by name: " + localEngineName
                                    + " when looking for alternative Javascript engines");
                        }
                        if (engine != null) {
                            log.warn("We could not find a ScriptEngine registered with name '"+engineName+"', using the " +
                                    "engine registered with name '" + localEngineName + "' instead.");
                            break;
                        }
                    }
                }
            }
        }
        if (engine == null) {
            throw new Exception("Unable to load engine by name or extension: " + engineName
                + ".  Please make sure you have the required JARs for this engine in WEB-INF/lib");
        }

        // This only logs which factory serves the short name, once per name for the life of the
        // class; it does not change the chosen engine.
        List<ScriptEngineFactory> factories = factory.getEngineFactories();
        for (int i = 0; i < factories.size(); i++) {
            ScriptEngineFactory seFactory = factories.get(i);
            List<String> engineNames = seFactory.getNames();
            if (engineNames.contains(localEngineName)) {
                if (!Boolean.TRUE.equals(engineNamesLogged.get(localEngineName))) {
                    log.info("Using ScriptEngine '" + seFactory.getEngineName() + "' for registered short name '" + localEngineName
                            + "'");
                    engineNamesLogged.put(localEngineName, Boolean.TRUE);
                }
                break;
            }
        }

        // The engine is cached only when it is Compilable. A caching request on a non-Compilable
        // engine builds a fresh engine on every call.
        if (cacheThisScript && engine instanceof Compilable) {
            log.info("Engine '" + engineName + "' is Compilable, so we can pre-compile scripts and avoid the overhead of recompilation every time a script is eval'd.  However, this requires that the ScriptEngine be the same object from one call to the next, so caching this instance on the class as 'reusableEngine'");
            ScriptEngine existing = reusableEngines.putIfAbsent(getClass(), engine);
            if (existing != null) {
                engine = existing;
            }
        }
    }


    /**
     * Must run after init, because it reads engine.
     */
    protected void prepareContext() throws Exception {

        // A shared engine needs a fresh context and bindings for every call, so one request's
        // values do not leak into the next. Without caching, the engine's own default context is
        // reused.
        if (cacheThisScript) {
            scriptContext = new SimpleScriptContext();
            scriptContext.setBindings(engine.createBindings(), ScriptContext.ENGINE_SCOPE);
        } else {
            scriptContext = engine.getContext();
        }

        if (bindings != null) {
            Iterator i = bindings.keySet().iterator();
            while (i.hasNext()) {
                String key = (String) i.next();
                Object value = bindings.get(key);
                // Every binding goes into ENGINE_SCOPE, so scripts see it under its binding key,
                // for example dsRequest or ds.
                scriptContext.setAttribute(key, value, ScriptContext.ENGINE_SCOPE);
            }
        }

        if (captureOutput) {
            stdout = new StringWriter();
            stderr = new StringWriter();
            scriptContext.setWriter(stdout);
            scriptContext.setErrorWriter(stderr);
        }

        // Setting the context on the engine is what makes the non-compiled engine.eval path in
        // evalScript see these bindings and writers.
        engine.setContext(scriptContext);
    }

    protected ScriptExceptionItem getScriptExceptionItem(ScriptExceptionItem.Type type, int line, String message, int column) {
        int importDirectivesLines = (importDirectives ==  null ? 0 : DataTools.countCompleteLines(importDirectives)) + 1;
        int headerLines = (header == null ? 0 : DataTools.countCompleteLines(header)) + 1;
        int scriptLines = (script == null ? 0 : DataTools.countCompleteLines(script)) + 1;
        int footerLines = (footer == null ? 0 : DataTools.countCompleteLines(footer));

        // A negative line, as used when no line is known, reports an unknown source.
        if (line < 0) {
            return new ScriptExceptionItem(type, "Unknown Source", line,column, message);
        } else if (line <= importDirectivesLines) {
            return new ScriptExceptionItem(type, "importDirectives", line, column, message);
        } else if (line <= importDirectivesLines+headerLines) {
            return new ScriptExceptionItem(type, headerFilename, line-importDirectivesLines, column, message);
        } else if (line <= importDirectivesLines+headerLines+scriptLines) {
            int scriptOffset = -1;
            int scriptLine = line - importDirectivesLines - headerLines;
            int sourceLine = -1;
            if (scriptSource != null) {
                try {
                    scriptOffset = scriptSource.getScriptSourceOffset(scriptSourceContext);
                    // The line in the original source file is filled in only for a positive
                    // offset; otherwise it stays -1, which fillInStackTrace reads as unknown.
                    if (scriptOffset > 0) {
                        sourceLine = scriptLine + scriptOffset;
                    }
                } catch(Exception soe) {
                    log.warn("Error obtaining script offset: ", soe);
                }
            }
            return new ScriptExceptionItem(type, scriptSourceFilename == null ? "script" : scriptSourceFilename, scriptLine,
                    sourceLine, column, message);
        } else {
            return new ScriptExceptionItem(type, footerFilename, line - importDirectivesLines - headerLines -
                scriptLines, column, message);
        }

    }

    /**
     * Rewrites e's stack trace in place and returns the same exception, with one synthetic frame
     * for the script inserted just before the first evalScript frame.
     */
    protected Exception fillInStackTrace(Exception e) {
        ScriptExceptionItem sei = null;
        StackTraceElement previousElement = null;

        List filledStackTrace = new ArrayList();
        boolean alreadyFilledStack = false;

        List scriptEvalStack = scriptEvalStackContainer.get();
        Integer scriptEvalStackIndex = (Integer)scriptEvalStack.get(0);

        //No point doing all this if we already did it
        StackTraceElement[]  stackTraceArray = e.getStackTrace();

        // A stored index only applies to a trace that already holds the script frame it points past.
        if (scriptEvalStackIndex > 0 && (scriptEvalStackIndex > stackTraceArray.length
                || !isScriptFrame(stackTraceArray[scriptEvalStackIndex - 2]))) {
            scriptEvalStackIndex = 0;
        }

        // Frames before the stored index are copied unchanged, and the scan for the evalScript
        // frame starts at that index.
        if (scriptEvalStackIndex > 0) {
            for (int i=0; i < scriptEvalStackIndex.intValue(); i++) {
                StackTraceElement element = stackTraceArray[i];
                filledStackTrace.add(element);
                previousElement = element;
            }
        }

        for (int i=scriptEvalStackIndex; i < stackTraceArray.length; i++) {
            StackTraceElement element = stackTraceArray[i];
            // Matches evalScript on this base class or on the runtime subclass. alreadyFilledStack
            // keeps the synthetic frame to one per trace.
            if ((ScriptXBase.class.getName().equals(element.getClassName()) || getClass().getName().equals(element.getClassName()))  && "evalScript".equals(element.getMethodName()) && !alreadyFilledStack) {
                if (e instanceof javax.script.ScriptException) {
                    javax.script.ScriptException se = (javax.script.ScriptException)e;
                    sei = getScriptExceptionItem(ScriptExceptionItem.Type.RUNTIME, se.getLineNumber(),
                            se.getMessage(), se.getColumnNumber());
                } else {
                    // Other exceptions carry no script line, so the line of the frame just before
                    // the evalScript frame is used, or -1 if that frame is the first in the trace.
                    sei = getScriptExceptionItem(ScriptExceptionItem.Type.RUNTIME,
                            previousElement != null ? previousElement.getLineNumber() : -1, "", -1);
                }

                int sourceLineNumber = sei.getScriptSourceLineNumber();
                if (sourceLineNumber < 0) {
                    // With no known source-file line, the frame shows the section name and the
                    // line within that section. Otherwise the method name carries the script line,
                    // and the line number is the source-file line.
                    filledStackTrace.add(new StackTraceElement(scriptSourceName, "", sei.getSource(), sei.getLineNumber()));
                } else {
                    filledStackTrace.add(new StackTraceElement(scriptSourceName, "scriptLine:" + sei.getLineNumber(), sei.getSource(), sourceLineNumber));
                }
                alreadyFilledStack = true;

                // Stores the position just past the matched frame, counted in the new trace that
                // now holds the extra frame. A later call on this thread starts its scan from
                // there.
                scriptEvalStackIndex = i+2;
                scriptEvalStack.set(0, scriptEvalStackIndex);
            }
            filledStackTrace.add(element);
            previousElement = element;
        }

        StackTraceElement[] filledStackTraceArray = new StackTraceElement[filledStackTrace.size()];
        for (int j=0; j < filledStackTrace.size(); j++) {
            filledStackTraceArray[j] = (StackTraceElement)filledStackTrace.get(j);
        }

        e.setStackTrace(filledStackTraceArray);
        return e;
    }

    private static boolean isScriptFrame(StackTraceElement element) {
        String method = element.getMethodName();
        return "".equals(method) || (method != null && method.startsWith("scriptLine:"));
    }

    static Map<String, CompiledScript> compiledScripts = new HashMap<String, CompiledScript>();

    @Override
    protected Map evalScript() throws Exception {

        String evalScript = null;
        Object evalResult = null;
        DataSource ds = (DataSource)bindings.get("ds");
        if (ds == null) {
            ds = (DataSource) bindings.get("dataSource");
        }

        try {
            // The four parts are joined with newlines; a null part becomes an empty string.
            // getScriptExceptionItem relies on this exact layout to map error lines back.
            evalScript = (importDirectives == null ? "" : importDirectives ) + "\n" +
                    (header == null ? "" : header) + "\n" +
                    (script == null ? "" : script) + "\n" +
                    (footer == null ? "" : footer );

            if (log.isDebugEnabled()) {
                log.debug("Evaluating assembled script:\n" + evalScript);
            } else {
                log.info("Evaluating script:\n" + script);
            }

            if (this.cacheThisScript && ds != null) {

                // The key is a hash of the whole assembled text, so identical text shares one
                // compiled script per DataSource, and any change in header, footer or imports
                // gives a new entry.
                String cacheKey = DigestUtils.md5Hex(evalScript);
                CompiledScript compiledScript = ds.getCompiledScript(cacheKey);

                if (compiledScript != null) {

                    Map javaValues = (Map)bindings.get("values");

                    long start = System.currentTimeMillis();

                    if (log.isDebugEnabled()) {
                        log.debug("Found compiledScript, invoking it");
                    }

                    long startNano = System.nanoTime();
                    // A compiled script runs against the per-call context from prepareContext, not
                    // the engine's default context.
                    evalResult = compiledScript.eval(scriptContext);
                    long endNano = System.nanoTime();

                    log.debug("Script execution elapsed time: " + (System.currentTimeMillis() - start) + "ms");

                } else if (engine instanceof Compilable) {
                    Compilable compilableEngine = (Compilable)engine;

                    log.debug("Did not find compiledScript, but '" + engine.getClass().getSimpleName() + "' is Compilable - compiling and caching script");

                    compiledScript = compilableEngine.compile(evalScript);

                    // The script is cached before its first run, so it stays cached even if that
                    // run throws.
                    ds.cacheCompiledScript(cacheKey, compiledScript);

                    evalResult = compiledScript.eval(scriptContext);
                } else {
                    log.debug("'" + engine.getClass().getSimpleName() + "' is not Compilable, evaluating the script text intepretively");
                    // Caching was requested but the engine cannot compile, so the text is
                    // interpreted on each call.
                    evalResult = engine.eval(evalScript);
                }
            } else {
                if (cacheCompilableScripts) {
                    log.info("Caching switched off for this particular script - evaluating it using its " +
                        "own dedicated ScriptEngine instance");
                }
                evalResult = engine.eval(evalScript, scriptContext);
            }
        } catch (Exception e) {
            // A subclass may return a replacement exception, which is thrown as is. A null return
            // keeps the original and rewrites its stack trace.
            Exception processed = processException(e);

            if (processed != null) {
                throw processed;
            }

            e = fillInStackTrace(e);

            throw e;
        }

        // The evalResult key is always present, possibly null. stdout and stderr are added only
        // when output was captured in prepareContext.
        Map result = new HashMap();
        result.put("evalResult", evalResult);

        if (captureOutput) {
            result.put("stdout", stdout.toString());
            result.put("stderr", stderr.toString());
        }

        return result;
    }

    /**
     * Default hook that leaves every exception to the stack-trace rewrite.
     */
    protected Exception processException(Exception e) {
        return null;
    }
}
