/*
 * Checks that DetailViewParser finds the detail-viewer element in a page, reads its title and
 * value rows into one map per test, and refuses pages without results. The same page feeds both
 * parse and getDetailViewerHtml.
 */
package com.belvenix.autotest;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Reading the results that a .test page leaves in its detail viewer.
 */
public class DetailViewParserTest {

    /**
     * The page holds a decoy table with a Result row outside the viewer, an upper-case DIV and ID
     * that must still match, a title with a trailing colon, entities, a bold tag, a line break, an
     * empty detail and a spacer row between the two tests.
     */
    static final String PAGE =
        "<head><title>t</title></head><body><div id=\"other\"><table><tr><td>Result</td><td>ignored</td></tr></table></div>" +
        "<DIV ID=\"isc_AutoTest_DetailViewer\" class=\"viewer\"><div><table class=\"detailViewer\"><tbody>" +
        "<tr><td class=\"detailTitle\">Result:</td><td class=\"detail\">success</td></tr>" +
        "<tr><td class=\"detailTitle\">Description</td><td class=\"detail\">grid &amp; form</td></tr>" +
        "<tr><td class=\"detailTitle\">Detail</td><td class=\"detail\"></td></tr>" +
        "<tr><td colspan=\"2\">&nbsp;</td></tr>" +
        "<tr><td class=\"detailTitle\">Result</td><td class=\"detail\"><b>failure</b></td></tr>" +
        "<tr><td class=\"detailTitle\">Description</td><td class=\"detail\">sorts</td></tr>" +
        "<tr><td class=\"detailTitle\">Detail</td><td class=\"detail\">expected &lt;a&gt;<br>got b</td></tr>" +
        "</tbody></table></div></DIV><p>after</p></body>";

    @Test
    public void readsOneMapPerTest() throws Exception {
        // Traced: the decoy Result row is skipped, which leaves two tests inside the viewer, and
        // the keys are the lower-cased titles without the colon.
        List<Map<String, String>> tests = DetailViewParser.parse(PAGE);
        assertEquals(2, tests.size());
        assertEquals("success", tests.get(0).get("result"));
        assertEquals("grid & form", tests.get(0).get("description"));
        assertEquals("", tests.get(0).get("detail"));
        assertEquals("failure", tests.get(1).get("result"));
        assertEquals("sorts", tests.get(1).get("description"));
        // &lt; and &gt; are decoded, the br tag becomes a newline and the b tag around failure is
        // dropped.
        assertEquals("expected <a>\ngot b", tests.get(1).get("detail"));
    }

    @Test
    public void cutsTheViewerOutOfThePage() throws Exception {
        // The viewer's nested div closes first, so the cut has to count nesting to end at the
        // outer DIV, not at the inner one or at the paragraph after it.
        String viewer = DetailViewParser.getDetailViewerHtml(PAGE);
        assertTrue(viewer.startsWith("<DIV ID=\"isc_AutoTest_DetailViewer\""), viewer);
        assertTrue(viewer.endsWith("</table></div></DIV>"), viewer);
    }

    @Test
    public void refusesPagesWithoutResults() {
        // A page with no viewer, a viewer with no Result row, and a viewer whose div never closes
        // are each refused with an exception, not answered with an empty result.
        assertThrows(Exception.class, () -> DetailViewParser.parse("<body><p>still running</p></body>"));
        assertThrows(Exception.class, () -> DetailViewParser.parse(
            "<div id='isc_AutoTest_DetailViewer'><table><tr><td>Description</td><td>no result</td></tr></table></div>"));
        assertThrows(Exception.class, () -> DetailViewParser.getDetailViewerHtml(
            "<div id='isc_AutoTest_DetailViewer'><table>"));
    }
}
