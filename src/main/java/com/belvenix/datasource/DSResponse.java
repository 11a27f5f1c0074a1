package com.belvenix.datasource;

import com.belvenix.js.JSONFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The response to a DSRequest: a status, the data (a List of records, a single record, a bean or
 * an Iterator when results are streamed), paging information (startRow, endRow, totalRows),
 * validation errors, the number of affected rows, export settings, and free-form properties that
 * are sent to the client along with the response.
 */
public class DSResponse {

    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAILURE = -1;
    public static final int STATUS_VALIDATION_ERROR = -4;

    /**
     * An empty, successful response.
     */
    public DSResponse() {
    }

    /**
     * An empty, successful response for the given DataSource.
     * @param dataSource the DataSource the response belongs to
     */
    public DSResponse(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * An empty response with the given status.
     * @param dataSource the DataSource the response belongs to
     * @param status one of the STATUS_* values
     */
    public DSResponse(DataSource dataSource, int status) {
        this(dataSource);
        setStatus(status);
    }

    /**
     * A response with the given data and status.
     * @param dataSource the DataSource the response belongs to
     * @param data the response data
     * @param status one of the STATUS_* values
     */
    public DSResponse(DataSource dataSource, Object data, int status) {
        this(dataSource);
        setData(data);
        setStatus(status);
    }

    // STATUS //////////////////////////////////////////////////

    public int getStatus() {
        return status;
    }

    public DSResponse setStatus(int status) {
        this.status = status;
        return this;
    }

    public boolean statusIsSuccess() {
        return status >= 0;
    }

    public DSResponse setSuccess() {
        return setStatus(STATUS_SUCCESS);
    }

    public DSResponse setFailure() {
        return setStatus(STATUS_FAILURE);
    }

    /**
     * Marks the response as failed, with the message as its data.
     * @param message the error message sent to the client
     */
    public DSResponse setFailure(String message) {
        setData(message);
        return setStatus(STATUS_FAILURE);
    }

    // DATA //////////////////////////////////////////////////

    /**
     * The data exactly as it was set.
     */
    public Object getData() {
        return data;
    }

    /**
     * Sets the data of the response: a List of records, a single record (Map or bean), an array
     * of records (turned into a List), an Iterator over records, or a message. Unless set
     * explicitly, the endRow follows from the startRow and the number of records.
     * @param data the response data
     * @return this DSResponse
     */
    public DSResponse setData(Object data) {
        if (data instanceof Object[]) data = new ArrayList(Arrays.asList((Object[]) data));
        this.data = data;
        if (!endRowSet && !(data instanceof Iterator)) {
            endRow = startRow + countRecords(data);
            endRowAuto = true;
        }
        return this;
    }

    /**
     * The records of the response as a List: the data List itself (so changes to it change the
     * response), a single record wrapped in a List, or an empty List when there is no data. A
     * streamed Iterator is read to the end and replaced by the List.
     */
    public List getDataList() {
        Object value = unwrap(data);
        if (value == null) return new ArrayList();
        if (value instanceof List) return (List) value;
        if (value instanceof Iterator) {
            List list = new ArrayList();
            for (Iterator i = (Iterator) value; i.hasNext(); ) list.add(i.next());
            data = list;
            return list;
        }
        List list = new ArrayList();
        list.add(value);
        return list;
    }

    /**
     * Same as getDataList().
     */
    public List getRecords() {
        return getDataList();
    }

    /**
     * The single record of the response: the data Map, or the first record of the data List;
     * null when there is none or it is not a Map.
     */
    public Map getDataMap() {
        Object value = unwrap(data);
        if (value instanceof List) {
            List list = (List) value;
            value = list.isEmpty() ? null : list.get(0);
        }
        return value instanceof Map ? (Map) value : null;
    }

    /**
     * Same as getDataMap().
     */
    public Map getRecord() {
        return getDataMap();
    }

    /**
     * The number of records in the data.
     */
    public long getRowCount() {
        Object value = unwrap(data);
        if (value instanceof Iterator) return getDataList().size();
        return countRecords(value);
    }

    private static Object unwrap(Object value) {
        if (value instanceof JSONFilter) return ((JSONFilter) value).getObj();
        return value;
    }

    private static long countRecords(Object value) {
        value = unwrap(value);
        if (value == null) return 0;
        if (value instanceof List) return ((List) value).size();
        if (value instanceof String) return 0;
        return 1;
    }

    // PAGING //////////////////////////////////////////////////

    public long getStartRow() {
        return startRow;
    }

    public DSResponse setStartRow(long startRow) {
        // an endRow derived from the data moves with the startRow
        if (endRowAuto) endRow = endRow - this.startRow + startRow;
        this.startRow = startRow;
        return this;
    }

    /**
     * The index after the last record returned: as set, or startRow plus the number of records.
     */
    public long getEndRow() {
        if (endRowSet || endRowAuto) return endRow;
        return startRow + getRowCount();
    }

    public DSResponse setEndRow(long endRow) {
        this.endRow = endRow;
        endRowSet = true;
        endRowAuto = false;
        return this;
    }

    /**
     * The total number of records matching the request: as set, or the endRow.
     */
    public long getTotalRows() {
        return totalRows >= 0 ? totalRows : getEndRow();
    }

    public DSResponse setTotalRows(long totalRows) {
        this.totalRows = totalRows;
        return this;
    }

    /**
     * The endRow that was asked of the data store, including any look-ahead rows fetched to
     * find out whether more records follow; with progressive loading, a returned endRow that
     * reaches it means more records are available.
     */
    public DSResponse setRequestEndRow(long requestEndRow) {
        this.requestEndRow = requestEndRow;
        return this;
    }

    /**
     * Marks the totalRows as an estimate: more rows are loaded as the client scrolls.
     */
    public DSResponse setProgressiveLoading(boolean progressiveLoading) {
        this.progressiveLoading = progressiveLoading;
        return this;
    }

    /**
     * The number of records added, updated or removed: as set, or the number of records in
     * the data.
     */
    public long getAffectedRows() {
        if (affectedRows >= 0) return affectedRows;
        return getRowCount();
    }

    public DSResponse setAffectedRows(long affectedRows) {
        this.affectedRows = affectedRows;
        return this;
    }

    // STREAMING //////////////////////////////////////////////////

    /**
     * The state of a streamed result (result set, DataSources, request) kept while the data
     * Iterator is being read.
     */
    public DSResponse setStreamingContext(Map streamingContext) {
        this.streamingContext = streamingContext;
        return this;
    }

    public Map getStreamingContext() {
        return streamingContext;
    }

    public DSResponse _setHasNextRecord(boolean hasNextRecord) {
        this.hasNextRecord = hasNextRecord;
        return this;
    }

    /**
     * Whether a streamed result has another record to read.
     */
    public boolean hasNextRecord() {
        return hasNextRecord;
    }

    // ERRORS //////////////////////////////////////////////////

    /**
     * Sets the validation errors: a List with one error Map per record (field name to error or
     * errors). A response with errors that has not failed otherwise gets the status
     * STATUS_VALIDATION_ERROR.
     */
    public DSResponse setErrors(List errors) {
        this.errors = errors;
        if (errors != null && !errors.isEmpty() && status >= 0) status = STATUS_VALIDATION_ERROR;
        return this;
    }

    /**
     * Sets the validation errors of a single record (field name to error or errors).
     */
    public DSResponse setErrors(Map errors) {
        if (errors == null) return setErrors((List) null);
        List list = new ArrayList();
        list.add(errors);
        return setErrors(list);
    }

    /**
     * The validation errors, one Map per record; null when there are none.
     */
    public List getErrors() {
        return errors;
    }

    /**
     * The validation errors of the first record (field name to error or errors); null when
     * there are none.
     */
    public Map getErrorReport() {
        if (errors == null || errors.isEmpty()) return null;
        Object first = errors.get(0);
        return first instanceof Map ? (Map) first : null;
    }

    /**
     * Adds a validation error on a field; a second error on the same field makes a List.
     */
    public DSResponse addError(String fieldName, Object error) {
        Map report = getErrorReport();
        if (report == null) {
            report = new LinkedHashMap();
            if (errors == null) errors = new ArrayList();
            errors.add(0, report);
        }
        Object existing = report.get(fieldName);
        if (existing == null) {
            report.put(fieldName, error);
        } else if (existing instanceof List) {
            ((List) existing).add(error);
        } else {
            List both = new ArrayList();
            both.add(existing);
            both.add(error);
            report.put(fieldName, both);
        }
        if (status >= 0) status = STATUS_VALIDATION_ERROR;
        return this;
    }

    // OTHER SETTINGS //////////////////////////////////////////////////

    public DataSource getDataSource() {
        return dataSource;
    }

    public DSResponse setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        return this;
    }

