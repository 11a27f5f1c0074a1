/*
 * Runs server-side scripts passed in a DataTypeMap. evalServerScript resolves the engine name (the
 * config default, else groovy) and writes it back into the data. It then sends groovy to
 * evalGroovyScript and other engines to ScriptJava or ScriptXBase. devConsoleEvalServerScript
 * first adds request-context bindings. evalGroovyScript joins import directives, an optional
 * header file, the script and an optional footer file into one source, runs the compiled script
 * with the caller's bindings, and turns a compile error into an exception naming the part and line
 * it came from.
 */
package com.belvenix.rpc;

import com.belvenix.base.Base;
import com.belvenix.base.IScriptSource;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.interfaces.ISpringBeanFactory;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.scripting.ScriptJava;
import com.belvenix.scripting.ScriptXBase;
import com.belvenix.servlet.RequestContext;
import com.belvenix.util.DataTools;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;

import org.apache.commons.collections.LRUMap;
import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.ErrorCollector;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.codehaus.groovy.control.ProcessingUnit;
import org.codehaus.groovy.syntax.SyntaxException;

public class Scripting extends Base {

	protected static Logger log = new Logger(Scripting.class.getName());

	/**
	 * Maps each JSR-223 engine's first registered name to its language name. If that lookup throws
	 * anything, it only checks that a GroovyShell can be built and then adds groovy; if that fails
	 * too, it logs the first error. Entries added before the failure stay in the map.
	 */
	public static Map getAvailableScriptEngines() throws Exception {
		Map scriptEngines = new HashMap();
		try {
			ScriptEngineManager mgr = new ScriptEngineManager();
			List factories = mgr.getEngineFactories();
			for(int i = 0; i < factories.size(); i++) {
				ScriptEngineFactory factory =
					(ScriptEngineFactory) factories.get(i);
				String language = factory.getLanguageName();
				// An engine whose names list is empty makes get(0) throw, which lands in the
				// Groovy fallback below.
				String engineName = (String) factory.getNames().get(0);
				scriptEngines.put(engineName, language);
			}
		} catch (Throwable e) {
			try {
				new GroovyShell();
				scriptEngines.put("groovy", "Groovy");
			} catch (Throwable ee) {
				log.error(
					"Unable to init scripting.  Make sure you're running JDK 1.6+ " +
						"for JSR223 scripting or install Groovy.",
					e
				);
			}
		}
		return scriptEngines;
	}

    /**
     * Shared by all callers through a synchronized wrapper. Keys are the full assembled source
     * text and values the compiled Script classes. Size comes from scripting.groovy.cacheMapSize
     * (default 512), and the least recently used entry is evicted.
     */
    private static Map groovyScriptCache =
        Collections.synchronizedMap(new LRUMap(config.getInt("scripting.groovy.cacheMapSize", 512)));

