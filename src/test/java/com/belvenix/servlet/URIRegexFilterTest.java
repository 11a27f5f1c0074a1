/*
 * Drives URIRegexFilter through init and doFilter with servlet doubles. Init reads inline rules,
 * an optional rules file below the web root, the URI cache size, a default action, headers and
 * config overrides. applyRules picks the first rule whose regex fits a URI, or else the default
 * rule. doFilter answers 404 for block and passes ignore and match down the chain, with config
 * overrides applied only for match.
 */
package com.belvenix.servlet;

import com.belvenix.base.Config;
import com.belvenix.base.ISCInit;
import com.belvenix.test.ServletDoubles;
import com.belvenix.util.RegexRule;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

public class URIRegexFilterTest {

    /**
     * Builds and inits a filter named uriFilter whose init parameters come as alternating name and
     * value pairs.
     */
    private static URIRegexFilter filter(String... params) throws Exception {
        URIRegexFilter filter = new URIRegexFilter();
        filter.init(ServletDoubles.FilterConf.of("uriFilter", params).http);
        return filter;
    }

    /**
     * Sends one GET through the filter with a fresh response; the chain keeps each request it is
     * handed, so callers can see whether the filter passed it on.
     */
    private static ServletDoubles.Response run(URIRegexFilter filter, String uri, ServletDoubles.Chain chain) throws Exception {
        ServletDoubles.Response res = new ServletDoubles.Response();
        filter.doFilter(ServletDoubles.Request.get(uri, null).http, res.http, chain);
        return res;
    }

    @Test
    public void parsesRulesInOrderAndTheFirstMatchWins() throws Exception {
        // Rules go one per line as action:regex, with the regex between matching delimiters and
        // flags after it. Leading spaces are tolerated, the trailing i makes the last rule ignore
        // case, and an unknown setting is accepted.
        URIRegexFilter filter = filter("rules",
                "block:/\\.secret$/\n ignore:#^/static/#\n x \n bad:/(/\n match:#^/app/#i",
                "uriCacheSize", "8", "noSuchSetting", "whatever");
        assertEquals(3, filter.rules.size());      // the one-character and the broken rule are dropped
        assertEquals(8, filter.uriCacheSize);
        // This URI fits both the block and the ignore rule; block comes first, so it wins.
        assertEquals("block", filter.applyRules("/static/a.secret").getAction());
        assertEquals("ignore", filter.applyRules("/static/a.js").getAction());
        // Matches despite the upper case and the query string, through the i flag.
        assertEquals("match", filter.applyRules("/APP/page?x=1").getAction());
        RegexRule other = filter.applyRules("/elsewhere");
        assertSame(filter.defaultRule, other);
        assertEquals("ignore", other.getAction());   // with rules, anything else is ignored
        assertSame(other, filter.applyRules("/elsewhere"));   // served from the URI cache
    }

    @Test
    public void withoutRulesEverythingMatches() throws Exception {
        URIRegexFilter filter = filter();
        assertEquals("match", filter.applyRules("/any").getAction());
        assertFalse(filter.useURICache);
        assertEquals("block", filter("defaultAction", "block").applyRules("/any").getAction());
    }

    @Test
    public void blockAnswers404AndIgnoreAndMatchPassWithHeadersSet() throws Exception {
        // Header settings are lines of Name: value. The value keeps its own colon, as 12:30 shows,
        // and a line without a colon sets nothing.
        URIRegexFilter filter = filter("rules", "block:#^/private/#\nignore:#^/static/#\nmatch:#^/app/#",
                "setResponseHeaders", "X-Frame-Options: DENY\nX-Time: 12:30\nnonsense",
                "addResponseHeaders", "Vary: Origin");
        ServletDoubles.Chain chain = new ServletDoubles.Chain();

        ServletDoubles.Response blocked = run(filter, "/private/data.txt", chain);
        assertEquals(404, blocked.status);
        // A blocked request never reaches the chain, yet the set headers are still on its
        // response.
        assertTrue(chain.requests.isEmpty());
        assertEquals("DENY", blocked.getHeader("X-Frame-Options"));

        ServletDoubles.Response ignored = run(filter, "/static/a.js", chain);
        ServletDoubles.Response matched = run(filter, "/app/page", chain);
        assertEquals(2, chain.requests.size());
        assertEquals(200, ignored.status);
        assertEquals("12:30", matched.getHeader("X-Time"));
        assertEquals(List.of("Origin"), matched.getHeaders("Vary"));
        assertFalse(matched.containsHeader("nonsense"));
    }

    @Test
    public void configOverridesApplyToMatchedRequestsOnly() throws Exception {
        URIRegexFilter filter = filter("rules", "ignore:#^/static/#\nmatch:#^/app/#",
                "configOverrides", "test.uriFilter.value: overridden");
        List<String> seen = new ArrayList<String>();
        ServletDoubles.Chain chain = new ServletDoubles.Chain();
        // Records the override's value as it stands while the chain runs, once per request.
        chain.onRequest = req -> seen.add(Config.getGlobal().getString("test.uriFilter.value"));

        run(filter, "/app/page", chain);
        run(filter, "/static/a.js", chain);
        assertEquals("overridden", seen.get(0));
        // The ignored request runs without the override, and after both requests the global value
        // is absent again.
        assertNull(seen.get(1));
        assertNull(Config.getGlobal().getString("test.uriFilter.value"));
    }

    @Test
    public void appendsRulesFromTheRulesFileUnderWebRoot() throws Exception {
        ISCInit.go();   // the framework start-up that InitListener does before filters start
        File webRoot = Files.createTempDirectory("webroot").toFile();
        Files.writeString(new File(webRoot, "rules.js").toPath(),
                "var rules = [\"block:#^/hidden/#\", \"match:#^/#\"];\n");
        ServletDoubles.FilterConf conf = ServletDoubles.FilterConf.of("uriFilter",
                "rules", "ignore:#^/hidden/ok#", "rulesFile", "rules.js");
        // The container's real path ends in a slash; webRoot is expected without it and with
        // forward slashes.
        conf.context.realPath = webRoot.getPath() + "/";
        URIRegexFilter filter = new URIRegexFilter();
        // the directory comes from the container while the webRoot setting is left to it
        Config.pushThreadLocal(Map.of("webRoot", "__AUTODETECT__"));
        try {
            filter.init(conf.http);
        } finally {
            // Popped in finally so the autodetect setting does not stay on this thread after init.
            Config.popThreadLocal();
        }

        assertEquals(webRoot.getPath().replace('\\', '/'), filter.webRoot);
        // One rule comes from the parameter and two from the file. The parameter's rule comes
        // first, so /hidden/ok.html is ignored rather than blocked.
        assertEquals(3, filter.rules.size());
        assertEquals("ignore", filter.applyRules("/hidden/ok.html").getAction());
        assertEquals("block", filter.applyRules("/hidden/x.html").getAction());
        assertEquals("match", filter.applyRules("/x.html").getAction());
    }
}
