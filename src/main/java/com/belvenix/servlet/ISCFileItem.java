package com.belvenix.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.fileupload.FileItem;

/**
 * A file uploaded in a multipart request: the wrapped commons-fileupload item, the file name
 * (normalized by the receiver) and any errors found while accepting it, such as an exceeded
 * size limit.
 */
public class ISCFileItem {

    private FileItem item;
    private String fileName;
    private String shortFileName;
    List errors;

    public ISCFileItem(FileItem item) {
        this.item = item;
    }

    /**
     * The file's name without folders, as sent by the client unless set otherwise.
     */
    public String getName() {
        if (shortFileName != null) return shortFileName;
        String name = fileName != null ? fileName : item.getName();
        if (name == null) return null;
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return slash == -1 ? name : name.substring(slash + 1);
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setShortFileName(String shortFileName) {
        this.shortFileName = shortFileName;
    }

    /**
     * The name of the form field the file was sent in.
     */
    public String getFieldName() {
        return item.getFieldName();
    }

    public long getSize() {
        return item.getSize();
    }

    public InputStream getInputStream() throws IOException {
        return item.getInputStream();
    }

    /**
     * The errors found for this file (ErrorReports), or null when it was accepted.
     */
    public List getErrors() {
        return errors;
    }
}
