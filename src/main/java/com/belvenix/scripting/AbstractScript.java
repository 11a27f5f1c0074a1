package com.belvenix.scripting;

import com.belvenix.base.Base;
import com.belvenix.base.IScriptSource;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base of the server-script evaluators.  configure reads the settings of one evaluation from the
 * data map (engineName, script, imports, bindings, captureOutput, scriptSource,
 * scriptSourceContext), builds the import directives for the engine's language and loads the
 * header and footer files named by the settings script.&lt;engineName&gt;.header and
 * script.&lt;engineName&gt;.footer.  Subclasses create the engine (eval) and run the assembled
 * text importDirectives, header, script, footer (evalScript), returning a Map with evalResult and,
 * when output is captured, stdout and stderr.
 */
public abstract class AbstractScript extends Base {

    private static Logger log = new Logger(AbstractScript.class.getName());

    /**
     * Engine names whose language is JavaScript; their imports become Java.type / importPackage
     * statements.
     */
    private static final List JS_ENGINE_NAMES = Arrays.asList(new String[] {
        "javascript", "js", "ecmascript", "nashorn", "graal.js"
    });

    protected String engineName;
    protected Map bindings;
    protected boolean captureOutput;
    protected String importDirectives;
    protected String header;
    protected String script;
    protected String footer;
    protected String headerFilename;
    protected String footerFilename;

    /**
     * Where the script was defined (an app or DataSource definition), used to report errors
     * against lines of that file; may be null.
     */
    protected IScriptSource scriptSource;
    protected Map scriptSourceContext;
    protected String scriptSourceName;

    /**
     * Reads the settings of one evaluation from data and prepares the script fragments.
     *
     * @param data engineName, script, imports (List or single String), bindings (Map),
     *        captureOutput, scriptSource (IScriptSource), scriptSourceContext (Map)
     * @throws Exception if no engineName is given
     */
    public void configure(DataTypeMap data) throws Exception {
        engineName = data.getString("engineName");
        if (engineName == null || engineName.trim().equals("")) {
            throw new Exception("No script engine named: set the script's language");
        }
        engineName = engineName.trim();
        script = data.getString("script");
        bindings = data.getMap("bindings");
        if (bindings == null) bindings = new HashMap();
        captureOutput = data.getBoolean("captureOutput", false);
        importDirectives = getImportDirectives(data.getList("imports"));

        String lce = engineName.toLowerCase();
        headerFilename = config.getPath("script." + lce + ".header");
        header = loadScriptFile(headerFilename, "header");
        footerFilename = config.getPath("script." + lce + ".footer");
        footer = loadScriptFile(footerFilename, "footer");

        scriptSource = (IScriptSource)data.get("scriptSource");
        scriptSourceContext = (Map)data.get("scriptSourceContext");
        scriptSourceName = null;
        if (scriptSource != null) {
            // IScriptSource finds the script in its definition file by the script's text
            if (scriptSourceContext == null) scriptSourceContext = new HashMap();
            scriptSourceContext.put("script", script);
            try {
                scriptSourceName = scriptSource.getScriptSourceName(scriptSourceContext);
            } catch (Exception e) {
                log.warn("Error obtaining script source name: ", e);
            }
        }
    }

    /**
     * Configures, prepares the engine and evaluates the script.
     *
     * @return evalResult, and stdout and stderr if output capture was requested
     */
    public abstract Map eval(DataTypeMap data) throws Exception;

    /**
     * Evaluates the configured fragments with the prepared engine.
     */
    protected abstract Map evalScript() throws Exception;

    /**
     * The import statements for the engine's language, one a line, placed before the header and
     * script: "import x;" for java and groovy; for JavaScript engines a class becomes
     * "var Name = Java.type("x");" and a package "a.b.*" becomes "importPackage(a.b);" (after
     * loading the engine's compatibility script when importPackage is not defined).  Other
     * languages get no imports.
     *
     * @param imports class or package names ("java.util.*"), a trailing ";" allowed; may be null
     * @return import directive string, "" when there is nothing to import
     */
    public String getImportDirectives(List imports) throws Exception {
        String ret = "";
        if (imports == null) return ret;
        String lce = engineName == null ? "" : engineName.toLowerCase();
        boolean packageImported = false;
        for (Iterator i = imports.iterator(); i.hasNext(); ) {
            Object entry = i.next();
            if (entry == null) continue;
            String imp = entry.toString().trim();
            if (imp.endsWith(";")) imp = imp.substring(0, imp.length() - 1).trim();
            if (imp.equals("")) continue;

            if (lce.equals("java") || lce.equals("groovy")) {
                ret += "import " + imp + ";\n";
            } else if (JS_ENGINE_NAMES.contains(lce)) {
                if (imp.endsWith(".*")) {
                    if (!packageImported) {
                        ret += "if (typeof importPackage == \"undefined\") load(\"nashorn:mozilla_compat.js\");\n";
                        packageImported = true;
                    }
                    ret += "importPackage(" + imp.substring(0, imp.length() - 2) + ");\n";
                } else {
                    ret += "var " + imp.substring(imp.lastIndexOf('.') + 1) + " = Java.type(\"" + imp + "\");\n";
                }
            } else {
                log.warn("Imports are not supported for script engine " + engineName + " - ignoring: " + imp);
            }
        }
        return ret;
    }

    /**
     * The contents of a header or footer file, or null when none is configured or it can't be
     * read.
     */
    private String loadScriptFile(String fileName, String kind) {
        if (fileName == null) return null;
        try {
            ISCFile file = new ISCFile(fileName);
            if (file.exists()) return file.getAsString();
            log.info("Script " + kind + " file not found: " + fileName);
        } catch (Exception e) {
            log.info("Unable to include script " + kind + ": " + fileName);
        }
        return null;
    }
}
