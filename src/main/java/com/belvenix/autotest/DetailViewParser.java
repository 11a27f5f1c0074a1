package com.belvenix.autotest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Reads the results that a .test page's in-page runner shows in its detail viewer, the element
 * with id isc_AutoTest_DetailViewer: a table in which each test is a block of rows, one field per
 * row, the field's title in the first cell and its value in the last. The titles Result,
 * Description and Detail (in any case, with or without a trailing colon) give the keys "result",
 * "description" and "detail"; a block ends where a title comes again. Values are cell text: tags
 * are dropped, line breaks (&lt;br&gt;) become newlines and entities are decoded.
 */
public class DetailViewParser {

    public static final String DETAIL_VIEWER_ID = "isc_AutoTest_DetailViewer";

    private static final Pattern START_TAG = Pattern.compile(
        "<([a-zA-Z][a-zA-Z0-9]*)\\b[^>]*?\\bid\\s*=\\s*[\"']?" + DETAIL_VIEWER_ID + "(?=[\"'\\s/>])[^>]*>",
        Pattern.CASE_INSENSITIVE);
    private static final Pattern ROW = Pattern.compile("<tr\\b[^>]*>(.*?)</tr\\s*>",
                                                       Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CELL = Pattern.compile("<t[dh]\\b[^>]*>(.*?)</t[dh]\\s*>",
                                                        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * @param html the page's HTML (or the viewer's own)
     * @return one map per test, with the keys result, description and detail
     * @throws Exception when the page has no detail viewer, the viewer holds no result, or a test
     *         has no result
     */
    public static List<Map<String, String>> parse(String html) throws Exception {
        String viewer = getDetailViewerHtml(html);
        List<Map<String, String>> tests = new ArrayList<Map<String, String>>();
        Map<String, String> current = null;

        Matcher rows = ROW.matcher(viewer);
        while (rows.find()) {
            List<String> cells = new ArrayList<String>();
            Matcher cellMatcher = CELL.matcher(rows.group(1));
            while (cellMatcher.find()) cells.add(cellMatcher.group(1));
            if (cells.size() < 2) continue;

            String title = toText(cells.get(0)).trim().replaceFirst(":$", "").trim().toLowerCase();
            if (!"result".equals(title) && !"description".equals(title) && !"detail".equals(title))
                continue;
            if (current == null || current.containsKey(title)) {
                current = new LinkedHashMap<String, String>();
                tests.add(current);
            }
            current.put(title, toText(cells.get(cells.size() - 1)).trim());
        }

        if (tests.isEmpty()) throw new Exception("the detail viewer holds no test results");
        for (int i = 0; i < tests.size(); i++) {
            String result = tests.get(i).get("result");
            if (result == null || result.length() == 0)
                throw new Exception("test " + (i + 1) + " of the detail viewer has no result");
        }
        return tests;
    }

    /**
     * The HTML of the detail viewer element, from its start tag to its matching end tag.
     * @throws Exception when the page has no such element, or it is not closed
     */
    public static String getDetailViewerHtml(String html) throws Exception {
        if (html == null) throw new Exception("no HTML to read the detail viewer from");
        Matcher start = START_TAG.matcher(html);
        if (!start.find()) throw new Exception("the page has no element " + DETAIL_VIEWER_ID);
        String tag = start.group(1);
        if (start.group().endsWith("/>")) return start.group();

        // find the end tag that closes this element, counting nested elements of the same name
        Pattern sameTag = Pattern.compile("<(/?)" + tag + "\\b[^>]*?(/?)>", Pattern.CASE_INSENSITIVE);
        Matcher m = sameTag.matcher(html);
        int depth = 0;
        m.region(start.start(), html.length());
        while (m.find()) {
            if (m.group(1).length() > 0) depth--;
            else if (m.group(2).length() == 0) depth++;
            if (depth == 0) return html.substring(start.start(), m.end());
        }
        throw new Exception("the element " + DETAIL_VIEWER_ID + " is not closed");
    }

    private static String toText(String cellHtml) {
        String text = cellHtml.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?s)<[^>]*>", "");
        return StringEscapeUtils.unescapeHtml(text).replace('\u00a0', ' ');
    }
}
