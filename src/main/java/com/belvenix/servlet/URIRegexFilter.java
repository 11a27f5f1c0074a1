/*
 * Routes each HTTP request by matching its URI plus query string against an ordered list of regex
 * rules, then either sends a 404 or passes the request down the chain, pushing per-thread config
 * overrides first when the rule's action is "match". init() builds the rules from the rules
 * init-param lines followed by the list in rulesFile, parses the set and add response header lines
 * and the config overrides text, and picks a default rule: "match" when no rules are configured,
 * "ignore" otherwise. _doFilter applies the response headers, resolves the rule through applyRules
 * (memoized in an LRU cache keyed by the compare path), and pops any pushed overrides in a finally
 * block once the chain returns. The block, match and ignore methods are separate hooks that
 * subclasses can override.
 */
package com.belvenix.servlet;

import com.belvenix.base.ConfigLoader;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;
import com.belvenix.util.RegexRule;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.map.LRUMap;

public class URIRegexFilter extends BaseFilter {


    /**
     * Forced to false in init when no rule was parsed, because applyRules then never reads the
     * cache.
     */
    protected boolean useURICache = true;

    public void setUseURICache(String value) {useURICache =  Boolean.valueOf(value);}

    /**
     * Read only in init, so its setter must run before init to take effect.
     */
    public int uriCacheSize = 4096;
    /**
     * Synchronized LRU map from compare path to the rule chosen for it; it stays null when caching
     * is off.
     */
    protected Map uriCache;

    public void setUriCacheSize(String value) { 
	uriCacheSize = Integer.valueOf(value);
    }

    public String defaultAction = null;
    /**
     * Returned by applyRules whenever no rule matches or no rules exist at all.
     */
    protected RegexRule defaultRule = null;

    public void setDefaultAction(String value) {
        defaultAction = value;
        // initialize defaultRule right away; a failure is logged rather than thrown
        try {
            // turn "foo" into "foo:/.*/", a rule matching every path
            defaultRule = new RegexRule(value + ":/.*/", "defaultAction");
        } catch (Exception jape) {
            log.error("Error initializing known good regex rule", jape);
        }
    }

    public String webXmlSetResponseHeaders;
    /**
     * Header name to value, in the order the lines appeared; a repeated name keeps only its last
     * value. This stays null when no line parses.
     */
    public LinkedHashMap<String,String> setResponseHeaders;

    public void setSetResponseHeaders(String value) {
        webXmlSetResponseHeaders = value;
    }

    public String webXmlAddResponseHeaders;
    /**
     * Same line format as setResponseHeaders, but applied with addHeader, so values already on the
     * response are kept.
     */
    public LinkedHashMap<String,String> addResponseHeaders;

    public void setAddResponseHeaders(String value) {
        webXmlAddResponseHeaders = value;
    }

    public void setRulesFile(String value) {rulesFile = value;}
    /**
     * Taken relative to webRoot; init prepends "/" when it is missing.
     */
    public String rulesFile;

    /**
     * Stays null if ConfigLoader fails, so no overrides are ever pushed.
     */
    public Map configOverrides = null;
    public String webXmlConfigOverrides = null;

    public void setConfigOverrides(String value) {
        webXmlConfigOverrides = value;
    }

    public String webXmlRules;

    public void setRules(String value) {webXmlRules = value;}
    /**
     * RegexRule objects in match order, web.xml rules first and then file rules; null when none
     * parsed.
     */
    protected List rules;



    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        super.init(filterConfig);
        // before we do anything else, check for defaultRule or defaultAction being set
        try {
            // Only fills in a default when setDefaultAction was not already called from web.xml.
            if (defaultRule == null && defaultAction == null) {
                if (webXmlRules == null && rulesFile == null) {
                    // if there's no list of rules, default behavior is "match"
                    setDefaultAction("match");
                } else {
                    // if there is a list of rules, default behavior is "ignore"
                    setDefaultAction("ignore");
                }
            }
        } catch (Exception jape) {
            log.error("Error initializing known good regex rule", jape);
        }

        if (webXmlSetResponseHeaders != null) {
            Iterator i = DataTools.simpleSplit(webXmlSetResponseHeaders, "\n").iterator();
            while (i.hasNext()) {
                String responseHeader = (String) i.next();
                responseHeader = responseHeader.trim();
                if (responseHeader.length()<=1) continue;
                // The split is on the first colon only, so "X-Time: 12:30" gives name "X-Time" and
                // value "12:30"; a line with no colon yields one piece and is skipped below.
                String[] responseHeaderSplit = responseHeader.split(":", 2);
                if (responseHeaderSplit.length != 2) {
                    log.warn("Unable to parse responseHeader set in web.xml: " + responseHeader);
                    continue;
                }
                if (setResponseHeaders == null) {
                    setResponseHeaders = new LinkedHashMap<String,String>();
                }
                String headerName = responseHeaderSplit[0].trim();
                String headerValue = responseHeaderSplit[1].trim();
                log.info("Initializing responseHeader "+headerName+": "+headerValue);
                setResponseHeaders.put(headerName, headerValue);
            }
        }

