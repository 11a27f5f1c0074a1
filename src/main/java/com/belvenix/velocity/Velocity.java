package com.belvenix.velocity;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.ValidationContext;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManager;
import com.belvenix.sql.SQLDataSource;
import com.belvenix.util.DataTools;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.app.event.ReferenceInsertionEventHandler;

/**
 * Velocity (1.7) template evaluation for DataSource operation bindings, DMI method arguments,
 * REST templates, mail templates and SQL clauses.
 * <p>
 * The standard context of a DSRequest holds: everything in the request's template context
 * (which includes what the RPCManager added, such as <code>servletRequest</code> and
 * <code>session</code>), <code>dsRequest</code>, <code>criteria</code>, <code>values</code>,
 * <code>oldValues</code>, <code>rawValue</code> (criteria overlaid with values, never quoted),
 * <code>dataSource</code>, <code>rpcManager</code>, <code>httpParameters</code>,
 * <code>servletRequest</code>, <code>session</code>, <code>userId</code>,
 * <code>currentDate</code>, <code>transactionDate</code>, <code>config</code>,
 * <code>util</code> (DataTools), <code>storedRecord</code> (the stored record with the primary key
 * of rawValue, fetched when first read) and <code>editedRecord</code> (that record with rawValue
 * laid over it).
 */
public class Velocity {

    private static final Logger log = new Logger(Velocity.class.getName());

    private static VelocityEngine engine;

    // a template that is one reference: $a, $!a, ${a.b}, $a.b("x").c
    private static final Pattern SINGLE_REFERENCE = Pattern.compile(
        "\\$!?\\{?[a-zA-Z_][a-zA-Z0-9_\\-]*(\\.[a-zA-Z_][a-zA-Z0-9_]*(\\([^()]*\\))?|\\[[^\\[\\]]*\\])*\\}?");

    /**
     * The shared engine, initialized on first use: log output goes to the "Velocity" log4j
     * category, file templates load from webRoot.
     */
    public static synchronized VelocityEngine getEngine() throws Exception {
        if (engine == null) {
            VelocityEngine newEngine = new VelocityEngine();
            newEngine.setProperty(VelocityEngine.RUNTIME_LOG_LOGSYSTEM_CLASS, "org.apache.velocity.runtime.log.Log4JLogChute");
            newEngine.setProperty("runtime.log.logsystem.log4j.logger", "Velocity");
            String webRoot = Config.getGlobal().getPath("webRoot");
            if (webRoot != null) newEngine.setProperty(VelocityEngine.FILE_RESOURCE_LOADER_PATH, webRoot);
            newEngine.init();
            engine = newEngine;
        }
        return engine;
    }

    /**
     * The standard template context for a DSRequest (see the class comment). The Map is new and
     * may be changed by the caller.
     */
    public static Map getStandardContextMap(DSRequest dsRequest) throws Exception {
        Map context = new HashMap();
        context.put("currentDate", new Date());
        context.put("config", Config.getGlobal());
        context.put("util", new DataTools());
        if (dsRequest == null) return context;

        context.put("dsRequest", dsRequest);
        Map criteria = dsRequest.getCriteria();
        Map values = dsRequest.getValues();
        context.put("criteria", criteria);
        context.put("values", values);
        context.put("oldValues", dsRequest.getOldValues());
        Map rawValue = new LinkedHashMap();
        if (criteria != null) rawValue.putAll(criteria);
        if (values != null) rawValue.putAll(values);
        context.put("rawValue", rawValue);
        context.put("userId", dsRequest.getUserId());

        DataSource ds = null;
        try {
            ds = dsRequest.getDataSource();
        } catch (Exception e) {
            log.debug("No DataSource for the template context: " + e);
        }
        context.put("dataSource", ds);
        context.put("ds", ds);

        RPCManager rpc = dsRequest.getRPCManager();
        if (rpc != null) {
            context.put("rpcManager", rpc);
            context.putAll(rpc.getTemplateContext());
        }

        HttpServletRequest request = dsRequest.getHttpServletRequest();
        if (request != null) {
            Map params = new HashMap();
            for (Iterator i = request.getParameterMap().entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry)i.next();
                String[] paramValues = (String[])entry.getValue();
                params.put(entry.getKey(), paramValues != null && paramValues.length == 1 ? paramValues[0] : paramValues);
            }
            context.put("httpParameters", params);
            context.put("servletRequest", new ServletRequestAttributeMapFacade(request));
            HttpSession session = request.getSession(false);
            if (session != null) context.put("session", new SessionAttributeMapFacade(session));
        }

