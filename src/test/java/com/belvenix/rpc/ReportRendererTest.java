/*
 * Checks ReportRenderer's two static helpers: validateReportPath returns null for an accepted path
 * or URL and an error message otherwise, and normalizeReportPath reduces the input to the part
 * that is stored.
 */
package com.belvenix.rpc;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Report paths of schedules: what is refused and what is stored.
 */
public class ReportRendererTest {

    @Test
    void onlyPathsOnThisServerAreAccepted() {
        // A query and a fragment are allowed after an ordinary server path.
        assertNull(ReportRenderer.validateReportPath("/shared/app/sales.html?view=month#top"));
        assertNull(ReportRenderer.validateReportPath("https://reports.example.com:8443/shared/r.html"));
        assertEquals("No report path provided", ReportRenderer.validateReportPath(" "));
        assertEquals("Report URL must use http or https", ReportRenderer.validateReportPath("javascript:alert(1)"));
        // A leading "//" names another host even though there is no scheme, so it is refused.
        assertEquals("Report path must be a path on this server, not another host",
                     ReportRenderer.validateReportPath("//evil.example.com/x"));
        assertEquals("Report path may not contain '..'", ReportRenderer.validateReportPath("/shared/../WEB-INF/web.xml"));
        assertEquals("Report path may not contain spaces or control characters",
                     ReportRenderer.validateReportPath("/a b.html"));
    }

    @Test
    void storedPathKeepsPathQueryAndFragment() {
        // Surrounding spaces, the scheme, the host and the port are dropped; the path, the query
        // and the fragment are kept.
        assertEquals("/shared/r.html?x=1#t",
                     ReportRenderer.normalizeReportPath(" https://reports.example.com:8443/shared/r.html?x=1#t "));
        // A path given without a leading slash gets one, so both forms are stored the same way.
        assertEquals("/shared/r.html", ReportRenderer.normalizeReportPath("shared/r.html"));
        assertEquals("/shared/r.html", ReportRenderer.normalizeReportPath("/shared/r.html"));
    }
}
