package com.belvenix.js;

import com.belvenix.base.Config;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.ValidationContext;
import com.belvenix.log.Logger;
import com.belvenix.util.ISCDate;
import com.belvenix.util.ISCTime;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;

/**
 * Translates Java objects to JavaScript (or strict JSON) text, and JavaScript/JSON text back to
 * Java objects.
 * <p>
 * Output: Maps become object literals, Collections, Iterators and arrays become array literals,
 * Strings, Numbers and Booleans become literals, Dates become <code>new Date(ms)</code> (logical
 * dates <code>Date.parseServerDate(y,m,d)</code>, logical times
 * <code>isc.Time.createLogicalTime(h,m,s,ms)</code>) or, in strict JSON mode, ISO strings. A Map
 * carrying <code>__autoConstruct</code> (as definitions parsed from XML do) and every DataSource
 * are written as <code>isc.ClassName.create({...})</code>; at the top level such a statement is
 * closed with ";" so that several of them can follow each other. Objects implementing IToJSON
 * write themselves, JSONFilters are written through their bean filter and other beans through
 * their bean properties.
 * <p>
 * Input: JSON and JavaScript literals (unquoted and single-quoted keys, single-quoted strings,
 * comments, trailing commas, <code>undefined</code>), the date forms above, and
 * <code>isc.ClassName.create({...})</code>, which gives a Map with <code>__autoConstruct</code>.
 * Function literals are kept as their source text.
 * <p>
 * An instance holds settings and is not thread-safe: instance() and get() return a fresh one.
 */
public class JSTranslater {

    private static final Logger log = new Logger(JSTranslater.class.getName());

    /** Key under which parsed definitions carry the class the client creates them with. */
    public static final String AUTO_CONSTRUCT = "__autoConstruct";

    private static final Set reservedWords = new HashSet(Arrays.asList(new String[] {
        "break", "case", "catch", "class", "const", "continue", "debugger", "default", "delete",
        "do", "else", "enum", "export", "extends", "false", "finally", "for", "function", "if",
        "implements", "import", "in", "instanceof", "interface", "let", "new", "null", "package",
        "private", "protected", "public", "return", "static", "super", "switch", "this", "throw",
        "true", "try", "typeof", "var", "void", "while", "with", "yield", "undefined", "NaN",
        "Infinity", "eval", "arguments"
    }));

    protected boolean strictJSON = false;
    protected boolean prettyPrint = false;
    protected boolean spaceAfterColon = false;
    protected boolean omitNullMapValues = false;
    protected boolean quoteForTextArea = false;
    protected boolean writeXMLSchemaDate = false;
    protected boolean obfuscation = false;
    protected Locale locale;
    protected ValidationContext typeLookupVC;
    protected String enumTranslateStrategy;
    protected String enumOrdinalProperty;
    protected String enumConstantProperty;

    // state of the current translation; kept on the instance because IToJSON objects call back
    // into toJS with the same translater
    private int depth = 0;
    private int entryCount = 0;
    private IdentityHashMap inProgress;
    private String pendingConstructor;

    public JSTranslater() {
    }

    /**
     * A new translater with default settings.
     */
    public static JSTranslater instance() {
        return new JSTranslater();
    }

    /**
     * Same as instance().
     */
    public static JSTranslater get() {
        return new JSTranslater();
    }

    /**
     * A new translater in strict JSON mode.
     */
    public static JSTranslater strict() {
        return new JSTranslater().strictJSONMode();
    }

    // Settings
    // ---------------------------------------------------------------------------------------

    /**
     * Writes strict JSON: every key quoted, no constructors, dates as ISO strings.
     */
    public JSTranslater strictJSONMode() {
        strictJSON = true;
        return this;
    }

    /**
     * Output on several lines, indented by depth.
     */
    public JSTranslater enablePrettyPrinting(boolean value) {
        prettyPrint = value;
        return this;
    }

    /**
     * Writes ": " instead of ":" between keys and values.
     */
    public JSTranslater spaceAfterColon(boolean value) {
        spaceAfterColon = value;
        return this;
    }

    /**
     * Map entries whose value is null are left out.
     */
    public JSTranslater omitNullMapValues(boolean value) {
        omitNullMapValues = value;
        return this;
    }

    /**
     * The output is to be placed in an HTML textarea: '&amp;', '&lt;' and '&gt;' in strings are
     * written as unicode escapes so that the HTML parser leaves them alone.
     */
    public JSTranslater quoteForTextArea() {
        quoteForTextArea = true;
        return this;
    }