    public DSResponse setOperationType(String operationType) {
        this.operationType = operationType;
        return this;
    }

    /**
     * Whether the data is sent to the client as it is, without being filtered through the
     * DataSource's fields.
     */
    public boolean getBypassDataFilter() {
        return bypassDataFilter;
    }

    public DSResponse setBypassDataFilter(boolean bypassDataFilter) {
        this.bypassDataFilter = bypassDataFilter;
        return this;
    }

    /**
     * Whether fields not declared on the DataSource are dropped from the data sent to the
     * client; null when not decided for this response.
     */
    public Boolean getDropExtraFields() {
        return dropExtraFields;
    }

    public DSResponse setDropExtraFields(Boolean dropExtraFields) {
        this.dropExtraFields = dropExtraFields;
        return this;
    }

    /**
     * Asks for the HTTP connection to be closed after the response is sent (for example after
     * a rejected upload whose body was not read).
     */
    public DSResponse requestConnectionClose() {
        connectionClose = true;
        return this;
    }

    public boolean wantsConnectionClosed() {
        return connectionClose;
    }

    /**
     * Whether the client must drop its cached data for the DataSource (the "invalidateCache"
     * property).
     */
    public boolean getInvalidateCache() {
        Object value = properties.get("invalidateCache");
        return value instanceof Boolean ? ((Boolean) value).booleanValue() : "true".equals(value);
    }