        if (webXmlAddResponseHeaders != null) {
            Iterator i = DataTools.simpleSplit(webXmlAddResponseHeaders, "\n").iterator();
            while (i.hasNext()) {
                String responseHeader = (String) i.next();
                responseHeader = responseHeader.trim();
                if (responseHeader.length()<=1) continue;
                String[] responseHeaderSplit = responseHeader.split(":", 2);
                if (responseHeaderSplit.length != 2) {
                    log.warn("Unable to parse responseHeader set in web.xml: " + responseHeader);
                    continue;
                }
                if (addResponseHeaders == null) {
                    addResponseHeaders = new LinkedHashMap<String,String>();
                }
                String headerName = responseHeaderSplit[0].trim();
                String headerValue = responseHeaderSplit[1].trim();
                log.info("Initializing responseHeader "+headerName+": "+headerValue);
                addResponseHeaders.put(headerName, headerValue);
            }
        }

        if (webXmlConfigOverrides != null) {
            try {
                configOverrides = ConfigLoader.load(new StringReader(webXmlConfigOverrides));
                if (log.isDebugEnabled()) {
                    log.debug("Initialized configOverrides: " + DataTools.prettyPrint(configOverrides));
                }
            } catch (Exception jape) {
                log.error("Failed to load config overrides from web.xml: " + webXmlConfigOverrides);
            }
        }

        if (webXmlRules != null) {
            Iterator i = DataTools.simpleSplit(webXmlRules, "\n").iterator();
            while (i.hasNext()) {
                String rule = (String) i.next();
                rule = rule.trim();
                // Lines of zero or one character are skipped; a rule that fails to build is
                // dropped while the rest are kept.
                if (rule.length()<=1) continue;
                try {
                    if (rules==null) rules = new ArrayList();
                    rules.add(new RegexRule(rule, "rules init-param in web.xml"));
                } catch (Exception e) {
                    log.warn(e.toString() + " - dropping this rule.");
                }
            }
        }

        if (rulesFile != null) {
            if (webXmlRules != null) {
                log.warn("Both the rules and rulesFile params are defined in web.xml. Rules defined in the rulesFile: " +
                         rulesFile + " will be appended to those defined in the rules param in web.xml");
            }
            // assume that rulesFile is relative to web root, if no / is already there
            if (!rulesFile.startsWith("/")) rulesFile = "/" + rulesFile;
            List rulesFromFile = null;
            try {
                // getSingleList parses the JS file and returns its first variable as a list; on
                // failure only the web.xml rules remain.
                rulesFromFile = DataStructCache.getSingleList(webRoot + rulesFile);
            }  catch (Exception jape) {
                log.error("Failed to parse rules file: "+webRoot+rulesFile);
            }
            if (rulesFromFile != null) {
                Iterator i = rulesFromFile.iterator();
                while (i.hasNext()) {
                    String rule = (String) i.next();
                    try {
                        if (rules==null) rules = new ArrayList();
                        rules.add(new RegexRule(rule, "rulesFile: " + rulesFile));
                    } catch (Exception e) {
                        log.warn(e.toString() + " - dropping this rule.");
                    }
                }
            }
        }

        // With no rules, applyRules returns defaultRule directly, so a cache would only cost
        // memory.
        if (rules == null) {
            useURICache = false;
        }

