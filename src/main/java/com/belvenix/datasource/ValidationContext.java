package com.belvenix.datasource;

import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManager;
import com.belvenix.servlet.RequestContext;
import com.belvenix.util.ErrorMessage;
import com.belvenix.util.ErrorReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * The state of one validation or conversion pass: the request it serves, the DataSources used as
 * types (borrowed once and freed by freeResources), the record and DataSource being validated,
 * and the errors found, one ErrorReport per record path (for example "/" for a single record or
 * "/2" for the third of a list).
 */
public class ValidationContext {

    private static Logger log = new Logger(ValidationContext.class.getName());

    private DSRequest dsRequest;
    private RPCManager rpcManager;
    private RequestContext requestContext;
    private String tenantId;

    private boolean propertiesOnly = false;
    private boolean restrictedXMLMode = false;

    /** DataSources looked up by type name; null values record names that are no DataSource. */
    private Map types = new HashMap();
    private List borrowed = new ArrayList();

    private Map errors;

    private Stack pathStack = new Stack();
    private Stack recordStack = new Stack();
    private Stack dataSourceStack = new Stack();

    private Map storedRecord;
    private Map storedRecordFor;

    public ValidationContext() {
    }

    // request ////////////////////////////////////////////////////////////

    public DSRequest getDSRequest() {
        return dsRequest;
    }

    public ValidationContext setDSRequest(DSRequest dsRequest) {
        this.dsRequest = dsRequest;
        return this;
    }

    public RPCManager getRPCManager() {
        if (rpcManager == null && dsRequest != null) return dsRequest.getRPCManager();
        return rpcManager;
    }

    public ValidationContext setRPCManager(RPCManager rpcManager) {
        this.rpcManager = rpcManager;
        return this;
    }

    public RequestContext getRequestContext() {
        if (requestContext == null && dsRequest != null) return dsRequest.getRequestContext();
        return requestContext;
    }

    public ValidationContext setRequestContext(RequestContext requestContext) {
        this.requestContext = requestContext;
        return this;
    }

    /**
     * The tenant set on this context, otherwise the tenant of its request.
     */
    public String getTenantId() {
        if (tenantId == null && dsRequest != null) return dsRequest.getTenantId();
        return tenantId;
    }

    public ValidationContext setTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    // modes //////////////////////////////////////////////////////////////

    /**
     * Validate only the properties present in a record: missing required fields are not
     * reported (as for updates and partial validation).
     */
    public ValidationContext setPropertiesOnly() {
        return setPropertiesOnly(true);
    }

    public ValidationContext setPropertiesOnly(boolean propertiesOnly) {
        this.propertiesOnly = propertiesOnly;
        return this;
    }

    public boolean getPropertiesOnly() {
        return propertiesOnly;
    }

    /**
     * In restricted mode, XML from an untrusted source (such as a posted transaction) is only
     * converted to plain records; no DataSource types are looked up for its elements.
     */
    public ValidationContext setRestrictedXMLMode(boolean restrictedXMLMode) {
        this.restrictedXMLMode = restrictedXMLMode;
        return this;
    }

    public boolean getRestrictedXMLMode() {
        return restrictedXMLMode;
    }

    // types //////////////////////////////////////////////////////////////

    /**
     * The DataSource that serves as the type of that name, or null if there is none (built-in
     * simple types such as "text" are no DataSource). Each DataSource is borrowed once per
     * context and returned by freeResources.
     */
    public DataSource getType(String typeName) throws Exception {
        if (typeName == null || "".equals(typeName) || restrictedXMLMode) return null;
        if (types.containsKey(typeName)) return (DataSource) types.get(typeName);

        DataSource ds = null;
        if (BasicDataSource.builtinTypeDefinition(typeName) == null) {
            try {
                ds = DataSourceManager.getDataSource(typeName, dsRequest);
            } catch (Exception e) {
                log.debug("No DataSource for type '" + typeName + "': " + e);
                ds = null;
            }
        }
        types.put(typeName, ds);
        if (ds != null) borrowed.add(ds);
        return ds;
    }

