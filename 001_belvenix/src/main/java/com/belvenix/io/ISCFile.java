package com.belvenix.io;

import com.belvenix.base.Config;

import javax.servlet.ServletContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * A file named by the framework: an absolute path, or a path under the configured webRoot.
 */
public class ISCFile {

    /**
     * The web application's context, set by InitListener before start-up.
     */
    public static ServletContext servletContext;

    protected String path;
    protected File file;

    public ISCFile(String path) {
        this.path = path;
        this.file = resolve(path);
    }

    private static File resolve(String path) {
        File plain = new File(path);
        if (plain.isAbsolute() && plain.exists()) return plain;
        String webRoot = Config.getGlobal().getPath("webRoot");
        if (webRoot != null && !path.startsWith(webRoot)) {
            File underRoot = new File(webRoot, path);
            if (underRoot.exists() || !plain.exists()) return underRoot;
        }
        return plain;
    }

    public InputStream getInputStream() throws FileNotFoundException {
        return new FileInputStream(file);
    }

    public Reader getReader() throws FileNotFoundException {
        return new InputStreamReader(getInputStream(), StandardCharsets.UTF_8);
    }
}