    /**
     * Dates are written as XML Schema strings (yyyy-MM-dd'T'HH:mm:ss.SSS'Z' in UTC, logical dates
     * yyyy-MM-dd, logical times HH:mm:ss) even outside strict JSON mode.
     */
    public JSTranslater setWriteXMLSchemaDate(boolean value) {
        writeXMLSchemaDate = value;
        return this;
    }

    /**
     * With obfuscation on the output is always compact: pretty printing is ignored.
     */
    public JSTranslater setObfuscation(boolean value) {
        obfuscation = value;
        return this;
    }

    /**
     * The locale used to resolve <code>$i18n.key</code> strings against the resource bundle named
     * by the config setting <code>i18n.resourceBundle</code>.
     */
    public JSTranslater setLocale(Locale locale) {
        this.locale = locale;
        return this;
    }

    /**
     * A ValidationContext passed to bean filters and used to find the DataSource (by the bean's
     * simple class name) through which plain beans are serialized.
     */
    public JSTranslater setTypeLookupVC(ValidationContext vc) {
        typeLookupVC = vc;
        return this;
    }

    /**
     * How enums are written: "string" (the constant name, the default), "ordinal" (the
     * ordinal) or "bean" (the bean properties plus the constant name under
     * enumConstantProperty and, when set, the ordinal under enumOrdinalProperty).
     */
    public JSTranslater setEnumTranslateStrategy(String strategy) {
        enumTranslateStrategy = strategy;
        return this;
    }

    public JSTranslater setEnumOrdinalProperty(String property) {
        enumOrdinalProperty = property;
        return this;
    }

    public JSTranslater setEnumConstantProperty(String property) {
        enumConstantProperty = property;
        return this;
    }

    // Java to JavaScript
    // ---------------------------------------------------------------------------------------

    /**
     * The JavaScript (or JSON) text for obj.
     */
    public String toJS(Object obj) throws UnconvertableException {
        StringWriter out = new StringWriter();
        try {
            toJS(obj, out);
        } catch (IOException e) {
            // a StringWriter does not throw
            throw new UnconvertableException(e.toString());
        }
        return out.toString();
    }

    /**
     * Writes the JavaScript (or JSON) text for obj to out.
     */
    public void toJS(Object obj, Writer out) throws UnconvertableException, IOException {
        if (entryCount == 0) inProgress = new IdentityHashMap();
        entryCount++;
        try {
            write(obj, out);
        } finally {
            entryCount--;
            if (entryCount == 0) {
                inProgress = null;
                pendingConstructor = null;
                depth = 0;
            }
        }
    }

    /**
     * Writes <code>var name = &lt;obj&gt;;</code> followed by a newline.
     */
    public void toJSVariable(Object obj, String name, Writer out) throws UnconvertableException, IOException {
        out.write("var " + name + " = ");
        // one level deeper, so that a constructor call is not closed on its own
        int savedDepth = depth;
        depth++;
        try {
            toJS(obj, out);
        } finally {
            depth = savedDepth;
        }
        out.write(";\n");
    }

    private void write(Object obj, Writer out) throws UnconvertableException, IOException {
        if (obj == null) {
            out.write("null");
        } else if (obj instanceof String) {
            writeString(resolveI18n((String)obj), out);
        } else if (obj instanceof Character || obj instanceof StringBuffer || obj instanceof StringBuilder) {
            writeString(obj.toString(), out);
        } else if (obj instanceof Boolean) {
            out.write(obj.toString());
        } else if (obj instanceof Number) {
            writeNumber((Number)obj, out);
        } else if (obj instanceof Date) {
            writeDate((Date)obj, out);
        } else if (obj instanceof DataSource && !strictJSON) {
            // a DataSource definition is created on the client; its toJSON writes the masked
            // config, which becomes the argument of the constructor call
            pendingConstructor = "DataSource";
            ((IToJSON)obj).toJSON(out, this);
            pendingConstructor = null;
        } else if (obj instanceof IToJSON) {
            ((IToJSON)obj).toJSON(out, this);
        } else if (obj instanceof JSONFilter) {
            write(applyFilter((JSONFilter)obj), out);
        } else if (obj instanceof Map) {
            writeMap((Map)obj, out);
        } else if (obj instanceof Collection) {
            writeList(((Collection)obj).iterator(), obj, out);
        } else if (obj instanceof Iterator) {
            writeList((Iterator)obj, obj, out);
        } else if (obj.getClass().isArray()) {
            List list = new ArrayList();
            for (int i = 0; i < Array.getLength(obj); i++) list.add(Array.get(obj, i));
            writeList(list.iterator(), obj, out);
        } else if (obj instanceof Enum) {
            writeEnum((Enum)obj, out);
        } else if (obj instanceof Class) {
            writeString(((Class)obj).getName(), out);
        } else if (obj instanceof Locale || obj instanceof TimeZone || obj instanceof java.util.UUID
                   || obj instanceof java.net.URL || obj instanceof java.net.URI || obj instanceof java.io.File) {
            writeString(obj instanceof TimeZone ? ((TimeZone)obj).getID() : obj.toString(), out);
        } else if (obj instanceof Throwable) {
            writeString(obj.toString(), out);
        } else {
            if (inProgress.containsKey(obj)) {
                log.warn("Cyclic reference to a " + obj.getClass().getName() + " - written as null");
                out.write("null");
                return;
            }
            inProgress.put(obj, obj);
            try {
                writeMap(beanToMap(obj), out);
            } finally {
                inProgress.remove(obj);
            }
        }
    }