    /**
     * Reads engineName, script, captureOutput, imports and bindings from the data, plus
     * scriptSource and scriptSourceContext when reporting a compile error. Returns a map holding
     * evalResult, and stdout and stderr only when captureOutput is true. Only compile failures are
     * rewritten; exceptions thrown while the script runs propagate as they are.
     */
    public static RPCResponse evalGroovyScript(DataTypeMap data) throws Exception {
        String engineName = data.getString("engineName");
        String script = data.getString("script");
        boolean captureOutput = data.getBoolean("captureOutput", false);
        StringWriter stdout = new StringWriter();
        StringWriter stderr = new StringWriter();
        List imports = data.getList("imports");
        Map bindings = data.getMap("bindings");
        String importDirectives = getImportDirectives(engineName, imports);
        String header = "";
        String footer = "";
        String headerFilename = config.getPath("script.groovy.header");
        // A header or footer file that is missing or unreadable leaves an empty string, so the
        // script still runs; a read failure is only logged.
        try {
            ISCFile headerFile = new ISCFile(headerFilename);
            if (headerFile.exists())
                header = headerFile.getAsString();
        } catch (Exception e) {
            log.info("Unable to include groovy header: " + headerFilename);
        }
        String footerFilename = config.getPath("script.groovy.footer");
        try {
            ISCFile footerFile = new ISCFile(footerFilename);
            if (footerFile.exists())
                footer= footerFile.getAsString();
        } catch (Exception e) {
            log.info("Unable to include groovy footer: " + footerFilename);
        }

        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        GroovyShell shell = null;
        Class groovyScriptClass = null;
        Script groovyScript = null;
        String scriptToEval = null;
        Object evalResult = null;
        try {
            // A failure to build the shell, such as Groovy classes being absent, is logged and
            // rethrown wrapped in an Exception.
            shell = new GroovyShell(cl);
        } catch (Throwable e) {
            String err = "Unable to init Groovy - is it installed?";
            log.error(err, e);
            throw new Exception(e);
        }
        try {
            // Layout the error mapping below relies on: the import lines, one blank line, the
            // header, a newline, the script, a newline, then the footer.
            scriptToEval = importDirectives + "\n" +
                header + "\n" + script + "\n" + footer;
             // With caching on (the default), a hit skips compilation by instantiating the cached
             // class. A miss compiles the source and stores its class. Because the key is the
             // whole assembled text, any change to imports, header or footer compiles a new class.
             if (config.getBoolean("script.groovy.cacheScripts", true)) {
                groovyScriptClass =
                    (Class) groovyScriptCache.get(scriptToEval);
                if (groovyScriptClass == null) {
                    groovyScript = shell.parse(scriptToEval);
                    groovyScriptCache.put(scriptToEval, groovyScript.getClass());
                } else {
                    groovyScript = (Script) groovyScriptClass.newInstance();
                }
             } else {
                groovyScript = shell.parse(scriptToEval);
             }
             // When captureOutput is set, out and err are bound to auto-flushing writers over the
             // StringWriters read back into the result.
             Binding binding = bindings != null ? new Binding(bindings) : new Binding();
             // captured output: the script's print/println go to the binding's out, err is a writer too
             if (captureOutput) {
                 binding.setVariable("out", new PrintWriter(stdout, true));
                 binding.setVariable("err", new PrintWriter(stderr, true));
             }
             groovyScript.setBinding(binding);
             evalResult = groovyScript.run();

        } catch (CompilationFailedException cfe) {
            // The exception may hold several errors; the first one is mapped
            // back to the part of the assembled script it came from

            ErrorCollector ec = null;
            // The collector comes from the multiple-errors exception or from the processing unit.
            // When neither is available, or it reports no errors, the original exception is
            // rethrown unchanged.
            if (cfe instanceof MultipleCompilationErrorsException) {
                ec = ((MultipleCompilationErrorsException)cfe)
                    .getErrorCollector();
            } else {
                ProcessingUnit pu = cfe.getUnit();
                if (pu == null) {
                    log.warn("Unable to obtain ProcessingUnit to derive " +
                        "script offset");
                    throw cfe;
                }
                ec = pu.getErrorCollector();
            }
            if (ec == null) {
                log.warn("Unable to obtain ErrorCollector to derive script " +
                    "offset");
                throw cfe;
            }

            // Fetch the error count and initialize
            int errorCount = ec.getErrorCount();
            if (errorCount < 1) {
                log.warn("Have error, but errorCount is " + errorCount);
                throw cfe;
            }

            // Count the lines of text in the added or modified fields so we
            // can properly subtract their "line depth" from an error message
            int importDirectivesLines =
                DataTools.countCompleteLines(importDirectives);
            int headerLines = DataTools.countCompleteLines(header);
            int scriptLines = DataTools.countCompleteLines(script);
            // the assembled lines: imports, one empty line, the header and the script each
            // followed by one more line (the joining newline), then the footer

            // Check whether the error references the imports, the header, the
            // user script or the footer, and throw a new exception containing
            // the corrected line info; every branch throws, so only the first
            // error is reported
            for (int i = 0; i < errorCount; i++) {
                SyntaxException se = ec.getSyntaxError(i);
                int line = se.getLine();
                String message = se.getOriginalMessage();
                if (line <= importDirectivesLines) {
                    throw new Exception("Parse error in importDirectives " +
                        "line " + line + ", column " + se.getStartColumn() +
                        ": " + message);
                } else if (line <= importDirectivesLines + 2 + headerLines) {
                    throw new Exception("Parse error in " + headerFilename +
                        " line " + (line - 1 - importDirectivesLines) +
                        ", column " + se.getStartColumn() + ": " + message);
                } else if (line <= importDirectivesLines + 2 + headerLines + 1 +
                    scriptLines) {

                    // This is where we're evaluating the user's script and
                    // referencing it.  Fetch the script source so we can
                    // properly offset our error line
                    IScriptSource scriptSource = (IScriptSource)data.get(
                        "scriptSource");
                    // With a script source, the script is put into its context map (a fresh one
                    // when absent, not stored back in the data). The source's offset is added to
                    // the script-relative line. Failing to get the offset rethrows the original
                    // exception.
                    if (scriptSource != null) {
                        int scriptOffset = -1;
                        Map scriptSourceContext =
                            (Map)data.get("scriptSourceContext");
                         if (scriptSourceContext == null) {
                             scriptSourceContext = new HashMap();
                         }
                         scriptSourceContext.put("script", script);
                        try {
                            scriptOffset =
                                scriptSource.getScriptSourceOffset(
                                scriptSourceContext);
                        } catch (Exception soe) {
                            log.warn("Error obtaining script offset: ",
                                soe.getMessage());
                            throw cfe;
                        }

                        // Calculate the offset and throw a new exception with
                        // the corrected line info
                        throw new Exception("Groovy parse error in " +
                            scriptSource.getScriptSourceName(
                            scriptSourceContext) + " line " +
                            (line - 1 - importDirectivesLines - 1 -
                            headerLines + scriptOffset) + ", column " +
                            se.getStartColumn() + ": " + message);
                    } else {
                        // No source file: the line within the script itself
                        throw new Exception("Groovy parse error in script line " +
                            (line - 1 - importDirectivesLines - 1 - headerLines) +
                            ", column " + se.getStartColumn() + ": " + message);
                    }
                } else {
                    throw new Exception("Parse error in " + footerFilename +
                        " line " +
                        (line - 1 - importDirectivesLines - 1 - headerLines - 1 - scriptLines) +
                        ", column " + se.getStartColumn() + ": " + message);
                }
            }
        }
    	// Reached only after a successful run, since every compile-error path throws.
    	Map result = new HashMap();
    	result.put("evalResult", evalResult);
        if (captureOutput) {
            result.put("stdout", stdout.toString());
            result.put("stderr", stderr.toString());
        }
		return new RPCResponse(result);
    }

