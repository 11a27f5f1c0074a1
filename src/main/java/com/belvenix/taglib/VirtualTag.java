package com.belvenix.taglib;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

/**
 * Base of the tags whose output can be "virtualized": with the <code>virtualize</code> attribute
 * set, the tag does not write its content into the page but a <code>&lt;script src&gt;</code>
 * element that makes the browser fetch the same content from the servlet that serves it (for
 * the "ds" type, DataSourceLoader), so the content is loaded, and cached, separately from the
 * page. A virtualized tag therefore stands outside of any <code>&lt;script&gt;</code> block.
 * <p>
 * The servlet's path, under the web application's context path, is read from the setting
 * <code>taglib.&lt;type&gt;.loaderPath</code>; for "ds" it defaults to
 * <code>/svc/DataSourceLoader</code>, where web.xml maps DataSourceLoader.
 */
public abstract class VirtualTag extends BaseTag {

    private static final String DEFAULT_DS_LOADER_PATH = "/svc/DataSourceLoader";

    public boolean virtualize = false;
    public void setVirtualize(boolean virtualize) { this.virtualize = virtualize; }
    public boolean getVirtualize() { return virtualize; }

    /**
     * Writes the reference to the loader of the given type in place of the tag's content.
     * @param type the kind of content: "ds" for DataSource definitions
     * @param ID the comma-separated IDs passed on to the loader
     * @return SKIP_BODY
     */
    protected int virtualizeTag(String type, String ID) throws JspException {
        String loaderPath = getLoaderPath(type);
        if (loaderPath == null)
            throw new JspException("No loader for virtualized tags of type '" + type + "' - set taglib." + type + ".loaderPath");
        String contextPath = "";
        if (pageContext.getRequest() instanceof HttpServletRequest) {
            contextPath = ((HttpServletRequest)pageContext.getRequest()).getContextPath();
        }
        if (!loaderPath.startsWith("/")) loaderPath = "/" + loaderPath;
        try {
            String url = contextPath + loaderPath + (loaderPath.indexOf('?') < 0 ? "?" : "&")
                + parameterName(type) + "=" + URLEncoder.encode(ID, "UTF-8");
            // the URL is attribute text: & must be escaped
            pageContext.getOut().write("<script src=\"" + url.replace("&", "&amp;").replace("\"", "&quot;") + "\"></script>");
        } catch (IOException e) {
            throw new JspException("Unable to write the virtualized " + type + " tag: " + e, e);
        }
        if (log != null) log.debug("Virtualized " + type + " tag for: " + ID);
        return SKIP_BODY;
    }

    private String getLoaderPath(String type) {
        String path = config == null ? null : config.getString("taglib." + type + ".loaderPath");
        if (path == null && "ds".equals(type)) path = DEFAULT_DS_LOADER_PATH;
        return path;
    }

    private static String parameterName(String type) {
        return "ds".equals(type) ? "dataSource" : "ID";
    }
}