        if (useURICache) {
            // Wrapped as synchronized because one filter instance serves all request threads
            // concurrently.
            uriCache = Collections.synchronizedMap(new LRUMap(uriCacheSize));
            log.info("URI Cache enabled - max size: " + uriCacheSize + " entries");
        }
    }


    @Override
    public void _doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
        throws ServletException, IOException
    {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        applyResponseHeaders(response);
        String comparePath = ServletTools.getInitialRequestURI(request);   
        String queryString = request.getQueryString();
        // The query string is part of the match, so "/app/x.jsp" with "a=1" is compared as
        // "/app/x.jsp?a=1" and cached under that key.
        if (queryString != null) comparePath += "?" + queryString;
        RegexRule matchedRule = applyRules(comparePath);

        // Overrides are pushed before the chain runs so downstream code reads them on this thread.
        boolean appliedConfigOverrides = applyConfigOverrides(matchedRule);

        try {
            matchedRule(matchedRule, req, res, chain);
        } finally {
            // Popped only when pushed, and in finally so an exception from the chain does not
            // leave overrides on this thread's config stack.
            if (appliedConfigOverrides) config.popThreadLocal();
        }
    }

    public boolean applyConfigOverrides(RegexRule matchedRule) {

        String action = matchedRule.getAction();
        // Only a "match" action gets overrides; "ignore" and "block" run with the base config.
        boolean configOverridesApply = 
            (configOverrides != null && "match".equals(action));

        if (configOverridesApply) {
	    if (log.isDebugEnabled())
              log.debug("Applying per-thread config overrides (matched rule: " +
                        matchedRule.toString() + "): " +
                        DataTools.prettyPrint(configOverrides));
            // push config on to stack so that it takes effect
            config.pushThreadLocal(configOverrides);
            // we applied the config - inform caller in case we need to pop
            return true;
        } else  {
	    return false;
        }
    }

    public void applyResponseHeaders(HttpServletResponse response)
        throws ServletException, IOException 
    {
        if (setResponseHeaders != null) {
            Iterator i = setResponseHeaders.keySet().iterator();
            while (i.hasNext()) {
                String headerName = (String) i.next();
                // setHeader replaces any existing value for the name, while addHeader below
                // appends another value.
                response.setHeader(headerName, setResponseHeaders.get(headerName));
            }
        }
        if (addResponseHeaders != null) {
            Iterator i = addResponseHeaders.keySet().iterator();
            while (i.hasNext()) {
                String headerName = (String) i.next();
                response.addHeader(headerName, addResponseHeaders.get(headerName));
            }
        }   
    }

    public RegexRule applyRules (String comparePath) {

        RegexRule matchedRule = null;
        if (rules != null) {
            // The cache holds the chosen rule itself, including defaultRule for unmatched paths,
            // so a repeat unmatched path also skips the loop.
            if (useURICache) matchedRule = 
                                 (RegexRule) uriCache.get(comparePath);
            if (matchedRule == null) {
                Iterator i = rules.iterator();
                // The first matching rule in list order wins; later rules are never tried for that
                // path.
                while (i.hasNext()) {
                    RegexRule rule = (RegexRule) i.next();
                    // Catch a syntax exception thrown by the regular expression
                    // library.  This is logged to warn, but otherwise ignored.
                    boolean match = false;
                    try {
                        match = rule.match(comparePath);
                    } catch (Exception e) {
                        // A rule whose match throws counts as non-matching for this path but stays
                        // in the list and is tried again on other paths.
                        log.warn("Syntax error in rule: " + 
                                 rule.toString() + " [" + 
                                 e.getMessage() + "] - ignoring rule.");
                    }
                    if (match) {
                        matchedRule = rule;
                        break;
                    }
                }
                if (matchedRule == null) matchedRule = defaultRule;
                // The default rule is cached too, so each distinct path costs one full scan at
                // most until it is evicted.
                if (useURICache) uriCache.put(comparePath, matchedRule);
            }
        } else {
            matchedRule = defaultRule;
        }

        return matchedRule;

    }

    public void matchedRule(RegexRule rule, ServletRequest req, ServletResponse res, FilterChain chain) 
        throws ServletException, IOException
    {
        HttpServletRequest request = (HttpServletRequest) req;
        // Rebuilds the same compare path as _doFilter, here only for the block log message.
        String comparePath = ServletTools.getInitialRequestURI(request);
        String queryString = request.getQueryString();
        if (queryString != null) comparePath += "?" + queryString;   
        // Any action other than "block" or "ignore" is handled as a match.
        if (rule.getAction().equals("block")) {
            log.info("Access to URI " + comparePath + " BLOCKED by rule:" + rule.toString());
            block(rule, req, res, chain);
        } else if (rule.getAction().equals("ignore")) {
            ignore(rule, req, res, chain);
        } else {
            match(rule, req, res, chain);           
        }
    }
  
    public void block(RegexRule rule, ServletRequest req, ServletResponse res, FilterChain chain) 
        throws ServletException, IOException
    {
           // The rule is dropped here, so overriding the three-argument form changes every block.
           block(req, res, chain);
    }

    /**
     * Responds 404 without calling the chain, so no later filter or servlet sees the request.
     */
    public void block(ServletRequest req, ServletResponse res, FilterChain chain) 
        throws ServletException, IOException
    {
        ((HttpServletResponse) res).sendError(404);
    }


    public void match(RegexRule rule, ServletRequest req, ServletResponse res, FilterChain chain) 
        throws ServletException, IOException
    {
        // Continues the chain; by this point applyConfigOverrides has already pushed any
        // overrides.
        match(req, res, chain);
    }


    public void match(ServletRequest req, ServletResponse res, FilterChain chain) 
        throws ServletException, IOException
    {
        chain.doFilter(req, res);
    }

    public void ignore(RegexRule rule, ServletRequest req, ServletResponse res, FilterChain chain) 
        throws ServletException, IOException
    {
	// As shown, this passes the request on just like match; the only difference is that no config
	// overrides were pushed.
	ignore(req, res, chain);
    }


    public void ignore(ServletRequest req, ServletResponse res, FilterChain chain) 
        throws ServletException, IOException
    {
        chain.doFilter(req, res);
    }

}
