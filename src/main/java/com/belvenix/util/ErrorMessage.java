package com.belvenix.util;

import java.util.LinkedHashMap;

/**
 * One validation message. It is a Map so that it reaches the client as
 * <code>{errorMessage: "...", suggestedValue: ...}</code>; the severity stays on the server.
 */
public class ErrorMessage extends LinkedHashMap {

    /** How serious a message is; validation failures are errors. */
    public enum Severity {
        INFO, WARN, ERROR
    }

    private Severity severity = Severity.ERROR;

    public ErrorMessage(String errorString) {
        put("errorMessage", errorString);
    }

    /**
     * @param suggestedValue a value that would pass, such as the bound of a range
     */
    public ErrorMessage(String errorString, Object suggestedValue) {
        this(errorString);
        if (suggestedValue != null) put("suggestedValue", suggestedValue);
    }

    public ErrorMessage(Severity severity, String errorString) {
        this(errorString);
        if (severity != null) this.severity = severity;
    }

    public String getErrorString() {
        Object message = get("errorMessage");
        return message == null ? null : message.toString();
    }

    public Object getSuggestedValue() {
        return get("suggestedValue");
    }

    public Severity getSeverity() {
        return severity;
    }

    @Override
    public String toString() {
        return getErrorString();
    }
}