        if (ds != null) {
            ValidationContext recordContext = new ValidationContext();
            recordContext.setDSRequest(dsRequest);
            recordContext.pushRecord("/", ds, rawValue);
            StoredRecordHandler storedRecord = new StoredRecordHandler(recordContext);
            context.put("storedRecord", storedRecord);
            context.put("editedRecord", new EditedRecordHandler(storedRecord));
        }

        // the request's own template context wins over the defaults above
        context.putAll(dsRequest.getTemplateContext());
        if (context.get("transactionDate") == null) context.put("transactionDate", context.get("currentDate"));
        return context;
    }

    /**
     * Evaluates a template. A template that is a single reference (such as
     * <code>$criteria.ids</code>) gives the referenced object itself, which may be null or not a
     * String; any other template gives its rendered text.
     */
    public static Object evaluate(String template, Map context) throws Exception {
        if (template == null) return null;
        String trimmed = template.trim();
        if (SINGLE_REFERENCE.matcher(trimmed).matches()) {
            String reference = trimmed.replace("$!", "$");
            if (reference.startsWith("${")) reference = "$" + reference.substring(2, reference.length() - 1);
            VelocityContext vContext = new VelocityContext(new HashMap(context));
            vContext.put("__result", null);
            getEngine().evaluate(vContext, new StringWriter(), "evaluate", "#set($__result = " + reference + ")");
            return vContext.get("__result");
        }
        return evaluateAsString(template, context);
    }

    /**
     * Renders a template against the context.
     */
    public static String evaluateAsString(String template, Map context) throws Exception {
        return evaluateAsString(template, context, "template", null, false);
    }

    /**
     * Renders a template against the context.
     *
     * @param name the template's name in log messages
     * @param dataSource the DataSource the text is for (named in log messages)
     * @param autoQuote when true, every inserted value is written as an SQL literal: text quoted
     *  with its quotes doubled, numbers and booleans as they are, dates quoted, collections as
     *  comma-separated literals. References to <code>$rawValue</code> and to the
     *  <code>$default...</code> clause placeholders are inserted unchanged.
     */
    public static String evaluateAsString(String template, Map context, String name, DataSource dataSource,
                                          boolean autoQuote) throws Exception
    {
        if (template == null) return null;
        VelocityContext vContext = new VelocityContext(new HashMap(context));
        if (autoQuote) {
            EventCartridge cartridge = new EventCartridge();
            cartridge.addEventHandler(new SQLQuotingHandler(dataSource));
            cartridge.attachToContext(vContext);
        }
        StringWriter out = new StringWriter();
        String logTag = dataSource != null ? dataSource.getName() + "." + name : name;
        getEngine().evaluate(vContext, out, logTag, template);
        return out.toString();
    }

    /**
     * Writes inserted values as SQL literals.
     */
    private static class SQLQuotingHandler implements ReferenceInsertionEventHandler {

        private final DataSource dataSource;

        SQLQuotingHandler(DataSource dataSource) {
            this.dataSource = dataSource;
        }

        public Object referenceInsert(String reference, Object value) {
            if (value == null) return null;
            String ref = reference.replace("$!", "$").replace("${", "$");
            if (ref.startsWith("$rawValue") || ref.startsWith("$default")) return value;
            return toSQLLiteral(value);
        }

        private String toSQLLiteral(Object value) {
            if (value == null) return "NULL";
            if (value instanceof Number || value instanceof Boolean) return value.toString();
            if (value instanceof Date) {
                String pattern = value instanceof java.sql.Date ? "yyyy-MM-dd"
                               : value instanceof java.sql.Time ? "HH:mm:ss" : "yyyy-MM-dd HH:mm:ss";
                return "'" + new SimpleDateFormat(pattern).format((Date)value) + "'";
            }
            if (value instanceof Collection) {
                StringBuilder buf = new StringBuilder();
                for (Iterator i = ((Collection)value).iterator(); i.hasNext();) {
                    if (buf.length() > 0) buf.append(", ");
                    buf.append(toSQLLiteral(i.next()));
                }
                return buf.toString();
            }
            // text as the database's driver writes it (some databases also escape backslashes)
            if (dataSource instanceof SQLDataSource && ((SQLDataSource)dataSource).getDriver() != null) {
                return ((SQLDataSource)dataSource).getDriver().escapeValue(value.toString());
            }
            return "'" + value.toString().replace("'", "''") + "'";
        }
    }
}
