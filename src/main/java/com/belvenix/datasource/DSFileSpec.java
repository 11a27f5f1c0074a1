/*
 * Identifies one file stored as records in a named DataSource, by file name, type, format and
 * optional tenant and owner ids, and hands file work such as existence checks, reading, writing,
 * removal, renaming, size and listing to that DataSource. Most operations fetch the DataSource
 * through getDataSource and release it in a finally block through freeDataSourceIfOwned, so each
 * call does its own lookup. The instance holds state between calls: exists() can keep fetched
 * contents for the next getReader() or getInputStream(), and writers and output streams buffer in
 * memory and save through saveFile when flushed or closed. getPrimaryKeys turns the fields into
 * the criteria used for lookups.
 */
package com.belvenix.datasource;

import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DSFileSpec {

    private static Logger log = new Logger(DSFileSpec.class.getName());

    /**
     * Null when the spec is built from a record map alone or from a path without a ds: prefix.
     */
    protected String dsName;

    protected String dsFileName;
    protected String dsFileType;
    protected String dsFileFormat;
    /**
     * Explicit tenant; when null, getFileTenantId falls back to the tenant of requestContext.
     */
    protected String dsFileTenantId;
    /**
     * When true and a tenant is known, getPrimaryKeys matches that tenant or null, and getSortBy
     * returns "-tenantId".
     */
    protected boolean matchNullTenantId;
    protected String dsOwnerId;

    /**
     * Used for the DataSource lookup and caching, as the tenant fallback, and as the default
     * request for listings.
     */
    protected DSRequest requestContext;
    protected String textMatchStyle;

    /**
     * Held only for the length of one operation; freeDataSourceIfOwned sets it back to null.
     */
    private DataSource ds;
    /**
     * True only when this spec looked the DataSource up itself outside an active RCS and so must
     * free it.
     */
    private boolean explicitlyOwnedDS;
    private boolean existsShouldFetchContents;
    /**
     * Set by exists() when it fetches contents; getReader() or getInputStream() use it once and
     * then clear it.
     */
    private Reader contentsFromLastExistsCall;

    /**
     * Refreshed on each successful lookup and left in place after the DataSource is freed.
     */
    public String prevailingSandbox;

    // Looks up the DataSource (reusing one cached on the request context if present);
    // it is only freed later if it was obtained outside an active RCS.
    private DataSource getDataSource() throws Exception {
        if (ds == null) {
            // Paths stay disabled only for the lookup; the finally block turns them back on even
            // when the lookup throws.
            DataStructCache.disableDsPaths();
            try {
                if (requestContext == null) {
                    // With no request to cache on, ownership depends only on whether an RCS is
                    // open.
                    explicitlyOwnedDS = !DataSourceManager.isActiveRCSOpen();
                    ds = DataSourceManager.getDataSource(dsName);
                } else {
                    // An instance cached on the request is reused and not marked as owned, so this
                    // spec never frees it.
                    ds = requestContext.getCachedDataSourceInstance(dsName);
                    if (ds == null) {
                        explicitlyOwnedDS = !DataSourceManager.isActiveRCSOpen();
                        ds = DataSourceManager.getDataSource(dsName, requestContext);
                        // Only instances that will not be freed are put on the request, so a
                        // cached instance stays valid for later users of the request.
                        if (!explicitlyOwnedDS) {
                            requestContext.cacheDataSourceInstance(dsName, ds);
                        }
                    }
                }
            } finally {
                DataStructCache.enableDsPaths();
                if (ds != null) {
                    prevailingSandbox = ds.getPrevailingSandboxOrDbName();
                }
            }
        }
        return ds;
    }

    private void freeDataSourceIfOwned() {
        try {
            if (explicitlyOwnedDS) {
                DataSourceManager.freeDataSource(ds);
            }
        } finally {
            // Cleared in finally so a failing free still leaves the next call to do a fresh
            // lookup.
            ds = null;
            explicitlyOwnedDS = false;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    //  Constructors
    //
    ////////////////////////////////////////////////////////////////////////////

    /**
     * @param dsName  {@link DataSource} name
     * @param dsFileName File name field value
     */
    public DSFileSpec(String dsName, String dsFileName) {
        this.dsName = dsName;
        this.dsFileName = dsFileName;
    }

    public DSFileSpec(String dsName, String dsFileName, String dsFileType) {
        this(dsName, dsFileName);
        this.dsFileType = dsFileType;
    }

    public DSFileSpec(String dsName, String dsFileName, String dsFileType, String dsFileFormat) {
        this(dsName, dsFileName, dsFileType);
        this.dsFileFormat = dsFileFormat;
    }

    public DSFileSpec(String dsName, String dsFileName, String dsFileType, String dsFileFormat, String tenantId) {
        this(dsName, dsFileName, dsFileType, dsFileFormat);
        dsFileTenantId = tenantId;
    }

    public DSFileSpec(String dsName, String dsFileName, String dsFileType, String dsFileFormat, DSRequest request) {
        this(dsName, dsFileName, dsFileType, dsFileFormat);
        requestContext = request;
    }

    public DSFileSpec(String dsName, String dsFileName, String dsFileType, String dsFileFormat, String tenantId, DSRequest request) {
        this(dsName, dsFileName, dsFileType, dsFileFormat, request);
        dsFileTenantId = tenantId;
    }

    /**
     * dsName and ownerId are not taken from the record; missing keys give null, and a non-String
     * value fails the cast.
     */
    public DSFileSpec(Map record) {
        this.dsFileName = (String) record.get("fileName");
        this.dsFileType = (String) record.get("fileType");
        this.dsFileFormat = (String) record.get("fileFormat");
        this.dsFileTenantId = (String) record.get("tenantId");
    }

    public DSFileSpec(String dsName, Map record) {
        this(record);
        this.dsName = dsName;
    }

    public DSFileSpec(String dsName, Map record, DSRequest request) {
        this(record);
        this.dsName = dsName;
        this.requestContext = request;
    }

    public DSFileSpec(String url) {
        this(url, (DSRequest) null);
    }

    public DSFileSpec(String url, DSRequest request) {
        this.requestContext = request;

        String fullPath;
        if (url.startsWith("ds://")) {
            String remainder = StringUtils.removeStart(url, "ds://");
            dsName = StringUtils.substringBefore(remainder, "/");
            fullPath = StringUtils.substringAfter(remainder, "/");
        } else if (url.startsWith("ds:/")) {
            String remainder = StringUtils.removeStart(url, "ds:/");
            dsName = StringUtils.substringBefore(remainder, "/");
            fullPath = StringUtils.substringAfter(remainder, "/");
        } else {
            fullPath = url;
        }

        Map<String, Object> parsed = ISCFile.parseFileExtensions(fullPath);
        dsFileName = (String) parsed.get("fileName");
        dsFileType = (String) parsed.get("fileType");
        dsFileFormat = (String) parsed.get("fileFormat");
    }

    public String getDataSourceName() {
        return dsName;
    }
    public void setDataSourceName(String name) {
        dsName = name;
    }

    public DSRequest getRequestContext() {
        return requestContext;
    }

    public void setRequestContext(DSRequest context) {
        requestContext = context;
    }

    public String getFileName() {
        return dsFileName;
    }

    public void setFileName(String name) {
        dsFileName = name;
    }

    public String getFileType() {
        return dsFileType;
    }

    public void setFileType(String type) {
        dsFileType = type;
    }

    public String getFileFormat() {
        return dsFileFormat;
    }

    public void setFileFormat(String format) {
        this.dsFileFormat = format;
    }

    public String getFileTenantId() {
        // use explicitly specified dsFileTenantId first, fallback
        // to requestContext derived value if not specified
        if (dsFileTenantId != null) {
            return dsFileTenantId;
        } else {
            return MultiTenantDSGenerator.getRequestTenantId(requestContext);
        }
    }

    /**
     * Counts a tenant taken from requestContext too, not just an explicitly set one.
     */
    public boolean hasFileTenantId() {
        return getFileTenantId() != null;
    }
        
    public void setFileTenantId(DSRequest request) {
        // Captures the request's tenant now, so later changes to requestContext do not alter it.
        dsFileTenantId = MultiTenantDSGenerator.getRequestTenantId(request);
    }

    public void setFileTenantId(String tenantId) {
        dsFileTenantId = tenantId;
    }

    /**
     * A failed lookup is logged and reported as false.
     */
    public boolean hasFileTenantIdField() {
        try {
            return getDataSource().getFileTenantIdField() != null;
        } catch (Exception ex) {
            log.warn(ex.toString());
            return false;
        } finally {
            freeDataSourceIfOwned();
        }
    }

    public boolean getMatchNullTenantId() {
        return matchNullTenantId;
    }

    public void setMatchNullTenantId(boolean matchNullTenantId) {
        this.matchNullTenantId = matchNullTenantId;
    }

    public String getOwnerId() {
        return dsOwnerId;
    }
    
    public void setOwnerId(String ownerId) {
        dsOwnerId = ownerId;
    }

    public void setTextMatchStyle(String textMatchStyle) {
        this.textMatchStyle = textMatchStyle;
    }
    
    public String getTextMatchStyle() {
        return textMatchStyle;
    }

    public boolean remove() {
        try {
            List results = getDataSource().removeFile(this);
            // True only when removeFile returns a non-empty list; a null or empty result, or any
            // exception, gives false.
            return (results != null && results.size() > 0);
        } catch (Exception ex) {
            log.warn(ex.toString());
            return false;
        } finally {
            freeDataSourceIfOwned();
        }
    }

    // When existsShouldFetchContents is set, the file contents are fetched here and
    // kept for the next getReader() or getInputStream() call.
    public boolean exists() {
        try {
            // The Reader is kept after the DataSource is freed, to serve the next getReader() or
            // getInputStream() call.
            if (existsShouldFetchContents) {
                contentsFromLastExistsCall = getDataSource().getFile(this);
                return contentsFromLastExistsCall != null;
            } else {
                return getDataSource().hasFile(this);
            }
        } catch (Exception ex) {
            // Any exception is reported as the file not existing.
            return false;
        } finally {
            freeDataSourceIfOwned();
        }
    }
    
    public Reader getReader() {
        try {
            // The kept contents are handed out once; the finally block clears them, so the next
            // call fetches from the DataSource again.
            if (contentsFromLastExistsCall != null) {
                return contentsFromLastExistsCall;
            } else {
                return getDataSource().getFile(this);
            }
        } catch (Exception ex) {
            log.warn(ex.toString());
            return null;
        } finally {
            contentsFromLastExistsCall = null;
            freeDataSourceIfOwned();
        }
    }

    public InputStream getInputStream() {
        try {
            if (contentsFromLastExistsCall != null) {
                // contents kept from exists() are encoded as UTF-8
                String contents = IOUtil.readerToString(contentsFromLastExistsCall);
                // The whole contents are read into memory, which also uses up the kept Reader.
                ByteArrayInputStream in = new ByteArrayInputStream(contents.getBytes(Charset.forName("UTF-8")));
                return in;
            } else {
                return getDataSource().getFileAsInputStream(this);
            }
        } catch (Exception ex) {
            log.warn(ex.toString());
            return null;
        } finally {
            contentsFromLastExistsCall = null;
            freeDataSourceIfOwned();
        }
    }

    /**
     * Buffers all text in memory; each flush saves the whole buffer so far, not just what was
     * added since the last save. Example: write "ab" and flush saves "ab"; write "c" and close
     * saves "abc".
     */
    protected class DSFileSpecWriter extends StringWriter {

        private boolean flushed = false;
        private int flushedLength = 0;

        /**
         * Saves the written contents by calling {@link #saveFile(Object)}
         * when the Writer gets flushed.
         */
        @Override public void flush() {
            super.flush();
            flushed = true;
            flushedLength = getBuffer().length();
            try {
                saveFile(toString());
            } catch (Exception ex) {
                // Save failures are wrapped in an unchecked exception because this flush()
                // declares no checked exceptions.
                throw new IllegalStateException(ex);
            }
        }

        @Override public void close() throws IOException {
            // close() saves if no flush has happened yet or if more data was written after the
            // last flush.
            if (!flushed || getBuffer().length() != flushedLength) {
                // Closing a writer that was never written to or flushed still saves, storing an
                // empty string.
                flush();
            }
            super.close();
        }
    }

    public Writer getWriter() {
        // Each call returns a new buffer; nothing is saved until it is flushed or closed.
        return new DSFileSpecWriter();
    }

    /**
     * Byte counterpart of DSFileSpecWriter with the same save-on-flush rules.
     */
    protected class DSFileSpecOutputStream extends ByteArrayOutputStream {

        private boolean flushed = false;
        private int flushedSize = 0;

        /**
         * Saves the written bytes by calling {@link #saveFile(Object)}
         * when the stream gets flushed.
         */
        @Override public void flush() throws IOException {
            super.flush();
            flushed = true;
            flushedSize = size();
            try {
                saveFile(toByteArray());
            } catch (Exception ex) {
                // Every save failure, an IOException included, reaches the caller as an
                // IllegalStateException.
                throw new IllegalStateException(ex);
            }
        }

        @Override public void close() throws IOException {
            // As with the writer, closing an untouched stream saves an empty byte array.
            if (!flushed || size() != flushedSize) {
                flush();
            }
            super.close();
        }

    }

    public OutputStream getOutputStream() {
        return new DSFileSpecOutputStream();
    }

    /**
     * Unlike the read methods, save errors reach the caller; the DataSource is still released.
     */
    public void saveFile(Object contents) throws Exception {
        try {
            getDataSource().saveFile(this, contents);
        } finally {
            freeDataSourceIfOwned();
        }
    }

    public long getSize() {
        try {
            return getDataSource().getFileSize(this);
        } catch (Exception ex) {
            log.warn(ex.toString());
            // -1 marks a failed size lookup, which is logged.
            return -1;
        } finally {
            freeDataSourceIfOwned();
        }
    }

    public long getLastModified() {
        try {
            return getDataSource().getFileLastModified(this);
        } catch (Exception ex) {
            log.warn(ex.toString());
            // 0 marks a failed lookup, which is logged.
            return 0;
        } finally {
            freeDataSourceIfOwned();
        }
    }

    public boolean setLastModified(long time) {
        return true;
    }

    public boolean renameTo(DSFileSpec destination) {
        try {
            // Success means renameFile returned without throwing; the destination spec gives the
            // new identity.
            getDataSource().renameFile(this, destination);
            return true;
        } catch (Exception ex) {
            log.warn(ex.toString());
            return false;
        } finally {
            freeDataSourceIfOwned();
        }
    }


    public Map<String,Object> readAttributes() throws Exception {
        try {

            // Lists with this spec's own primary keys as criteria; exceptions are passed to the
            // caller.
            List<Map<String, Object>> list = getDataSource().listFiles(getPrimaryKeys(), requestContext);
            if (list.size() == 0) {
                return null;
            }
            if (list.size() > 1) {
                log.warn("readAttributes found multiple files, returning first");
            }

            // When several records match, the first one in the DataSource's order is returned.
            return list.get(0);
        } finally {
            freeDataSourceIfOwned();
        }
    }
    
    public List<Map<String, Object>> findChildAttributes(Object criteria, DSRequest request) throws Exception {
        // A null request falls back to the spec's own requestContext.
        if (request == null) {
            request = requestContext;
        }
        try {
            List<Map<String, Object>> results = getDataSource().listFiles(criteria, request);
            return results;
        } finally {
            freeDataSourceIfOwned();
        }
    }
    
    public List<DSFileSpec> findChildren(Object criteria, DSRequest request) throws Exception {
        if (request == null) {
            request = requestContext;
        }
        Collection<Map<String, Object>> attributes = findChildAttributes(criteria, request);
        ArrayList<DSFileSpec> results = new ArrayList<DSFileSpec>(attributes.size());
        for (Map<String, Object> map : attributes) {
            // Each child comes from the record map, so it shares dsName and the request but
            // carries no ownerId.
            results.add(new DSFileSpec(dsName, map, request));
        }
        
        return results;
    }

    public DSFileSpec getChild(Map<String, Object> primaryKeys, DSRequest request) {
        // Builds the spec only; no DataSource call is made.
        return new DSFileSpec(this.dsName, primaryKeys, request);
    }
    
    /**
     * Only non-null values are added, so an unset field places no limit on matching. Example: name
     * "a", type "js", tenant "t1" and matchNullTenantId true give {fileName: "a", fileType: "js",
     * tenantId: ["t1", null]}.
     */
    public Map<String, Object> getPrimaryKeys() {
        Map<String, Object> primaryKeys = new HashMap<String, Object>();
        String fileName = getFileName();
        String fileType = getFileType();
        String fileFormat = getFileFormat();
        String ownerId = getOwnerId();
        if (fileName != null) primaryKeys.put("fileName", fileName);
        if (fileType != null) primaryKeys.put("fileType", fileType);
        if (fileFormat != null) primaryKeys.put("fileFormat", fileFormat);
        if (ownerId != null) primaryKeys.put("ownerId", ownerId);

        // with matchNullTenantId, match either the tenantId or null
        Object tenantId = getFileTenantId();
        if (tenantId != null) {
            if (matchNullTenantId) {
                tenantId = Arrays.asList((Object)tenantId, (Object)null);
            }
            primaryKeys.put("tenantId", tenantId);
        }
        return primaryKeys;
    }

    /**
     * Return map of primary key fields to be used during file system access.
     * <p> 
     * When alwaysApplyTenantIdForTenantFS is set, the DataSource has a tenantId field
     * and no tenantId is assigned, tenantId is included matching only null.
     */
    public Map<String, Object> getPrimaryKeys(boolean alwaysApplyTenantIdForTenantFS) {
        Map primaryKeys = getPrimaryKeys();
        // hasFileTenantIdField does a DataSource lookup, which the short-circuit limits to when
        // the flag is set; the one-element list with null matches only records without a tenant.
        if (alwaysApplyTenantIdForTenantFS &&
            hasFileTenantIdField() &&
            !hasFileTenantId()) {
            primaryKeys.put("tenantId", Arrays.asList((Object)null));
        }
        return primaryKeys;

    }
    
    public Object getSortBy() {
        // Returns "-tenantId" under the same condition in which getPrimaryKeys builds the
        // tenant-or-null list, and null otherwise.
        return (matchNullTenantId && getFileTenantId() != null ? "-tenantId" : null);
    }


    @Override public String toString() {
        StringBuilder sb = new StringBuilder();
        if (dsName != null) {
            sb.append("ds://");
            sb.append(dsName);
        }
        if (dsFileName != null) {
            sb.append('/');
            sb.append(dsFileName);
            if (dsFileType != null) {
                sb.append('.');
                sb.append(dsFileType);
            }
            if (dsFileFormat != null) {
                sb.append('.');
                sb.append(dsFileFormat);
            }
        }
        return sb.toString();
    }

    /**
     * Sets whether exists() should completely fetch the contents of the file.
     * See {@link #exists()}
     */
    public void setExistsShouldFetchContents(boolean newValue) {
        existsShouldFetchContents = newValue;
    }

    /**
     * Says whether exists() will completely fetch the contents
     * of the file.  See {@link #exists()}
     */
    public boolean existsShouldFetchContents() {
        return existsShouldFetchContents;
    }
}
