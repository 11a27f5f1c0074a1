package com.belvenix.io;

import com.belvenix.base.Config;
import com.belvenix.io.file.ISCFileSourceFile;

import javax.servlet.ServletContext;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * A file named by the framework: an absolute path, or a path under the configured webRoot.
 * Paths starting with "ram://" name files kept in memory for the life of the JVM, paths starting
 * with "ds://" name files stored in a DataSource (see ISCFileSourceFile), and paths starting with
 * CONTAINER_PREFIX name resources of the web application read through the servlet container.
 */
public class ISCFile {

    /**
     * The web application's context, set by InitListener before start-up.
     */
    public static ServletContext servletContext;

    /**
     * Marks a path (or a webRoot setting) served by the servlet container rather than the file
     * system, e.g. "__USE_CONTAINER__/WEB-INF/db".
     */
    public static final String CONTAINER_PREFIX = "__USE_CONTAINER__";

    public static final String RAM_PREFIX = "ram://";

    /** The in-memory files, by normalized path. */
    private static final Map<String, RamFile> ramFiles = new ConcurrentHashMap<String, RamFile>();

    private static class RamFile {
        volatile byte[] contents;
        volatile long lastModified;

        RamFile(byte[] contents) {
            this.contents = contents;
            this.lastModified = System.currentTimeMillis();
        }
    }

    protected String path;
    protected File file;

    public ISCFile(String path) {
        this.path = path;
        if (isRamPath(path)) {
            this.path = normalize(path);
        } else if (isContainerPath(path)) {
            this.file = containerFile(path);
        } else {
            this.file = resolve(path);
        }
    }

    /**
     * For subclasses that keep their contents elsewhere.
     */
    protected ISCFile() {
    }

    /**
     * The ISCFile for a path: an ISCFileSourceFile for "ds://" paths, a plain ISCFile otherwise.
     */
    public static ISCFile newInstance(String path) throws IOException {
        if (path == null) throw new IOException("No file path given");
        if (path.startsWith("ds:/")) return new ISCFileSourceFile(path);
        return new ISCFile(path);
    }

    private static String webRoot() {
        String webRoot = Config.getGlobal().getPath("webRoot");
        if (webRoot == null || "__AUTODETECT__".equals(webRoot)) return null;
        if (isContainerPath(webRoot)) return realContainerRoot();
        return webRoot;
    }

    private static File resolve(String path) {
        File plain = new File(path);
        if (plain.isAbsolute() && plain.exists()) return plain;
        String webRoot = webRoot();
        if (webRoot != null && !path.startsWith(webRoot)) {
            File underRoot = new File(webRoot, path);
            // an absolute path is taken under webRoot only where a file stands there
            if (underRoot.exists() || (!plain.isAbsolute() && !plain.exists())) return underRoot;
        }
        return plain;
    }

    private static boolean isRamPath(String path) {
        return path != null && path.startsWith(RAM_PREFIX);
    }

    private static boolean isContainerPath(String path) {
        return path != null && path.startsWith(CONTAINER_PREFIX);
    }

    /**
     * The directory the servlet container unpacked the web application to, or null when it runs
     * from an unexpanded archive.
     */
    public static String realContainerRoot() {
        if (servletContext == null) return null;
        String real = servletContext.getRealPath("/");
        return real == null ? null : real.replace('\\', '/').replaceAll("/+$", "");
    }

    private static File containerFile(String path) {
        String root = realContainerRoot();
        String rest = path.substring(CONTAINER_PREFIX.length());
        return root == null ? null : new File(root, rest);
    }

    /**
     * True when the web application's files can only be read through the servlet container
     * (webRoot names the container and the application isn't unpacked on disk).
     */
    public static boolean inContainerIOMode() {
        String webRoot = Config.getGlobal().getString("webRoot");
        if (servletContext == null) return false;
        if (webRoot != null && webRoot.startsWith(CONTAINER_PREFIX)) return true;
        return realContainerRoot() == null && (webRoot == null || "__AUTODETECT__".equals(webRoot));
    }

    /**
     * True when the string (e.g. a JDBC URL) still holds the container marker.
     */
    public static boolean isUnresolvedContainer(String s) {
        return s != null && s.indexOf(CONTAINER_PREFIX) != -1;
    }

