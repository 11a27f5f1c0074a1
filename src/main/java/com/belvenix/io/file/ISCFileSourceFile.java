/*
 * Adapts a file kept in a file-storing DataSource to ISCFile by forwarding each operation to the
 * one DSFileSpec built from the URL at construction. Paths and names are rebuilt from the spec's
 * parts rather than from the stored url, so getPath, getName and getParent all go through
 * getCanonicalPath. A read stream the spec does not supply surfaces as FileNotFoundException.
 * Directory queries report none, and directory creation reports success without doing anything.
 */
package com.belvenix.io.file;

import com.belvenix.datasource.DSFileSpec;
import com.belvenix.datasource.DSRequest;
import com.belvenix.io.ISCFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * An ISCFile stored in a file-storing DataSource, named "ds://dataSourceName/name.type.format";
 * every operation goes to the DSFileSpec for that path.
 */
public class ISCFileSourceFile extends ISCFile {

    private DSFileSpec fileSpec;

    public ISCFileSourceFile(String url) {
        this(url, null);
    }

    public ISCFileSourceFile(String url, DSRequest request) {
        this.path = url;
        // The url is kept as given in path, while the spec receives it together with the request,
        // which the one-argument constructor passes as null.
        this.fileSpec = new DSFileSpec(url, request);
    }

    /**
     * "ds://dataSourceName/name.type.format" (type and format only when the spec has them).
     */
    public String getCanonicalPath() {
        StringBuilder result = new StringBuilder("ds://").append(fileSpec.getDataSourceName()).append('/');
        result.append(fileSpec.getFileName());
        if (fileSpec.getFileType() != null) result.append('.').append(fileSpec.getFileType());
        if (fileSpec.getFileFormat() != null) result.append('.').append(fileSpec.getFileFormat());
        return result.toString();
    }

    public String getPath() {
        return getCanonicalPath();
    }

    public String getName() {
        String canonical = getCanonicalPath();
        return canonical.substring(canonical.lastIndexOf('/') + 1);
    }

    public String getParent() {
        String canonical = getCanonicalPath();
        return canonical.substring(0, canonical.lastIndexOf('/'));
    }

    public boolean exists() {
        return fileSpec.exists();
    }

    public boolean isDirectory() {
        return false;
    }

    public boolean canRead() {
        return exists();
    }

    public boolean canWrite() {
        return true;
    }

    public boolean delete() {
        return fileSpec.remove();
    }

    /**
     * A DataSource holds no directories: nothing to create.
     */
    public boolean mkdir() {
        return true;
    }

    public boolean mkdirs() {
        return true;
    }

    public long lastModified() {
        return fileSpec.getLastModified();
    }

    public boolean setLastModified(long time) {
        return fileSpec.setLastModified(time);
    }

    public long length() {
        return fileSpec.getSize();
    }

    public InputStream getInputStream() throws IOException {
        InputStream in = fileSpec.getInputStream();
        // A null stream from the spec becomes FileNotFoundException carrying the canonical path,
        // so callers can handle it as they would a missing disk file.
        if (in == null) throw new FileNotFoundException(getCanonicalPath());
        return in;
    }

    public Reader getReader() throws IOException {
        Reader reader = fileSpec.getReader();
        if (reader == null) throw new FileNotFoundException(getCanonicalPath());
        return reader;
    }

    public OutputStream getOutputStream() {
        return fileSpec.getOutputStream();
    }

    public Writer getWriter() {
        return fileSpec.getWriter();
    }

    /**
     * The DSFileSpec behind this file.
     */
    public Object getNativeHandler() {
        return fileSpec;
    }
}
