package com.belvenix.datasource;

import com.belvenix.log.Logger;
import com.belvenix.store.DataStructCache;

import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Identifies a file stored within a DataSource.
 */
public class DSFileSpec {
    private static Logger log = new Logger(DSFileSpec.class.getName());

    protected String dsName;
    protected String dsFileName;

    protected String dsFileType;
    protected String dsFileFormat;

    private DataSource ds;

    /** @return a live DataSource object for dsName. */
    private DataSource getDataSource() throws Exception {
        // The DataSource is looked up lazily and held only for one operation; every public file
        // method frees it in finally, so each call fetches a fresh one.
        if (ds == null) {
            // ds paths are disabled only while the DataSource is looked up
            DataStructCache.disableDsPaths();
            try {
                // enableDsPaths runs in finally, so a failed lookup still turns ds paths back on.
                ds = DataSourceManager.getDataSource(dsName);
            } finally {
                DataStructCache.enableDsPaths();
            }
        }
        return ds;
    }

    /** Free the DataSource. */
    private void freeDataSource() {
        DataSourceManager.freeDataSource(ds);
        // Clearing ds makes the next getDataSource call look it up again rather than reuse a freed
        // instance.
        ds = null;
    }

    
    /**
     * Create a new unspecified type or format file.
     * @param dsName name of the DataSource.
     * @param dsFileName the name of the datastore file.
     */
    public DSFileSpec(String dsName, String dsFileName) {
        this.dsName = dsName;
        this.dsFileName = dsFileName;
    }

    /**
     * Create a new unspecified format file.
     * @param dsName name of the DataSource.
     * @param dsFileName the name of the datastore file.
     * @param dsFileType the type of the datastore file.
     */
    public DSFileSpec(String dsName, String dsFileName, String dsFileType) {
        this(dsName, dsFileName);
        this.dsFileType = dsFileType;
    }

    /**
     * Create a new file. This is the most general DSFile constructor.
     * @param dsName name of the DataSource.
     * @param dsFileName the name of the datastore file.
     * @param dsFileType the type of the datastore file.
     * @param dsFileFormat the format of the datastore file.
     */
    public DSFileSpec(String dsName, String dsFileName, String dsFileType, String dsFileFormat) {
        this(dsName, dsFileName, dsFileType);
        this.dsFileFormat = dsFileFormat;
    }

    /**
     * Create a new file with data-source independant criteria.
     * @param record A map holding the fileName, fileType and fileFormat values.
     */
    public DSFileSpec(Map<String,String> record) {
        dsFileName = record.get("fileName");
        dsFileType = record.get("fileType");
        dsFileFormat = record.get("fileFormat");
    }

    /*
     * Create a new file from a datastore fileName. This method will try to
     * infer the fileType and fileFormat from a given fileName.
     * e.g. 'my.ds.file.some_type.some_format' will be broken into:
     * dsFileName -> my.ds.file
     * dsFileType -> some_type
     * dsFileFormat ->some_format
     */
    public DSFileSpec(String url) {
        String path;
        if (url.startsWith("ds://")) {
            String rem = StringUtils.removeStart(url, "ds://");
            dsName = StringUtils.substringBefore(rem, "/");
            path = StringUtils.substringAfter(rem, "/");
        } else if (url.startsWith("ds:/")) {
            String rem = StringUtils.removeStart(url, "ds:/");
            dsName = StringUtils.substringBefore(rem, "/");
            path = StringUtils.substringAfter(rem, "/");
        } else {
            path = url;
        }
        // Only the part after the last slash is split on dots, so dots in directory names never
        // become a type or format.
        String fileName = StringUtils.substringAfterLast(path, "/");
        // With no slash in path, substringAfterLast yields "", so the whole path is taken as the
        // name.
        if ("".equals(fileName) || fileName == null) fileName = path;
        
        // StringUtils.split drops empty tokens, so "a..b" gives two tokens and a leading or
        // trailing dot adds none.
        String[] tokens = StringUtils.split(fileName, '.');
        int tokenLength = tokens.length;
        switch (tokenLength) {
            case 0:
            case 1:
                //not enough info
                break;
            
            case 2:
                //looks like fileName.ext
                //avoid interpreting filenames with spaces as extensions
                if (!tokens[1].contains(" ")) {
                    dsFileType = tokens[1];
                }
                break;
                
            // Only the last two tokens are used: "my.ds.file.some_type.some_format" gives type
            // "some_type" and format "some_format", and the rest stays in the name.
            default: //>= 3
                dsFileType = tokens[tokenLength - 2];
                dsFileFormat = tokens[tokenLength - 1];
                if (dsFileFormat.contains(" ")) { //avoid interpreting filenames with spaces as extensions
                    dsFileType = null;
                    dsFileFormat = null;
                } else if (dsFileType.contains(" ")) {
                    dsFileType = dsFileFormat;
                    dsFileFormat = null;
                }
        }

        // The name keeps the full path, directories included, minus the suffixes stripped below;
        // format must be removed before type because it is the outer suffix.
        dsFileName = path;
        if (dsFileFormat != null) {
            dsFileName = StringUtils.removeEnd(dsFileName, "." + dsFileFormat);
        }
        if (dsFileType != null) {
            dsFileName = StringUtils.removeEnd(dsFileName, "." + dsFileType);
        }
    }