    /**
     * A property sent to the client as part of the response (for example queueStatus).
     */
    public Object getProperty(String name) {
        return properties.get(name);
    }

    public DSResponse setProperty(String name, Object value) {
        properties.put(name, value);
        return this;
    }

    // EXPORT //////////////////////////////////////////////////

    public Boolean getExportResults() {
        return exportResults;
    }

    public DSResponse setExportResults(Boolean exportResults) {
        this.exportResults = exportResults;
        return this;
    }

    public String getExportAs() {
        return exportAs;
    }

    public DSResponse setExportAs(String exportAs) {
        this.exportAs = exportAs;
        return this;
    }

    public String getExportFilename() {
        return exportFilename;
    }

    public DSResponse setExportFilename(String exportFilename) {
        this.exportFilename = exportFilename;
        return this;
    }

    public String getExportPath() {
        return exportPath;
    }

    public DSResponse setExportPath(String exportPath) {
        this.exportPath = exportPath;
        return this;
    }

    public String getExportDelimiter() {
        return exportDelimiter;
    }

    public DSResponse setExportDelimiter(String exportDelimiter) {
        this.exportDelimiter = exportDelimiter;
        return this;
    }

    /**
     * "download" (as an attachment) or "window" (inline); setting null chooses "download".
     */
    public String getExportDisplay() {
        return exportDisplay;
    }

    public DSResponse setExportDisplay(String exportDisplay) {
        this.exportDisplay = exportDisplay == null ? "download" : exportDisplay;
        return this;
    }

    public String getExportTitleSeparatorChar() {
        return exportTitleSeparatorChar;
    }

    public DSResponse setExportTitleSeparatorChar(String exportTitleSeparatorChar) {
        this.exportTitleSeparatorChar = exportTitleSeparatorChar;
        return this;
    }

    public String getLineBreakStyle() {
        return lineBreakStyle;
    }

    public DSResponse setLineBreakStyle(String lineBreakStyle) {
        this.lineBreakStyle = lineBreakStyle;
        return this;
    }

    public List getExportFields() {
        return exportFields;
    }

    public DSResponse setExportFields(List exportFields) {
        this.exportFields = exportFields;
        return this;
    }

    public Map getExportFieldTitles() {
        return exportFieldTitles;
    }

    public DSResponse setExportFieldTitles(Map exportFieldTitles) {
        this.exportFieldTitles = exportFieldTitles;
        return this;
    }

    public String getExportHeader() {
        return exportHeader;
    }

    public DSResponse setExportHeader(String exportHeader) {
        this.exportHeader = exportHeader;
        return this;
    }