    private Object applyFilter(JSONFilter filter) throws UnconvertableException {
        Object data = filter.getObj();
        IBeanFilter beanFilter = filter.getBeanFilter();
        if (beanFilter == null || data == null) return data;
        if (data instanceof Collection || data instanceof Iterator || data.getClass().isArray()) {
            Iterator items;
            if (data instanceof Collection) items = ((Collection)data).iterator();
            else if (data instanceof Iterator) items = (Iterator)data;
            else {
                List list = new ArrayList();
                for (int i = 0; i < Array.getLength(data); i++) list.add(Array.get(data, i));
                items = list.iterator();
            }
            List result = new ArrayList();
            while (items.hasNext()) result.add(filterOne(beanFilter, items.next()));
            return result;
        }
        return filterOne(beanFilter, data);
    }

    private Object filterOne(IBeanFilter beanFilter, Object item) throws UnconvertableException {
        // simple values are not beans and pass through unchanged
        if (item == null || item instanceof String || item instanceof Number || item instanceof Boolean
            || item instanceof Date || item instanceof Enum || item instanceof Collection) {
            return item;
        }
        try {
            return beanFilter.filter(item, typeLookupVC);
        } catch (Exception e) {
            UnconvertableException uce = new UnconvertableException("Bean filter " + beanFilter.getClass().getName()
                + " failed on a " + item.getClass().getName() + ": " + e);
            uce.initCause(e);
            throw uce;
        }
    }

    private Map beanToMap(Object bean) throws UnconvertableException {
        if (typeLookupVC != null) {
            DataSource ds = null;
            try {
                ds = typeLookupVC.getType(bean.getClass().getSimpleName());
            } catch (Exception ignore) {
                // no DataSource for this class
            }
            if (ds != null) return ds.getProperties(bean);
        }
        Map result = new LinkedHashMap();
        try {
            BeanInfo info = Introspector.getBeanInfo(bean.getClass(), Object.class);
            PropertyDescriptor[] props = info.getPropertyDescriptors();
            for (int i = 0; i < props.length; i++) {
                Method getter = props[i].getReadMethod();
                if (getter == null || getter.getParameterCount() != 0) continue;
                try {
                    getter.setAccessible(true);
                } catch (RuntimeException notAccessible) {
                    // public getter of a public class still works
                }
                result.put(props[i].getName(), getter.invoke(bean));
            }
        } catch (Exception e) {
            UnconvertableException uce = new UnconvertableException("Unable to read the bean properties of a "
                + bean.getClass().getName() + ": " + e);
            uce.initCause(e);
            throw uce;
        }
        return result;
    }

    private void writeEnum(Enum value, Writer out) throws UnconvertableException, IOException {
        if ("ordinal".equals(enumTranslateStrategy)) {
            out.write(String.valueOf(value.ordinal()));
        } else if ("bean".equals(enumTranslateStrategy)) {
            Map map = beanToMap(value);
            map.remove("declaringClass");
            map.put(enumConstantProperty != null ? enumConstantProperty : "_constant", value.name());
            if (enumOrdinalProperty != null) map.put(enumOrdinalProperty, value.ordinal());
            writeMap(map, out);
        } else {
            writeString(value.name(), out);
        }
    }