    /**
     * Return the name of the DataSource for this DSFileSpec.
     * @return the dataSourceName.
     */
    public String getDataSourceName() {
        return dsName;
    }
    /**
     * Set the name of the DataSource for this DSFileSpec.
     * @param name the dataSourceName.
     */
    public void setDataSourceName(String name) {
        dsName = name;
        markDirty();
    }

    /**
     * Return the fileName for this DSFileSpec.
     * @return the fileName.
     */
    public String getFileName() {
        return dsFileName;
    }
    /**
     * Set the fileName for this DSFileSpec.
     * @param name the fileName.
     */
    public void setFileName(String name) {
        dsFileName = name;
        markDirty();
    }

    public String getFileType() {
        return dsFileType;
    }
    public void setFileType(String type) {
        dsFileType = type;
        markDirty();
    }

    /**
     * Return the format for this DSFileSpec.
     * @return the format.
     */
    public String getFileFormat() {
        return dsFileFormat;
    }
    /**
     * Set the format for this DSFileSpec.
     * @param format the format.
     */
    public void setFileFormat(String format) {
        dsFileFormat = format;
        markDirty();
    }
    
    /**
     * Remove this file from the DataSource.  
     * @return true if the removal was successful, false otherwise.
     */
    public boolean remove() {
        try {
            List results = getDataSource().removeFile(this);
            // A null or empty result list counts as failure.
            return (results != null && results.size() > 0);
        } catch (Exception ex) {
            log.warn(ex.toString());
            return false;
        } finally {
            freeDataSource();
        }
    }

    /**
     * Test existence of this file within the DataSource
     * @return true if this file exists.
     */
    public boolean exists() {
        try {
            // Any lookup or access exception is reported as "does not exist", with nothing logged.
            return getDataSource().hasFile(this);
        } catch (Exception ex) {
            return false;
        } finally {
            freeDataSource();
        }
    }
    
    /**
     * Return a Reader for this file.
     * @return a new Reader object, or null if the operation failed.
     */
    public Reader getReader() {
        try {
            // The Reader is returned after the DataSource is freed; closing it is the caller's
            // job.
            return getDataSource().getFile(this);
        } catch (Exception ex) {
            log.warn(ex.toString());
        } finally {
            freeDataSource();
        }
        return null;
    }
    
    /**
     *  Return an InputStream for this File.
     * @return a new InputStream, or null if the operation failed.
     */
    public InputStream getInputStream() {
        try {
            return getDataSource().getFileAsInputStream(this);
        } catch (Exception ex) {
            log.warn(ex.toString());
        } finally {
            freeDataSource();
        }
        return null;
    }

    /**
     * Get the size of this File, in bytes.
     * @return the size, or -1 if the operation failed.
     */
    public long getSize() {
        try {
            return getDataSource().getFileSize(this);
        } catch (Exception ex) {
            log.warn(ex.toString());
        } finally {
            freeDataSource();
        }
        return -1;
    }
    
    /**
     * Fetch the last modified date (in milliseconds since epoch) of the File.
     * @return milliseconds since epoch, or zero (0) if the operation failed.
     */
    public long getLastModified() {
        try {
            return getDataSource().getFileLastModified(this);
        } catch (Exception ex) {
            log.warn(ex.toString());
        } finally {
            freeDataSource();
        }
        return 0;
    }
    
    /**
     * Set the last modified date of the DSFileSpec. This is a no-op.
     * @param lastModified The lastModified date to set, in milliseconds 
     *  since the epoch.
     * @return always true.
     */
    public boolean setLastModified(long lastModified) {
        return true;
    }
    
    ///////////////////////////////////////
    //
    // URL syntax: ds://dataSourceName/fileName.dsFileType.dsFileFormat
    //
    ///////////////////////////////////////

    protected String cachedURL;
    
    /**
     * Every setter must call this, because toString caches the URL built from all four fields.
     */
    protected void markDirty() {
        cachedURL = null;
    }

    /**
     * Null parts are left out of the map rather than stored as null values.
     */
    public Map<String, Object> getPrimaryKeys() {
        Map<String, Object> key = new HashMap<String, Object>();
        
        String name = getFileName();
        String type = getFileType();
        String format = getFileFormat();

        if (name != null) key.put("fileName", name);
        if (type != null) key.put("fileType", type);
        if (format != null) key.put("fileFormat", format);

        return key;
    }

    public String toString() {
        if (cachedURL == null) {
            cachedURL = "ds://" + dsName + "/" + dsFileName;
            if (dsFileType != null) {
                // Type and format are appended in that order, matching how the URL constructor
                // reads them back from the last two dot tokens.
                cachedURL += "." + dsFileType;
            }
            if (dsFileFormat != null) {
                cachedURL += "." + dsFileFormat;
            }
        }
        return cachedURL;
    }
}
