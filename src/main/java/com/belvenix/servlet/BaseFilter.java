package com.belvenix.servlet;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.log.Logger;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Base of the framework's servlet filters: a logger, the settings, the web application's root
 * directory and servlet context. init hands each init-param to the bean setter named after it
 * ("rulesFile" goes to setRulesFile(String)); doFilter hands every request to _doFilter.
 */
public abstract class BaseFilter implements Filter {

    protected Logger log = new Logger(getClass().getName());

    protected Config config = Config.getGlobal();

    /**
     * The web application's directory, without a trailing slash.
     */
    protected String webRoot;

    protected ServletContext servletContext;

    protected FilterConfig filterConfig;

    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
        servletContext = filterConfig.getServletContext();

        // the webRoot setting, unless it is left to the container
        webRoot = config.getPath("webRoot");
        if ((webRoot == null || "__AUTODETECT__".equals(webRoot)) && servletContext != null) {
            String realPath = servletContext.getRealPath("/");
            webRoot = realPath == null ? null : realPath.replace('\\', '/');
        }
        while (webRoot != null && webRoot.length() > 1 && webRoot.endsWith("/")) {
            webRoot = webRoot.substring(0, webRoot.length() - 1);
        }

        // each init-param goes to its setter, in the order the container lists them
        Map params = ServletTools.servletOrFilterParametersToMap(filterConfig);
        for (Iterator i = params.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry param = (Map.Entry) i.next();
            String name = (String) param.getKey();
            if (name == null || name.length() == 0) continue;
            String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            Method setter;
            try {
                setter = getClass().getMethod(setterName, String.class);
            } catch (NoSuchMethodException e) {
                log.warn("Filter " + filterConfig.getFilterName() + ": init-param '" + name
                         + "' is not a setting of " + getClass().getName() + " - ignored");
                continue;
            }
            try {
                setter.invoke(this, param.getValue());
            } catch (Exception e) {
                Throwable cause = Reflection.getRealTargetException(e);
                log.error("Filter " + filterConfig.getFilterName() + ": init-param '" + name
                          + "' can't be applied", cause);
                throw new ServletException("init-param " + name + ": " + cause.getMessage(), cause);
            }
        }
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
        throws IOException, ServletException
    {
        _doFilter(req, res, chain);
    }

    /**
     * Handles one request: passes it down the chain, or answers it itself.
     */
    public abstract void _doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
        throws ServletException, IOException;

    public void destroy() {
    }
}
