package com.belvenix.rpc;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * The report a schedule delivers, named by its path on this server (path, query and fragment,
 * such as <code>/shared/app/sales.html?view=month</code>). The delivery job puts
 * {@code reportScheduler.baseUrl} in front of the stored path, so an absolute http(s) URL given by
 * the client is stored as its path alone.
 */
public class ReportRenderer {

    /** Longest stored report path. */
    static final int MAX_PATH_LENGTH = 2000;

    /**
     * Check a report path or http(s) URL, returning a message naming the fault, or null when it
     * is usable: not blank, no white space or control characters, a path on this server (no other
     * scheme, no "//host" form) with no ".." segment.
     */
    public static String validateReportPath(String path) {
        if (path == null || path.trim().isEmpty()) {
            return "No report path provided";
        }
        String text = path.trim();
        if (text.length() > MAX_PATH_LENGTH) {
            return "Report path is longer than " + MAX_PATH_LENGTH + " characters";
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c) || Character.isISOControl(c)) {
                return "Report path may not contain spaces or control characters";
            }
        }
        if (text.startsWith("//")) {
            return "Report path must be a path on this server, not another host";
        }
        URI uri;
        try {
            uri = new URI(text);
        } catch (URISyntaxException e) {
            return "Invalid report path: " + e.getMessage();
        }
        String scheme = uri.getScheme();
        if (scheme != null && !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return "Report URL must use http or https";
        }
        if (scheme != null && uri.getRawAuthority() == null) {
            return "Invalid report URL: " + text;
        }
        String rawPath = uri.getRawPath() == null ? "" : uri.getRawPath();
        for (String segment : rawPath.split("/")) {
            if ("..".equals(segment.replaceAll("(?i)%2e", "."))) {
                return "Report path may not contain '..'";
            }
        }
        return null;
    }

    /**
     * The report path to store: trimmed, an http(s) URL's scheme and host dropped, starting with
     * "/". Call it on a path {@link #validateReportPath} accepted.
     */
    public static String normalizeReportPath(String path) {
        if (path == null) {
            return null;
        }
        String text = path.trim();
        try {
            URI uri = new URI(text);
            if (uri.getScheme() != null) {
                StringBuilder local = new StringBuilder(uri.getRawPath() == null ? "" : uri.getRawPath());
                if (uri.getRawQuery() != null) {
                    local.append('?').append(uri.getRawQuery());
                }
                if (uri.getRawFragment() != null) {
                    local.append('#').append(uri.getRawFragment());
                }
                text = local.toString();
            }
        } catch (URISyntaxException e) {
            // left as given; validateReportPath reports it
        }
        if (!text.startsWith("/")) {
            text = "/" + text;
        }
        return text;
    }
}
