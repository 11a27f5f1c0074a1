package com.belvenix.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The validation errors of one record, keyed by field name. A field with one error holds its
 * ErrorMessage, a field with several holds a List of them (the form the client reads). Messages
 * that concern the whole DataSource rather than a field are kept under the DataSource ID.
 */
public class ErrorReport extends LinkedHashMap<String, Object> {

    private String dataSourceId;

    public ErrorReport() {
    }

    public ErrorReport(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    /**
     * Adds an error for a field; a second error for the same field turns its entry into a List.
     */
    public void addError(String fieldName, ErrorMessage error) {
        if (error == null) return;
        Object existing = get(fieldName);
        if (existing == null) {
            put(fieldName, error);
        } else if (existing instanceof List) {
            ((List) existing).add(error);
        } else {
            List errors = new ArrayList();
            errors.add(existing);
            errors.add(error);
            put(fieldName, errors);
        }
    }

    /**
     * Adds an error that concerns the DataSource as a whole; it is kept under the DataSource ID.
     */
    public void addError(ErrorMessage error) {
        addError(dataSourceId, error);
    }

    /**
     * The errors for a field, always as a List (empty when there are none).
     */
    public List<ErrorMessage> getErrors(String fieldName) {
        Object errors = get(fieldName);
        List<ErrorMessage> result = new ArrayList<ErrorMessage>();
        if (errors instanceof List) {
            for (Iterator i = ((List) errors).iterator(); i.hasNext();) {
                Object error = i.next();
                result.add(error instanceof ErrorMessage ? (ErrorMessage) error : new ErrorMessage(String.valueOf(error)));
            }
        } else if (errors instanceof ErrorMessage) {
            result.add((ErrorMessage) errors);
        } else if (errors != null) {
            result.add(new ErrorMessage(errors.toString()));
        }
        return result;
    }

    /**
     * Converts the errors collected during validation (record path to ErrorReport) to the form a
     * response carries: with errors for a single record, that record's report itself (field to
     * errors); with several, one report keyed by record path whose values are the records'
     * reports.
     */
    public static ErrorReport toImpliedForm(Map errors) {
        if (errors == null || errors.isEmpty()) return null;
        if (errors.size() == 1) {
            Object only = errors.values().iterator().next();
            if (only instanceof ErrorReport) return (ErrorReport) only;
            if (only instanceof Map) {
                ErrorReport report = new ErrorReport();
                report.putAll((Map) only);
                return report;
            }
        }
        ErrorReport report = new ErrorReport();
        for (Iterator i = errors.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            report.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return report;
    }
}