    private void writeMap(Map map, Writer out) throws UnconvertableException, IOException {
        if (inProgress.containsKey(map)) {
            log.warn("Cyclic reference to a " + map.getClass().getName() + " - written as null");
            out.write("null");
            return;
        }
        inProgress.put(map, map);

        String constructor = null;
        if (!strictJSON) {
            Object auto = map.get(AUTO_CONSTRUCT);
            if (auto instanceof String && isJSIdentifier((String)auto)) constructor = (String)auto;
            else if (pendingConstructor != null) constructor = pendingConstructor;
        }
        pendingConstructor = null;
        boolean topLevel = depth == 0;
        if (constructor != null) out.write("isc." + constructor + ".create(");

        out.write("{");
        depth++;
        boolean first = true;
        for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            Object key = entry.getKey();
            Object value = entry.getValue();
            if (AUTO_CONSTRUCT.equals(key) && constructor != null) continue;
            if (value == null && omitNullMapValues) continue;
            if (!first) out.write(",");
            first = false;
            newLine(out);
            writeKey(String.valueOf(key), out);
            out.write(spaceAfterColon ? ": " : ":");
            write(value, out);
        }
        depth--;
        if (!first) newLine(out);
        out.write("}");

        if (constructor != null) {
            out.write(")");
            if (topLevel) out.write(";\n");
        }
        inProgress.remove(map);
    }

    private void writeList(Iterator items, Object identity, Writer out) throws UnconvertableException, IOException {
        if (inProgress.containsKey(identity)) {
            log.warn("Cyclic reference to a " + identity.getClass().getName() + " - written as null");
            out.write("null");
            return;
        }
        inProgress.put(identity, identity);
        pendingConstructor = null;
        out.write("[");
        depth++;
        boolean first = true;
        while (items.hasNext()) {
            if (!first) out.write(",");
            first = false;
            newLine(out);
            write(items.next(), out);
        }
        depth--;
        if (!first) newLine(out);
        out.write("]");
        inProgress.remove(identity);
    }

    private void newLine(Writer out) throws IOException {
        if (!prettyPrint || obfuscation) return;
        out.write("\n");
        for (int i = 0; i < depth; i++) out.write("    ");
    }

    private void writeKey(String key, Writer out) throws IOException {
        if (!strictJSON && isJSIdentifier(key) && !reservedWords.contains(key)) out.write(key);
        else writeString(key, out);
    }

    private void writeNumber(Number value, Writer out) throws IOException {
        if (value instanceof Double || value instanceof Float) {
            double d = value.doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                if (strictJSON) out.write("null");
                else out.write(Double.isNaN(d) ? "NaN" : (d > 0 ? "Infinity" : "-Infinity"));
                return;
            }
            if (d == Math.rint(d) && Math.abs(d) < 1e15) {
                out.write(String.valueOf((long)d));
                return;
            }
            out.write(value instanceof Float ? Float.toString(value.floatValue()) : Double.toString(d));
        } else if (value instanceof BigDecimal) {
            out.write(((BigDecimal)value).toPlainString());
        } else {
            out.write(value.toString());
        }
    }

    private void writeDate(Date date, Writer out) throws IOException {
        boolean logicalDate = date instanceof ISCDate || date instanceof java.sql.Date;
        boolean logicalTime = date instanceof ISCTime || date instanceof java.sql.Time;
        if (strictJSON || writeXMLSchemaDate) {
            SimpleDateFormat format;
            if (logicalDate) format = new SimpleDateFormat("yyyy-MM-dd");
            else if (logicalTime) format = new SimpleDateFormat("HH:mm:ss");
            else {
                format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            writeString(format.format(date), out);
            return;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        if (logicalDate) {
            out.write("Date.parseServerDate(" + cal.get(Calendar.YEAR) + "," + cal.get(Calendar.MONTH) + ","
                      + cal.get(Calendar.DAY_OF_MONTH) + ")");
        } else if (logicalTime) {
            out.write("isc.Time.createLogicalTime(" + cal.get(Calendar.HOUR_OF_DAY) + "," + cal.get(Calendar.MINUTE)
                      + "," + cal.get(Calendar.SECOND) + "," + cal.get(Calendar.MILLISECOND) + ")");
        } else {
            out.write("new Date(" + date.getTime() + ")");
        }
    }

    private void writeString(String value, Writer out) throws IOException {
        StringBuilder buf = new StringBuilder(value.length() + 2);
        buf.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"': buf.append("\\\""); break;
                case '\\': buf.append("\\\\"); break;
                case '\n': buf.append("\\n"); break;
                case '\r': buf.append("\\r"); break;
                case '\t': buf.append("\\t"); break;
                case '\b': buf.append("\\b"); break;
                case '\f': buf.append("\\f"); break;
                case '/':
                    // "</script>" inside a string would end an enclosing script block
                    if (i > 0 && value.charAt(i - 1) == '<') buf.append("\\/");
                    else buf.append(c);
                    break;
                case '<': case '>': case '&':
                    if (quoteForTextArea) appendUnicodeEscape(buf, c);
                    else buf.append(c);
                    break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') appendUnicodeEscape(buf, c);
                    else buf.append(c);
            }
        }
        buf.append('"');
        out.write(buf.toString());
    }

    private static void appendUnicodeEscape(StringBuilder buf, char c) {
        String hex = Integer.toHexString(c);
        buf.append("\\u");
        for (int j = hex.length(); j < 4; j++) buf.append('0');
        buf.append(hex);
    }

    private String resolveI18n(String value) {
        if (locale == null || !value.startsWith("$i18n.")) return value;
        String key = value.substring("$i18n.".length());
        String bundleName = Config.getGlobal().getString("i18n.resourceBundle", null);
        if (bundleName == null || key.length() == 0) return value;
        try {
            return ResourceBundle.getBundle(bundleName, locale).getString(key);
        } catch (MissingResourceException e) {
            log.debug("No message for '" + key + "' in bundle " + bundleName + " for locale " + locale);
            return value;
        }
    }

    /**
     * Whether c may start a JavaScript identifier.
     */
    public static boolean isJSIdentifierStart(char c) {
        return c == '$' || c == '_' || Character.isUnicodeIdentifierStart(c);
    }

    /**
     * Whether c may appear in a JavaScript identifier after its first character.
     */
    public static boolean isJSIdentifierPart(char c) {
        return c == '$' || c == '_' || c == '\u200C' || c == '\u200D'
            || (Character.isUnicodeIdentifierPart(c) && !Character.isIdentifierIgnorable(c));
    }

    private static boolean isJSIdentifier(String s) {
        if (s.length() == 0 || !isJSIdentifierStart(s.charAt(0))) return false;
        for (int i = 1; i < s.length(); i++) {
            if (!isJSIdentifierPart(s.charAt(i))) return false;
        }
        return true;
    }

    // JavaScript to Java
    // ---------------------------------------------------------------------------------------

    /**
     * Parses one JavaScript/JSON value: Maps, Lists, Strings, Integers/Longs/Doubles, Booleans,
     * null and Dates. Surrounding parentheses and a trailing ';' are allowed.
     */
    public Object fromJS(String js) throws Exception {
        if (js == null) return null;
        Parser parser = new Parser(js);
        parser.skipSpace();
        if (parser.atEnd()) return null;
        Object result = parser.parseValue();
        parser.skipSpace();
        while (parser.peek() == ';') {
            parser.pos++;
            parser.skipSpace();
        }
        if (!parser.atEnd()) throw parser.error("Unexpected text after the value");
        return result;
    }

    /**
     * Parses a JavaScript file of definitions into a Map from names to values. Handled
     * statements: <code>[var|let|const] name = value;</code> (dotted names keep the whole name),
     * and bare <code>isc.ClassName.create({...})</code> calls, stored under their ID (or name)
     * property.
     */
    private Object fromJSMap(String js) throws Exception {
        Map result = new LinkedHashMap();
        Parser parser = new Parser(js);
        int unnamed = 0;
        while (true) {
            parser.skipSpace();
            if (parser.atEnd()) break;
            if (parser.peek() == ';') {
                parser.pos++;
                continue;
            }
            int start = parser.pos;
            String word = parser.readDottedName();
            if (word == null) throw parser.error("Expected a variable definition");
            if ("var".equals(word) || "let".equals(word) || "const".equals(word)) {
                parser.skipSpace();
                start = parser.pos;
                word = parser.readDottedName();
                if (word == null) throw parser.error("Expected a variable name");
            }
            parser.skipSpace();
            if (parser.peek() == '=') {
                parser.pos++;
                result.put(word, parser.parseValue());
            } else {
                // an expression statement such as isc.DataSource.create({...})
                parser.pos = start;
                Object value = parser.parseValue();
                Object name = null;
                if (value instanceof Map) {
                    name = ((Map)value).get("ID");
                    if (name == null) name = ((Map)value).get("name");
                }
                result.put(name != null ? name.toString() : "__unnamed" + (unnamed++), value);
            }
        }
        return result;
    }

    public Object fromJSMap(Reader reader) throws Exception {
        return fromJSMap(readAll(reader));
    }

    public Object fromJSMap(InputStream in) throws Exception {
        return fromJSMap(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    private static String readAll(Reader reader) throws IOException {
        StringBuilder buf = new StringBuilder();
        char[] chunk = new char[8192];
        int n;
        while ((n = reader.read(chunk)) != -1) buf.append(chunk, 0, n);
        return buf.toString();
    }

    /**
     * Recursive-descent parser over the whole text.
     */
    private static class Parser {
        final String text;
        int pos = 0;

        Parser(String text) {
            this.text = text;
        }

        boolean atEnd() {
            return pos >= text.length();
        }

        char peek() {
            return pos < text.length() ? text.charAt(pos) : '\0';
        }

        Exception error(String message) {
            int line = 1, col = 1;
            for (int i = 0; i < pos && i < text.length(); i++) {
                if (text.charAt(i) == '\n') { line++; col = 1; } else col++;
            }
            int end = Math.min(text.length(), pos + 40);
            return new Exception(message + " at line " + line + ", column " + col
                                 + (pos < text.length() ? " near '" + text.substring(pos, end) + "'" : " (end of input)"));
        }

        void skipSpace() {
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (Character.isWhitespace(c) || c == '\uFEFF' || c == '\u00A0') {
                    pos++;
                } else if (c == '/' && pos + 1 < text.length() && text.charAt(pos + 1) == '/') {
                    while (pos < text.length() && text.charAt(pos) != '\n') pos++;
                } else if (c == '/' && pos + 1 < text.length() && text.charAt(pos + 1) == '*') {
                    int end = text.indexOf("*/", pos + 2);
                    pos = end < 0 ? text.length() : end + 2;
                } else {
                    break;
                }
            }
        }

        void expect(char c) throws Exception {
            skipSpace();
            if (peek() != c) throw error("Expected '" + c + "'");
            pos++;
        }

        String readIdentifier() {
            if (pos >= text.length() || !isJSIdentifierStart(text.charAt(pos))) return null;
            int start = pos++;
            while (pos < text.length() && isJSIdentifierPart(text.charAt(pos))) pos++;
            return text.substring(start, pos);
        }

        String readDottedName() {
            String name = readIdentifier();
            if (name == null) return null;
            while (peek() == '.' && pos + 1 < text.length() && isJSIdentifierStart(text.charAt(pos + 1))) {
                pos++;
                name = name + "." + readIdentifier();
            }
            return name;
        }

        Object parseValue() throws Exception {
            skipSpace();
            if (atEnd()) throw error("Expected a value");
            char c = peek();
            if (c == '{') return parseObject();
            if (c == '[') return parseArray();
            if (c == '"' || c == '\'' || c == '`') return parseString();
            if (c == '(') {
                pos++;
                Object value = parseValue();
                expect(')');
                return value;
            }
            if (c == '-' || c == '+' || c == '.' || (c >= '0' && c <= '9')) return parseNumber();
            String name = readDottedName();
            if (name == null) throw error("Unexpected character '" + c + "'");
            return parseNamed(name);
        }

        Object parseNamed(String name) throws Exception {
            if ("true".equals(name)) return Boolean.TRUE;
            if ("false".equals(name)) return Boolean.FALSE;
            if ("null".equals(name) || "undefined".equals(name)) return null;
            if ("NaN".equals(name)) return Double.valueOf(Double.NaN);
            if ("Infinity".equals(name)) return Double.valueOf(Double.POSITIVE_INFINITY);
            if ("function".equals(name)) return parseFunction(pos - name.length());
            if ("new".equals(name)) {
                skipSpace();
                String type = readDottedName();
                if (type == null) throw error("Expected a constructor after 'new'");
                List args = parseArguments(true);
                if ("Date".equals(type)) return makeDate(args);
                if ("Array".equals(type)) return args.size() == 1 && args.get(0) instanceof Number ? new ArrayList() : args;
                if ("Object".equals(type)) return new LinkedHashMap();
                if ("String".equals(type)) return args.isEmpty() ? "" : String.valueOf(args.get(0));
                if ("Number".equals(type) || "Boolean".equals(type)) return args.isEmpty() ? null : args.get(0);
                throw error("Unsupported constructor '" + type + "'");
            }
            skipSpace();
            if (peek() != '(') throw error("Unsupported identifier '" + name + "'");
            List args = parseArguments(false);
            if ("Date.parseServerDate".equals(name) || "Date.createLogicalDate".equals(name)) {
                Calendar cal = Calendar.getInstance();
                cal.clear();
                cal.set(intArg(args, 0), intArg(args, 1), intArg(args, 2));
                return new ISCDate(cal.getTimeInMillis());
            }
            if ("isc.Time.createLogicalTime".equals(name) || "Date.createLogicalTime".equals(name)) {
                Calendar cal = Calendar.getInstance();
                cal.clear();
                cal.set(1970, 0, 1, intArg(args, 0), intArg(args, 1), intArg(args, 2));
                cal.set(Calendar.MILLISECOND, intArg(args, 3));
                return new ISCTime(cal.getTimeInMillis());
            }
            if ("isc.Time.parseInput".equals(name) && !args.isEmpty()) {
                return new ISCTime(java.sql.Time.valueOf(String.valueOf(args.get(0))).getTime());
            }
            if (name.startsWith("isc.") && name.endsWith(".create")) {
                String className = name.substring(4, name.length() - ".create".length());
                Map result = new LinkedHashMap();
                result.put(AUTO_CONSTRUCT, className);
                for (Iterator i = args.iterator(); i.hasNext();) {
                    Object arg = i.next();
                    if (arg instanceof Map) result.putAll((Map)arg);
                }
                return result;
            }
            throw error("Unsupported call '" + name + "(...)'");
        }

        int intArg(List args, int index) {
            if (index >= args.size() || !(args.get(index) instanceof Number)) return 0;
            return ((Number)args.get(index)).intValue();
        }

        Date makeDate(List args) throws Exception {
            if (args.isEmpty()) return new Date();
            if (args.size() == 1) {
                Object arg = args.get(0);
                if (arg instanceof Number) return new Date(((Number)arg).longValue());
                return parseDateString(String.valueOf(arg));
            }
            Calendar cal = Calendar.getInstance();
            cal.clear();
            cal.set(intArg(args, 0), intArg(args, 1), args.size() > 2 ? intArg(args, 2) : 1,
                    intArg(args, 3), intArg(args, 4), intArg(args, 5));
            cal.set(Calendar.MILLISECOND, intArg(args, 6));
            return cal.getTime();
        }

        Date parseDateString(String s) throws Exception {
            String[] patterns = {
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS",
                "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd",
                "EEE MMM dd yyyy HH:mm:ss 'GMT'Z", "EEE, dd MMM yyyy HH:mm:ss z"
            };
            for (int i = 0; i < patterns.length; i++) {
                SimpleDateFormat format = new SimpleDateFormat(patterns[i], Locale.US);
                format.setLenient(false);
                java.text.ParsePosition position = new java.text.ParsePosition(0);
                Date date = format.parse(s, position);
                if (date != null && position.getIndex() == s.length()) return date;
            }
            throw error("Unparseable date '" + s + "'");
        }

        List parseArguments(boolean optional) throws Exception {
            skipSpace();
            List args = new ArrayList();
            if (peek() != '(') {
                if (optional) return args;
                throw error("Expected '('");
            }
            pos++;
            skipSpace();
            if (peek() == ')') {
                pos++;
                return args;
            }
            while (true) {
                args.add(parseValue());
                skipSpace();
                if (peek() == ',') {
                    pos++;
                    continue;
                }
                if (peek() == ')') {
                    pos++;
                    return args;
                }
                throw error("Expected ',' or ')' in an argument list");
            }
        }

        String parseFunction(int start) throws Exception {
            int open = text.indexOf('{', pos);
            if (open < 0) throw error("Function without a body");
            pos = open;
            skipBalanced('{', '}');
            return text.substring(start, pos);
        }

        void skipBalanced(char open, char close) throws Exception {
            int level = 0;
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (c == '"' || c == '\'' || c == '`') {
                    parseString();
                    continue;
                }
                if (c == '/' && pos + 1 < text.length() && (text.charAt(pos + 1) == '/' || text.charAt(pos + 1) == '*')) {
                    skipSpace();
                    continue;
                }
                pos++;
                if (c == open) level++;
                else if (c == close && --level == 0) return;
            }
            throw error("Unbalanced '" + open + "'");
        }

        Map parseObject() throws Exception {
            expect('{');
            Map result = new LinkedHashMap();
            while (true) {
                skipSpace();
                if (peek() == '}') {
                    pos++;
                    return result;
                }
                String key;
                char c = peek();
                if (c == '"' || c == '\'') key = parseString();
                else if ((c >= '0' && c <= '9') || c == '-') key = String.valueOf(parseNumber());
                else {
                    key = readIdentifier();
                    if (key == null) throw error("Expected a property name");
                }
                expect(':');
                result.put(key, parseValue());
                skipSpace();
                if (peek() == ',') {
                    pos++;
                } else if (peek() != '}') {
                    throw error("Expected ',' or '}' in an object");
                }
            }
        }

        List parseArray() throws Exception {
            expect('[');
            List result = new ArrayList();
            while (true) {
                skipSpace();
                if (peek() == ']') {
                    pos++;
                    return result;
                }
                if (peek() == ',') {
                    // an elision
                    pos++;
                    result.add(null);
                    continue;
                }
                result.add(parseValue());
                skipSpace();
                if (peek() == ',') {
                    pos++;
                } else if (peek() != ']') {
                    throw error("Expected ',' or ']' in an array");
                }
            }
        }

        String parseString() throws Exception {
            char quote = text.charAt(pos++);
            StringBuilder buf = new StringBuilder();
            while (true) {
                if (pos >= text.length()) throw error("Unterminated string");
                char c = text.charAt(pos++);
                if (c == quote) return buf.toString();
                if (c != '\\') {
                    buf.append(c);
                    continue;
                }
                if (pos >= text.length()) throw error("Unterminated string");
                char e = text.charAt(pos++);
                switch (e) {
                    case 'n': buf.append('\n'); break;
                    case 'r': buf.append('\r'); break;
                    case 't': buf.append('\t'); break;
                    case 'b': buf.append('\b'); break;
                    case 'f': buf.append('\f'); break;
                    case 'v': buf.append('\u000B'); break;
                    case '0': buf.append('\0'); break;
                    case '\r':
                        if (peek() == '\n') pos++;
                        break;
                    case '\n': break;
                    case 'x':
                        buf.append((char)Integer.parseInt(hex(2), 16));
                        break;
                    case 'u':
                        if (peek() == '{') {
                            int end = text.indexOf('}', pos);
                            if (end < 0) throw error("Bad unicode escape");
                            buf.appendCodePoint(Integer.parseInt(text.substring(pos + 1, end), 16));
                            pos = end + 1;
                        } else {
                            buf.append((char)Integer.parseInt(hex(4), 16));
                        }
                        break;
                    default: buf.append(e);
                }
            }
        }

        String hex(int length) throws Exception {
            if (pos + length > text.length()) throw error("Bad escape sequence");
            String digits = text.substring(pos, pos + length);
            pos += length;
            return digits;
        }

        Object parseNumber() throws Exception {
            int start = pos;
            if (peek() == '-' || peek() == '+') pos++;
            if (text.startsWith("Infinity", pos)) {
                pos += "Infinity".length();
                return Double.valueOf(text.charAt(start) == '-' ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY);
            }
            if (peek() == '0' && pos + 1 < text.length() && (text.charAt(pos + 1) == 'x' || text.charAt(pos + 1) == 'X')) {
                pos += 2;
                int digits = pos;
                while (pos < text.length() && Character.digit(text.charAt(pos), 16) >= 0) pos++;
                long value = Long.parseLong(text.substring(digits, pos), 16);
                if (text.charAt(start) == '-') value = -value;
                return narrow(BigInteger.valueOf(value));
            }
            boolean decimal = false;
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (c >= '0' && c <= '9') {
                    pos++;
                } else if (c == '.' || c == 'e' || c == 'E') {
                    decimal = true;
                    pos++;
                    if ((c == 'e' || c == 'E') && (peek() == '-' || peek() == '+')) pos++;
                } else {
                    break;
                }
            }
            String number = text.substring(start, pos);
            if (number.startsWith("+")) number = number.substring(1);
            if (number.length() == 0 || "-".equals(number)) throw error("Bad number");
            try {
                if (decimal) return Double.valueOf(number);
                return narrow(new BigInteger(number));
            } catch (NumberFormatException e) {
                throw error("Bad number '" + number + "'");
            }
        }

        Object narrow(BigInteger value) {
            if (value.bitLength() < 32) return Integer.valueOf(value.intValue());
            if (value.bitLength() < 64) return Long.valueOf(value.longValue());
            return value;
        }
    }
}