    public String getExportFooter() {
        return exportFooter;
    }

    public DSResponse setExportFooter(String exportFooter) {
        this.exportFooter = exportFooter;
        return this;
    }

    /**
     * Whether the export is sent to the client; null when not decided for this response.
     */
    public Boolean shouldExportToClient() {
        return exportToClient;
    }

    public DSResponse setExportToClient(boolean exportToClient) {
        this.exportToClient = Boolean.valueOf(exportToClient);
        return this;
    }

    /**
     * Whether the export is written to the export location; null when not decided for this
     * response.
     */
    public Boolean shouldExportToFilesystem() {
        return exportToFilesystem;
    }

    public DSResponse setExportToFilesystem(boolean exportToFilesystem) {
        this.exportToFilesystem = Boolean.valueOf(exportToFilesystem);
        return this;
    }

    // CLIENT FORM //////////////////////////////////////////////////

    /**
     * The response as the Map sent to the client, with the data as it is.
     */
    public Map getJSResponse() {
        return getJSResponse(false);
    }

    /**
     * The response as the Map sent to the client: isDSResponse, status, data, startRow, endRow,
     * totalRows (for record data), affectedRows (for add, update and remove), errors,
     * operationType, progressiveLoading and every property set with setProperty.
     * @param forTransmission when true, a streamed Iterator is read into a List so the Map can
     *                        be written out, and properties with null values are left out
     */
    public Map getJSResponse(boolean forTransmission) {
        Map result = new LinkedHashMap();
        result.put("isDSResponse", Boolean.TRUE);
        result.put("status", Integer.valueOf(status));
        if (operationType != null) result.put("operationType", operationType);

        Object value = data;
        if (forTransmission && unwrap(data) instanceof Iterator) value = getDataList();
        result.put("data", value);

        Object records = unwrap(value);
        if (records instanceof List || records instanceof Map || totalRows >= 0 || endRowSet) {
            result.put("startRow", Long.valueOf(getStartRow()));
            result.put("endRow", Long.valueOf(getEndRow()));
            result.put("totalRows", Long.valueOf(getTotalRows()));
        }
        if (affectedRows >= 0 || (operationType != null && DataSource.isModificationOperation(operationType))) {
            result.put("affectedRows", Long.valueOf(getAffectedRows()));
        }
        if (progressiveLoading) {
            result.put("progressiveLoading", Boolean.TRUE);
            // a full window (including the look-ahead) means more records follow
            if (requestEndRow >= 0) result.put("moreRecords", Boolean.valueOf(getEndRow() >= requestEndRow));
        }
        if (errors != null) result.put("errors", errors);
        if (getInvalidateCache()) result.put("invalidateCache", Boolean.TRUE);

        for (Iterator i = properties.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            if (forTransmission && entry.getValue() == null) continue;
            if (!result.containsKey(entry.getKey())) result.put(entry.getKey(), entry.getValue());
        }
        if (forTransmission) result.values().remove(null);
        return result;
    }

    public String toString() {
        return "DSResponse[status=" + status + (operationType != null ? ", operationType=" + operationType : "") +
               ", startRow=" + getStartRow() + ", endRow=" + getEndRow() + ", totalRows=" + getTotalRows() +
               (errors != null ? ", errors=" + errors : "") + "]";
    }

    private int status = STATUS_SUCCESS;
    private Object data;
    private DataSource dataSource;
    private String operationType;

    private long startRow = 0;
    private long endRow = -1;
    private boolean endRowSet;
    private boolean endRowAuto;
    private long totalRows = -1;
    private long requestEndRow = -1;
    private boolean progressiveLoading;
    private long affectedRows = -1;

    private Map streamingContext;
    private boolean hasNextRecord;

    private List errors;
    private boolean bypassDataFilter;
    private Boolean dropExtraFields;
    private boolean connectionClose;
    private Map properties = new HashMap();

    private Boolean exportResults;
    private String exportAs;
    private String exportFilename;
    private String exportPath;
    private String exportDelimiter;
    private String exportDisplay;
    private String exportTitleSeparatorChar;
    private String lineBreakStyle;
    private List exportFields;
    private Map exportFieldTitles;
    private String exportHeader;
    private String exportFooter;
    private Boolean exportToClient;
    private Boolean exportToFilesystem;
}