    /**
     * The container marker replaced by the web application's directory (or webRoot).
     */
    public static String replaceUnresolvedContainer(String s) {
        if (!isUnresolvedContainer(s)) return s;
        String root = realContainerRoot();
        if (root == null) root = webRoot();
        if (root == null) root = new File(".").getAbsoluteFile().getParent();
        return s.replace(CONTAINER_PREFIX, root.replace('\\', '/'));
    }

    /**
     * Forward slashes, no doubled slashes, "." and ".." segments resolved.
     */
    private static String normalize(String path) {
        String prefix = "";
        int scheme = path.indexOf("://");
        if (scheme > 0 && path.substring(0, scheme).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
            prefix = path.substring(0, scheme + 3);
            path = path.substring(scheme + 3);
        }
        path = path.replace('\\', '/');
        boolean absolute = path.startsWith("/");
        List<String> parts = new ArrayList<String>();
        for (String part : path.split("/")) {
            if (part.length() == 0 || part.equals(".")) continue;
            if (part.equals("..") && !parts.isEmpty() && !parts.get(parts.size() - 1).equals("..")) {
                parts.remove(parts.size() - 1);
            } else {
                parts.add(part);
            }
        }
        StringBuilder result = new StringBuilder(prefix);
        if (absolute && prefix.length() == 0) result.append('/');
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) result.append('/');
            result.append(parts.get(i));
        }
        return result.toString();
    }

    /**
     * The path in canonical form: "ds://", "ram://" and absolute paths (also one relative to the
     * webRoot, such as "/shared/ds/x.ds.xml", which stays so) normalized, relative paths resolved
     * like the constructor does (under webRoot) with forward slashes.
     */
    public static String canonicalizePath(String path) {
        if (path == null) return null;
        if (path.startsWith("ds:/") || isRamPath(path) || new File(path).isAbsolute()) return normalize(path);
        File resolved = isContainerPath(path) ? containerFile(path) : resolve(path);
        if (resolved == null) return normalize(path);
        return normalize(resolved.getAbsolutePath());
    }

    /**
     * The java.io.File for a path resolved like the constructor does, in canonical form.
     */
    public static File getCanonicalFile(String path) throws IOException {
        return new File(new ISCFile(path).getCanonicalPath());
    }

    /**
     * Splits "dir/name.type.format" into fileName ("dir/name"), fileType and fileFormat. With one
     * extension it is the format ("name.xml"); without one, type and format are null.
     */
    public static Map<String, Object> parseFileExtensions(String path) {
        Map<String, Object> result = new HashMap<String, Object>();
        if (path == null) return result;
        int slash = path.lastIndexOf('/');
        String dir = path.substring(0, slash + 1);
        String base = path.substring(slash + 1);
        String[] parts = base.split("\\.", -1);
        String fileName = base;
        String fileType = null;
        String fileFormat = null;
        if (parts.length >= 3) {
            fileFormat = parts[parts.length - 1];
            fileType = parts[parts.length - 2];
            fileName = base.substring(0, base.length() - fileType.length() - fileFormat.length() - 2);
        } else if (parts.length == 2) {
            fileFormat = parts[1];
            fileName = parts[0];
        }
        result.put("fileName", dir + fileName);
        result.put("fileType", fileType == null || fileType.length() == 0 ? null : fileType);
        result.put("fileFormat", fileFormat == null || fileFormat.length() == 0 ? null : fileFormat);
        return result;
    }

    /**
     * The paths of the files under root (in its subdirectories too when recursive) whose path
     * relative to root matches the regular expression (found anywhere in it); null when root is
     * no directory.
     */
    public static List<String> ffind(String root, boolean recursive, String regex) throws IOException {
        File dir = newInstance(root).file;
        if (dir == null || !dir.isDirectory()) return null;
        Pattern pattern = regex == null ? null : Pattern.compile(regex);
        List<String> result = new ArrayList<String>();
        ffind(dir, "", recursive, pattern, result);
        return result;
    }

    private static void ffind(File dir, String relative, boolean recursive, Pattern pattern, List<String> result) {
        File[] children = dir.listFiles();
        if (children == null) return;
        java.util.Arrays.sort(children);
        for (File child : children) {
            String childRelative = relative + child.getName();
            if (child.isDirectory()) {
                if (recursive) ffind(child, childRelative + "/", true, pattern, result);
            } else if (pattern == null || pattern.matcher(childRelative).find()) {
                result.add(child.getPath().replace('\\', '/'));
            }
        }
    }

    private RamFile ram() {
        return ramFiles.get(path);
    }

    private boolean isRam() {
        return file == null && isRamPath(path);
    }

    private File requireFile() throws FileNotFoundException {
        if (file == null) throw new FileNotFoundException(path + " is not on the file system");
        return file;
    }

    public String getPath() {
        if (file != null) return file.getPath();
        return path;
    }

    public String getName() {
        if (file != null) return file.getName();
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return p.substring(p.lastIndexOf('/') + 1);
    }

    public String getParent() {
        if (file != null) return file.getParent();
        int slash = path.lastIndexOf('/');
        return slash <= RAM_PREFIX.length() - 1 ? null : path.substring(0, slash);
    }

    public String getCanonicalPath() throws IOException {
        if (file != null) return file.getCanonicalPath();
        return path;
    }

    public boolean exists() {
        if (isRam()) return ram() != null || isDirectory();
        if (file == null) {
            if (servletContext == null) return false;
            try (InputStream in = containerResource()) {
                return in != null;
            } catch (IOException e) {
                return true;
            }
        }
        return file.exists();
    }

    private InputStream containerResource() {
        if (servletContext == null || !isContainerPath(path)) return null;
        return servletContext.getResourceAsStream(path.substring(CONTAINER_PREFIX.length()));
    }

    public boolean isDirectory() {
        if (isRam()) {
            String prefix = path.endsWith("/") ? path : path + "/";
            for (String key : ramFiles.keySet()) {
                if (key.startsWith(prefix)) return true;
            }
            return false;
        }
        return file != null && file.isDirectory();
    }

    public boolean canRead() {
        if (isRam()) return exists();
        return file != null ? file.canRead() : exists();
    }

    public boolean canWrite() {
        if (isRam()) return true;
        return file != null && (file.exists() ? file.canWrite() : file.getAbsoluteFile().getParentFile() != null
                                                                  && file.getAbsoluteFile().getParentFile().canWrite());
    }

    public boolean delete() {
        if (isRam()) return ramFiles.remove(path) != null;
        return file != null && file.delete();
    }

    public boolean mkdir() {
        if (isRam()) return true;
        return file != null && file.mkdir();
    }

    public boolean mkdirs() {
        if (isRam()) return true;
        return file != null && file.mkdirs();
    }

    public long lastModified() {
        if (isRam()) {
            RamFile ram = ram();
            return ram == null ? 0L : ram.lastModified;
        }
        return file == null ? 0L : file.lastModified();
    }

    public boolean setLastModified(long time) {
        if (isRam()) {
            RamFile ram = ram();
            if (ram == null) return false;
            ram.lastModified = time;
            return true;
        }
        return file != null && file.setLastModified(time);
    }

    public long length() {
        if (isRam()) {
            RamFile ram = ram();
            return ram == null ? 0L : ram.contents.length;
        }
        return file == null ? 0L : file.length();
    }

    public InputStream getInputStream() throws IOException {
        if (isRam()) {
            RamFile ram = ram();
            if (ram == null) throw new FileNotFoundException(path);
            return new ByteArrayInputStream(ram.contents);
        }
        if (file == null) {
            InputStream in = containerResource();
            if (in == null) throw new FileNotFoundException(path);
            return in;
        }
        return new FileInputStream(file);
    }

    public Reader getReader() throws IOException {
        return new InputStreamReader(getInputStream(), StandardCharsets.UTF_8);
    }

    /**
     * Replaces the contents; an in-memory file takes them when the stream is closed.
     */
    public OutputStream getOutputStream() throws IOException {
        if (isRam()) {
            final String key = path;
            return new ByteArrayOutputStream() {
                public void close() throws IOException {
                    super.close();
                    ramFiles.put(key, new RamFile(toByteArray()));
                }
            };
        }
        File target = requireFile();
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        return new FileOutputStream(target);
    }

    public Writer getWriter() throws IOException {
        return new OutputStreamWriter(getOutputStream(), StandardCharsets.UTF_8);
    }

    /**
     * The whole contents as UTF-8 text.
     */
    public String getAsString() throws IOException {
        try (InputStream in = getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Replaces the contents with the text, as UTF-8.
     */
    public void write(String contents) throws IOException {
        try (Writer writer = getWriter()) {
            writer.write(contents == null ? "" : contents);
        }
    }

    /**
     * What holds the contents: the java.io.File, or the path of an in-memory file.
     */
    public Object getNativeHandler() {
        return file != null ? file : path;
    }

    public String toString() {
        return getPath();
    }
}
