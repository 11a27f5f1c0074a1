/*
 * Base for JSP tags: init must run before a tag uses config, webRoot or log, and each call runs
 * framework initialization with the servlet context.
 */
package com.belvenix.taglib;

import com.belvenix.base.Config;
import com.belvenix.base.Init;
import com.belvenix.log.Logger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public abstract class BaseTag extends BodyTagSupport {

    protected static Config config;
    protected static Logger staticLog;

    public Logger log;
    protected static String webRoot;
    public void init() throws JspException {
        try {
            Init.go(pageContext.getServletConfig().getServletContext(),true);
        } catch (Exception e) {
            throw new JspException("Initialization failed: " + e, e);
        }
        // config and webRoot are static, so all tag instances share them and each init reassigns
        // them; log is per instance and named after the concrete subclass.
        config = Config.getGlobal();
        webRoot = config.getPath("webRoot");
        log = new Logger(getClass().getName());
        if (staticLog == null) {
            staticLog = new Logger("com.belvenix.taglib.BaseTag");
        }
    }
    /**
     * Accepts a runat attribute on the tag; the value is ignored.
     */
    public void setRunat(String runat) { }
    public String getRunat() { return "NOT SUPPORTED"; }

}