    /**
     * Returns the DataSources borrowed as types to the pool.
     */
    public void freeResources() {
        for (Iterator i = borrowed.iterator(); i.hasNext();) {
            DataSourceManager.free((DataSource) i.next());
        }
        borrowed.clear();
        types.clear();
        storedRecord = null;
        storedRecordFor = null;
    }

    // the record being validated /////////////////////////////////////////

    /**
     * Enters a record: errors added until the matching popRecord belong to it.
     *
     * @param path the record's path, such as "/" or "/2"
     */
    public void pushRecord(String path, DataSource ds, Map record) {
        pathStack.push(path == null ? "/" : path);
        dataSourceStack.push(ds);
        recordStack.push(record);
    }

    public void popRecord() {
        if (!pathStack.empty()) pathStack.pop();
        if (!dataSourceStack.empty()) dataSourceStack.pop();
        if (!recordStack.empty()) recordStack.pop();
    }

    public String getCurrentPath() {
        return pathStack.empty() ? "/" : (String) pathStack.peek();
    }

    public Map getCurrentRecord() {
        return recordStack.empty() ? null : (Map) recordStack.peek();
    }

    public DataSource getCurrentDataSource() {
        return dataSourceStack.empty() ? null : (DataSource) dataSourceStack.peek();
    }

    /**
     * The stored version of the record being validated: the record with the same primary key
     * fetched from its DataSource (empty when the key is incomplete or nothing is stored). It is
     * fetched once per record.
     */
    public Map getStoredRecord() throws Exception {
        Map record = getCurrentRecord();
        DataSource ds = getCurrentDataSource();
        if (record == null || ds == null) return new HashMap();
        if (storedRecord != null && storedRecordFor == record) return storedRecord;

        Map stored = new HashMap();
        List pks = ds.getPrimaryKeys();
        Map criteria = new HashMap();
        boolean completeKey = pks != null && !pks.isEmpty();
        if (completeKey) {
            for (Iterator i = pks.iterator(); i.hasNext();) {
                String pk = (String) i.next();
                Object value = record.get(pk);
                if (value == null) {
                    // the stored record can also be found through the request's criteria
                    if (dsRequest != null && dsRequest.getCriteria() != null) value = dsRequest.getCriteria().get(pk);
                }
                if (value == null) {
                    completeKey = false;
                    break;
                }
                criteria.put(pk, value);
            }
        }
        if (completeKey) {
            DSRequest fetch = new DSRequest(ds.getName(), DataSource.OP_FETCH, this);
            fetch.setCriteria(criteria);
            Map found = fetch.execute().getRecord();
            if (found != null) stored = found;
        }
        storedRecord = stored;
        storedRecordFor = record;
        return stored;
    }

    // errors /////////////////////////////////////////////////////////////

    /**
     * Records an error for a field of the current record.
     */
    public void addError(String fieldName, ErrorMessage error) {
        addError(getCurrentPath(), fieldName, error);
    }

    public void addError(String path, String fieldName, ErrorMessage error) {
        if (error == null) return;
        if (errors == null) errors = new LinkedHashMap();
        ErrorReport report = (ErrorReport) errors.get(path);
        if (report == null) {
            DataSource ds = getCurrentDataSource();
            report = new ErrorReport(ds == null ? null : ds.getName());
            errors.put(path, report);
        }
        report.addError(fieldName, error);
    }

    /**
     * Records every error of a report for the current record.
     */
    public void addErrors(ErrorReport report) {
        if (report == null) return;
        for (Iterator i = report.keySet().iterator(); i.hasNext();) {
            String fieldName = (String) i.next();
            for (Iterator e = report.getErrors(fieldName).iterator(); e.hasNext();) {
                addError(fieldName, (ErrorMessage) e.next());
            }
        }
    }

    public boolean hasErrors() {
        return errors != null && !errors.isEmpty();
    }

    /**
     * The errors found, record path to ErrorReport; null when there are none.
     */
    public Map getErrors() {
        return hasErrors() ? errors : null;
    }

    public void clearErrors() {
        errors = null;
    }
}