	/**
	 * Creates the bindings map when absent and stores it in the data so the engine sees it. Adds
	 * context, request, response, servletContext and log, overwriting any caller bindings of those
	 * names. A Spring bean factory is bound only when the ISpringBeanFactory provider loads; any
	 * exception from that lookup is ignored.
	 */
	public static RPCResponse devConsoleEvalServerScript(
	  RequestContext context, DataTypeMap data) throws Exception {
	  Map bindings = (Map)data.get("bindings");
      if (bindings == null) {
         bindings = new HashMap();
         data.put("bindings", bindings);
      }
      bindings.put("context", context);
      bindings.put("request", context.request);
      bindings.put("response", context.response);
      bindings.put("servletContext", context.servletContext);
      try {
        ISpringBeanFactory beanFactory = (ISpringBeanFactory)
            InterfaceProvider.load("ISpringBeanFactory");
        if (beanFactory != null) {
            bindings.put("beanFactory",
                beanFactory.getBeanFactory(context.servletContext));
        }
      } catch (Exception ignored) {}
      bindings.put("log", log);
      return evalServerScript(data);
    }

	public static RPCResponse evalServerScript(DataTypeMap data) throws Exception {
		// The name is compared case-sensitively, so only lower-case groovy reaches
		// evalGroovyScript; other spellings go to ScriptXBase. The java check ignores case.
		String engineName = data.getString("engineName", config.getString("script.defaultLanguage", "groovy"));
		data.put("engineName", engineName);

        if ("groovy".equals(engineName)) {
            return evalGroovyScript(data);
        }

        // other engines through JSR-223: java snippets in ScriptJava's class wrapper, the rest in
        // ScriptXBase (both map errors back to the script's lines)
        return new RPCResponse("java".equalsIgnoreCase(engineName) ?
            new ScriptJava().eval(data) : new ScriptXBase().eval(data));
	}

	/**
	 * Builds import lines only for groovy, java, ecmascript and js, compared in lower case; any
	 * other engine gets an empty string. Each entry is trimmed, null or blank entries are skipped,
	 * and one trailing semicolon is dropped.
	 */
	private static String getImportDirectives(String engineName,
		List imports) throws Exception {
		String lce = engineName.toLowerCase();
		String importDirectives = "";
		if (imports!=null && (
			lce.equals("groovy") || lce.equals("ecmascript") ||
			lce.equals("js") || lce.equals("java")
			)) {
			for (Iterator i = imports.iterator(); i.hasNext(); ) {
				String imp = (String)i.next();
				if (imp == null)
					continue;
                imp = imp.trim();
                if (imp.equals(""))
                    continue;
                if (imp.endsWith(";"))
                    imp = imp.substring(0, imp.length() - 1);

                // Example: " java.util.*; " becomes "import java.util.*;\n" for groovy or java.
                // For ecmascript or js the trailing ".*" is also removed, giving
                // "importPackage(java.util);\n".
                if (lce.equals("groovy") || lce.equals("java")) {
                    importDirectives += "import " + imp + ";\n";
                } else if (lce.equals("ecmascript") || lce.equals("js")) {
                    if (imp.endsWith(".*"))
                        imp = imp.substring(0, imp.length() - 2);
                    importDirectives += "importPackage(" + imp + ");\n";
                }
			}
		}
		return importDirectives;
	}
}
