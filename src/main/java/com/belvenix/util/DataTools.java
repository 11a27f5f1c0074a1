package com.belvenix.util;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.datasource.DataSource;
import com.belvenix.io.ISCFile;

import org.apache.commons.codec.binary.Hex;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Static helpers over maps, lists and values.
 */
public class DataTools {

    /**
     * A Map built from alternating keys and values (typed getters included).
     */
    public static DataTypeMap buildMap(Object... keysAndValues) {
        Map map = new LinkedHashMap();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new DataTypeMap(map);
    }

    public static String[] listToStringArray(List list) {
        String[] result = new String[list.size()];
        for (int i = 0; i < result.length; i++) {
            Object item = list.get(i);
            result[i] = item == null ? null : item.toString();
        }
        return result;
    }

    public static List arrayToList(Object[] array) {
        return array == null ? new ArrayList() : new ArrayList(Arrays.asList(array));
    }

    public static List addAll(List target, Collection source) {
        if (source != null) target.addAll(source);
        return target;
    }

    /**
     * A Boolean, or true for the strings "true", "yes", "1" and "on" (any case) and non-zero numbers.
     */
    public static boolean asBoolean(Object value) {
        if (value == null) return false;
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).doubleValue() != 0;
        String s = value.toString().trim().toLowerCase();
        return s.equals("true") || s.equals("yes") || s.equals("1") || s.equals("on");
    }

    public static boolean asBoolean(Object value, boolean defaultValue) {
        return value == null ? defaultValue : asBoolean(value);
    }

    /**
     * null for null, else asBoolean.
     */
    public static Boolean asBooleanObject(Object value) {
        return value == null ? null : Boolean.valueOf(asBoolean(value));
    }

    public static boolean getBoolean(Map map, Object key) {
        return map != null && asBoolean(map.get(key));
    }

    public static boolean getBoolean(Map map, Object key, boolean defaultValue) {
        Object value = map == null ? null : map.get(key);
        return value == null ? defaultValue : asBoolean(value);
    }

    public static Boolean getBooleanObject(Map map, Object key) {
        return map == null ? null : asBooleanObject(map.get(key));
    }

    public static Integer getInt(Number value) {
        return value == null ? null : Integer.valueOf(value.intValue());
    }

    /**
     * The value as a double; strings are parsed (NumberFormatException when they are no number).
     */
    public static double asDouble(Object value) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value == null) throw new NumberFormatException("null is not a number");
        return Double.parseDouble(value.toString().trim());
    }

    /**
     * True for a Java-style identifier: a letter, "_" or "$", then letters, digits, "_" or "$".
     */
    public static boolean isIdentifier(String s) {
        if (s == null || s.length() == 0 || !Character.isJavaIdentifierStart(s.charAt(0))) return false;
        for (int i = 1; i < s.length(); i++) {
            if (!Character.isJavaIdentifierPart(s.charAt(i))) return false;
        }
        return true;
    }

    /**
     * Copies source's entries into target and returns target. Where both hold a Map under the same
     * key, the maps are merged the same way instead of the source one replacing the target one.
     */
    public static Map mapMerge(Map source, Map target) {
        if (target == null) target = new LinkedHashMap();
        if (source == null) return target;
        for (Iterator i = source.keySet().iterator(); i.hasNext(); ) {
            Object key = i.next();
            Object value = source.get(key);
            Object existing = target.get(key);
            if (value instanceof Map && existing instanceof Map && value != existing) {
                mapMerge((Map) value, (Map) existing);
            } else {
                target.put(key, value);
            }
        }
        return target;
    }

    /**
     * Puts each of source's entries whose key target lacks.
     */
    public static Map putAllNotPresent(Map target, Map source) {
        if (source == null) return target;
        for (Iterator i = source.keySet().iterator(); i.hasNext(); ) {
            Object key = i.next();
            if (!target.containsKey(key)) target.put(key, source.get(key));
        }
        return target;
    }

    /**
     * The entries of map whose keys are also keys of other.
     */
    public static Map mapIntersection(Map map, Map other) {
        Map result = new LinkedHashMap();
        if (map == null || other == null) return result;
        for (Iterator i = map.keySet().iterator(); i.hasNext(); ) {
            Object key = i.next();
            if (other.containsKey(key)) result.put(key, map.get(key));
        }
        return result;
    }

    /**
     * The entries of map whose keys are not keys of other.
     */
    public static Map mapDisjunction(Map map, Map other) {
        Map result = new LinkedHashMap();
        if (map == null) return result;
        for (Iterator i = map.keySet().iterator(); i.hasNext(); ) {
            Object key = i.next();
            if (other == null || !other.containsKey(key)) result.put(key, map.get(key));
        }
        return result;
    }

    public static Map subsetMap(Map map, Collection keys) {
        return subsetMap(map, keys, false);
    }

    /**
     * The entries of map under the given keys (absent keys are left out). With orderByKeys the
     * result follows the order of keys, otherwise the order of map.
     */
    public static Map subsetMap(Map map, Collection keys, boolean orderByKeys) {
        Map result = new LinkedHashMap();
        if (map == null || keys == null) return result;
        if (orderByKeys) {
            for (Object key : keys) {
                if (map.containsKey(key)) result.put(key, map.get(key));
            }
        } else {
            for (Iterator i = map.keySet().iterator(); i.hasNext(); ) {
                Object key = i.next();
                if (keys.contains(key)) result.put(key, map.get(key));
            }
        }
        return result;
    }

    /**
     * A copy of the map sorted by its keys (string order for keys that are not Comparable).
     */
    public static SortedMap getSortedMap(Map map) {
        SortedMap result = new TreeMap(new Comparator() {
            public int compare(Object a, Object b) {
                if (a instanceof Comparable && b != null && a.getClass() == b.getClass()) {
                    return ((Comparable) a).compareTo(b);
                }
                return String.valueOf(a).compareTo(String.valueOf(b));
            }
        });
        if (map != null) result.putAll(map);
        return result;
    }

    /**
     * The first key of the map (its only one for the single-entry maps this is meant for); null
     * for an empty map.
     */
    public static Object getSingle(Map map) {
        if (map == null || map.isEmpty()) return null;
        return map.keySet().iterator().next();
    }

    public static void incrementIntInMap(Map map, Object key) {
        Object value = map.get(key);
        int count = value instanceof Number ? ((Number) value).intValue() : 0;
        map.put(key, Integer.valueOf(count + 1));
    }

    public static Map removeNullValuedKeys(Map map) {
        if (map == null) return null;
        for (Iterator i = map.values().iterator(); i.hasNext(); ) {
            if (i.next() == null) i.remove();
        }
        return map;
    }

    /**
     * A copy of maps and collections all the way down (other values are shared).
     */
    public static Object deepClone(Object value) {
        if (value instanceof Map) {
            Map copy = new LinkedHashMap();
            for (Iterator i = ((Map) value).entrySet().iterator(); i.hasNext(); ) {
                Map.Entry entry = (Map.Entry) i.next();
                copy.put(entry.getKey(), deepClone(entry.getValue()));
            }
            return copy;
        }
        if (value instanceof Set) {
            Set copy = new LinkedHashSet();
            for (Object item : (Set) value) copy.add(deepClone(item));
            return copy;
        }
        if (value instanceof Collection) {
            List copy = new ArrayList();
            for (Object item : (Collection) value) copy.add(deepClone(item));
            return copy;
        }
        return value;
    }

    public static List buildList(Object... items) {
        List list = new ArrayList();
        if (items != null) list.addAll(Arrays.asList(items));
        return list;
    }

    public static List makeList(Object... items) {
        return buildList(items);
    }

    /**
     * null stays null, a List is returned as is, other collections, arrays and iterators become a
     * List, and anything else a one-item List.
     */
    public static List makeListIfSingle(Object value) {
        if (value == null) return null;
        if (value instanceof List) return (List) value;
        if (value instanceof Collection) return new ArrayList((Collection) value);
        if (value instanceof Object[]) return new ArrayList(Arrays.asList((Object[]) value));
        if (value instanceof Iterator) return enumToList((Iterator) value);
        List list = new ArrayList();
        list.add(value);
        return list;
    }

    public static List enumToList(Iterator iterator) {
        List list = new ArrayList();
        while (iterator != null && iterator.hasNext()) list.add(iterator.next());
        return list;
    }

    public static List enumToList(Enumeration enumeration) {
        List list = new ArrayList();
        while (enumeration != null && enumeration.hasMoreElements()) list.add(enumeration.nextElement());
        return list;
    }

    /**
     * The items of a comma-separated string, trimmed, empty ones left out; null for null.
     */
    public static List commaSeparatedStringToList(String s) {
        if (s == null) return null;
        List list = new ArrayList();
        for (String item : s.split(",")) {
            item = item.trim();
            if (item.length() > 0) list.add(item);
        }
        return list;
    }

    /**
     * The pieces of s between occurrences of the literal separator (no regular expression, no
     * trimming); null for null.
     */
    public static List simpleSplit(String s, String separator) {
        if (s == null) return null;
        List list = new ArrayList();
        if (separator == null || separator.length() == 0) {
            list.add(s);
            return list;
        }
        int start = 0;
        int index;
        while ((index = s.indexOf(separator, start)) != -1) {
            list.add(s.substring(start, index));
            start = index + separator.length();
        }
        list.add(s.substring(start));
        return list;
    }

    /**
     * The number of newline-terminated lines in s.
     */
    public static int countCompleteLines(String s) {
        if (s == null) return 0;
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') count++;
        }
        return count;
    }

    public static boolean containsByReference(Collection collection, Object item) {
        if (collection == null) return false;
        for (Object o : collection) {
            if (o == item) return true;
        }
        return false;
    }

    /**
     * Appends to target the items of source it doesn't contain yet.
     */
    public static List addDisjunctionToSet(List target, Collection source) {
        if (source == null) return target;
        for (Object item : source) {
            if (!target.contains(item)) target.add(item);
        }
        return target;
    }

    /**
     * The items of list that are not in exclude.
     */
    public static List setDisjunction(Collection list, Collection exclude) {
        List result = new ArrayList();
        if (list == null) return result;
        for (Object item : list) {
            if (exclude == null || !exclude.contains(item)) result.add(item);
        }
        return result;
    }

    /**
     * Drops later repeats (by equals) from the list, in place.
     */
    public static List removeDuplicates(List list) {
        if (list == null) return null;
        List seen = new ArrayList();
        for (Iterator i = list.iterator(); i.hasNext(); ) {
            Object item = i.next();
            if (seen.contains(item)) i.remove();
            else seen.add(item);
        }
        return list;
    }

    /**
     * The maps of the list whose property equals value (numbers compared by value, other values
     * also by their string form).
     */
    public static List findAll(List list, String property, Object value) {
        List result = new ArrayList();
        if (list == null) return result;
        for (Object item : list) {
            if (!(item instanceof Map)) continue;
            if (valuesEqual(((Map) item).get(property), value)) result.add(item);
        }
        return result;
    }

    private static boolean valuesEqual(Object a, Object b) {
        if (a == null || b == null) return a == b;
        if (a.equals(b)) return true;
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        if (a instanceof Boolean || b instanceof Boolean) return asBoolean(a) == asBoolean(b);
        return a.toString().equals(b.toString());
    }

    /**
     * The value of the property in each map of the list.
     */
    public static List getProperty(List list, String property) {
        List result = new ArrayList();
        if (list == null) return result;
        for (Object item : list) {
            if (item instanceof Map) result.add(((Map) item).get(property));
        }
        return result;
    }

    /**
     * The readable bean properties of obj (not "class"), by name.
     */
    public static Map getPropertyDescriptors(Object obj) throws IntrospectionException {
        Map result = new LinkedHashMap();
        if (obj == null) return result;
        for (PropertyDescriptor pd : Introspector.getBeanInfo(obj.getClass()).getPropertyDescriptors()) {
            if ("class".equals(pd.getName())) continue;
            result.put(pd.getName(), pd);
        }
        return result;
    }

    /**
     * The values of obj's bean properties (all readable ones when names is null); a Map gives its
     * entries under those names.
     */
    public static Map getProperties(Object obj, Collection names) throws Exception {
        Map result = new LinkedHashMap();
        if (obj == null) return result;
        if (obj instanceof Map) {
            if (names == null) result.putAll((Map) obj);
            else {
                for (Object name : names) {
                    if (((Map) obj).containsKey(name)) result.put(name, ((Map) obj).get(name));
                }
            }
            return result;
        }
        Map descriptors = getPropertyDescriptors(obj);
        Collection wanted = names == null ? descriptors.keySet() : names;
        for (Object name : wanted) {
            PropertyDescriptor pd = (PropertyDescriptor) descriptors.get(name);
            if (pd == null || pd.getReadMethod() == null) continue;
            Method getter = pd.getReadMethod();
            getter.setAccessible(true);
            result.put(name, getter.invoke(obj));
        }
        return result;
    }

    /**
     * Sets each value as a bean property of target (converted to the setter's type); entries
     * without a writable property are skipped. Returns target.
     */
    public static Object setProperties(Map values, Object target) throws Exception {
        return setProperties(values, target, null, null, true);
    }

    /**
     * As setProperties(Map, Object), nested Maps becoming beans through the DataSource.
     */
    public static Object setProperties(Map values, Object target, DataSource ds) throws Exception {
        return setProperties(values, target, ds, null, true);
    }

    private static final ThreadLocal<IdentityHashMap> mapsInProgress = new ThreadLocal<IdentityHashMap>();

    /**
     * Sets bean properties of target from values, restricted to propertyNames when not null.
     * Values are adapted to the setters' types, nested Maps becoming beans through ds when given.
     * Nested calls share a per-thread record of the maps being applied, so a map reached again
     * through a loop of references is not applied a second time; clearContext ends that record
     * (the outermost call passes true).
     */
    public static Object setProperties(Map values, Object target, DataSource ds, Collection propertyNames,
                                       boolean clearContext) throws Exception {
        if (values == null || target == null) return target;
        IdentityHashMap inProgress = mapsInProgress.get();
        if (inProgress == null) mapsInProgress.set(inProgress = new IdentityHashMap());
        try {
            if (inProgress.containsKey(values)) return target;
            inProgress.put(values, target);
            if (target instanceof Map) {
                for (Iterator i = values.keySet().iterator(); i.hasNext(); ) {
                    Object key = i.next();
                    if (propertyNames == null || propertyNames.contains(key)) ((Map) target).put(key, values.get(key));
                }
                return target;
            }
            Map descriptors = getPropertyDescriptors(target);
            for (Iterator i = values.keySet().iterator(); i.hasNext(); ) {
                Object name = i.next();
                if (propertyNames != null && !propertyNames.contains(name)) continue;
                PropertyDescriptor pd = (PropertyDescriptor) descriptors.get(name);
                if (pd == null || pd.getWriteMethod() == null) continue;
                Method setter = pd.getWriteMethod();
                Object value;
                try {
                    value = Reflection.adaptValue(setter.getParameterTypes()[0], setter.getGenericParameterTypes()[0],
                                                  values.get(name), ds, null, null, null, null);
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException("'" + name + "': " + e.getMessage(), e);
                }
                setter.setAccessible(true);
                setter.invoke(target, value);
            }
            return target;
        } finally {
            if (clearContext) mapsInProgress.remove();
        }
    }

    /**
     * A readable, indented rendering of maps, collections, arrays and values.
     */
    public static String prettyPrint(Object obj) {
        StringBuilder out = new StringBuilder();
        prettyPrint(obj, out, "", new IdentityHashMap());
        return out.toString();
    }

    private static void prettyPrint(Object obj, StringBuilder out, String indent, IdentityHashMap seen) {
        if (obj == null) {
            out.append("null");
        } else if (obj instanceof String) {
            out.append('"').append(((String) obj).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        } else if (obj instanceof Map || obj instanceof Collection || obj instanceof Object[]) {
            if (seen.containsKey(obj)) {
                out.append("[circular reference]");
                return;
            }
            seen.put(obj, obj);
            String inner = indent + "    ";
            if (obj instanceof Map) {
                Map map = (Map) obj;
                if (map.isEmpty()) out.append("{}");
                else {
                    out.append("{\n");
                    for (Iterator i = map.entrySet().iterator(); i.hasNext(); ) {
                        Map.Entry entry = (Map.Entry) i.next();
                        out.append(inner).append(entry.getKey()).append(": ");
                        prettyPrint(entry.getValue(), out, inner, seen);
                        out.append(i.hasNext() ? ",\n" : "\n");
                    }
                    out.append(indent).append("}");
                }
            } else {
                Collection items = obj instanceof Collection ? (Collection) obj : Arrays.asList((Object[]) obj);
                if (items.isEmpty()) out.append("[]");
                else {
                    out.append("[\n");
                    for (Iterator i = items.iterator(); i.hasNext(); ) {
                        out.append(inner);
                        prettyPrint(i.next(), out, inner, seen);
                        out.append(i.hasNext() ? ",\n" : "\n");
                    }
                    out.append(indent).append("]");
                }
            }
            seen.remove(obj);
        } else if (obj instanceof Date) {
            out.append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format((Date) obj));
        } else {
            out.append(obj);
        }
    }

    public static String getStackTrace(Throwable t) {
        if (t == null) return "";
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    public static String escapeHTML(String s) {
        if (s == null) return null;
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * The Locale of a name such as "en", "en_US", "en-US" or "sr_RS_Latn"; null for null or "".
     */
    public static Locale deriveLocaleFromName(String name) {
        if (name == null || name.trim().length() == 0) return null;
        String[] parts = name.trim().split("[_-]", 3);
        if (parts.length == 1) return new Locale(parts[0]);
        if (parts.length == 2) return new Locale(parts[0], parts[1]);
        return new Locale(parts[0], parts[1], parts[2]);
    }

    /**
     * The value hashed with the named digest algorithm ("MD5", "SHA", "SHA-256"...), as lowercase
     * hex.
     */
    public static String hashValue(String value, String algorithm) throws NoSuchAlgorithmException {
        if (value == null) return null;
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        return Hex.encodeHexString(digest.digest(value.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * A size for people: "512 bytes", "1.5 KB", "20.3 MB"...
     */
    public static String formatFileSize(long bytes) {
        if (bytes < 1024) return bytes + " bytes";
        String[] units = {"KB", "MB", "GB", "TB", "PB"};
        double size = bytes;
        int unit = -1;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return new DecimalFormat("0.#").format(size) + " " + units[unit];
    }

    public static String base64Encode(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IOUtil.copyStreams(in, bytes);
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static byte[] base64DecodeToBytes(String s) {
        return Base64.getMimeDecoder().decode(s);
    }

    public static String base64DecodeToString(String s) {
        return new String(base64DecodeToBytes(s), StandardCharsets.UTF_8);
    }

    /**
     * The file path of a class-path resource; null when it is missing or not a plain file.
     */
    public static String resourceFromClassLoader(String name) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = DataTools.class.getClassLoader();
        URL url = loader.getResource(name);
        if (url == null || !"file".equals(url.getProtocol())) return null;
        try {
            return new File(url.toURI()).getPath();
        } catch (Exception e) {
            return url.getPath();
        }
    }

    /**
     * True unless the path is absolute (a leading slash, a Windows drive, or a URL-style scheme
     * such as ds:// or ram://).
     */
    public static boolean pathIsRelative(String path) {
        if (path == null) return false;
        if (path.startsWith("/") || path.startsWith("\\")) return false;
        if (path.matches("^[A-Za-z]:[/\\\\].*")) return false;
        if (path.matches("^[A-Za-z][A-Za-z0-9+.-]+:/.*")) return false;
        return !new File(path).isAbsolute();
    }

    /**
     * A relative path made absolute against the webRoot setting (or the working directory).
     */
    public static String makePathAbsolute(String path) {
        if (path == null || !pathIsRelative(path)) return path;
        String webRoot = Config.getGlobal().getPath("webRoot");
        if (webRoot == null || isContainerIOPath(webRoot) || "__AUTODETECT__".equals(webRoot)) {
            return new File(path).getAbsolutePath().replace('\\', '/');
        }
        return webRoot + "/" + path;
    }

    /**
     * The path with forward slashes, one leading slash and no trailing slash, ready to be
     * appended to another path; "" for null or "/".
     */
    public static String makePathAppendable(String path) {
        if (path == null) return "";
        path = path.replace('\\', '/');
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        if (path.length() == 0) return "";
        return path.startsWith("/") ? path : "/" + path;
    }

    /**
     * True for a path that is served by the servlet container rather than the file system (see
     * ISCFile.CONTAINER_PREFIX).
     */
    public static boolean isContainerIOPath(String path) {
        return path != null && path.startsWith(ISCFile.CONTAINER_PREFIX);
    }

    /**
     * The MIME type for a file name, from the servlet container when there is one, else from the
     * JDK's table and a few web types; "application/octet-stream" when unknown.
     */
    public static String mimeTypeForFileName(String fileName) {
        if (fileName == null) return null;
        String type = null;
        if (ISCFile.servletContext != null) type = ISCFile.servletContext.getMimeType(fileName);
        if (type == null) type = URLConnection.guessContentTypeFromName(fileName);
        if (type != null) return type;
        String lower = fileName.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".js")) return "application/javascript";
        if (lower.endsWith(".css")) return "text/css";
        if (lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".svg")) return "image/svg+xml";
        if (lower.endsWith(".gz")) return "application/gzip";
        return "application/octet-stream";
    }
}
