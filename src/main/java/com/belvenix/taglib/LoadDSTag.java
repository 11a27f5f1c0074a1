/*
 * JSP tag that writes JavaScript definitions of DataSources, or of simple types when no DataSource
 * matches, to the page. doStartTag initializes through BaseTag, then either virtualizes the tag or
 * calls outputJS, which looks up each ID, adds security annotations and serializes with a
 * locale-aware JSTranslater.
 */
package com.belvenix.taglib;

import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.datasource.DeclarativeSecurity;
import com.belvenix.datasource.IType;
import com.belvenix.datasource.ValidationContext;
import com.belvenix.js.JSTranslater;
import com.belvenix.js.UnconvertableException;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * Tag which writes the JavaScript definitions of one or more DataSources (or simple types) to the page.
 */
public class LoadDSTag extends VirtualTag {

    /**
     * Any failure, including a missing ID, is logged and rethrown as a JspException whose message
     * is the stack trace text.
     */
    public int doStartTag() throws JspException {
        init();
        try {
            if (ID == null )
                throw new JspException("DataSource ID not set in tag - unable to proceed.");

            if (virtualize) {
                return virtualizeTag("ds", ID);
            } else {
                outputJS(ID, repo, pageContext, locale, log);
            }
            return SKIP_BODY;
        } catch (Throwable e) {
            log.error("Exception while attempting to process a loadDS tag.", e);
            throw new JspException(DataTools.getStackTrace(e));
        }
    }

    public static void outputJS(String ID, String repo, PageContext pageContext, String localeName, Logger log) throws Exception {
        // With "orders, items" the IDs become "orders" and " items", each trimmed for lookup; an
        // exception stops the remaining IDs.
        String[] multipleIDs = ID.split(",");
        for (int i = 0; i < multipleIDs.length; i++) {
            DataSource ds = null;
            // A non-empty repo uses DataSource.forName; otherwise DataSourceManager supplies the
            // instance, and only those instances are passed to free in the finally block.
            if (repo != null && !"".equals(repo)) {
                ds = DataSource.forName(multipleIDs[i].trim(), repo, null);
            } else {
                ds = DataSourceManager.getDataSource(multipleIDs[i].trim(), new DSRequest());
            }
            if (ds == null) {
                // If the DataSource can not be found by the specified ID, then assume that it is a reference to a classic
                // simpletype.  BasicDataSource will locate the simpletype and then it will be output in the format requested.
                BasicDataSource bds = new BasicDataSource();
                // The ID is trimmed for the lookup, as with the DataSource lookups above; the error
                // message shows the untrimmed ID.
                IType cst = bds.getSimpleType(multipleIDs[i].trim(), new ValidationContext());
                if (cst == null) {
                    throw new JspException("Unable to load DataSource for ID: " + multipleIDs[i]);
                }
                printObjectAsJS(pageContext, localeName, log, cst);
            } else {
                try {
                    ds._cloneConfigForSecurityAnnotations();
                    DeclarativeSecurity.annotateDataSourceFields(ds, pageContext.getRequest());
                    printObjectAsJS(pageContext, localeName, log, ds);
                    // With a repo, a statement such as ;orders.repo='myRepo'; follows the
                    // definition.
                    if (repo != null && !"".equals(repo)) pageContext.getOut().write(";" + multipleIDs[i].trim() + ".repo='" + repo + "';");
                } finally {
                    if (repo == null || "".equals(repo)) DataSourceManager.free(ds);
                }
            }
        }
    }

    /**
     * An invalid locale name only warns; the request's locale is used for that case and for a null
     * name.
     */
    private static void printObjectAsJS(PageContext pageContext, String localeName, Logger log, IType cst) throws UnconvertableException, IOException {
        JSTranslater jstran = JSTranslater.get();
        Locale locale = null;
        if (localeName != null) {
            locale = DataTools.deriveLocaleFromName(localeName);
            if (locale == null)
                log.warn("Locale name "+localeName+" is not valid - ignoring");
        }
        // Takes first the passed in locale, then the request's locale
        if (locale == null) {
            locale = pageContext.getRequest().getLocale();
        }
        jstran.setLocale(locale);
        jstran.toJS(cst, pageContext.getOut());        
    }

    public String ID = null;
    public void setID(String ID) { this.ID = ID; }
    public String getID() { return ID; }

    /**
     * Alias for setID that writes the same field.
     */
    public void setName (String name) { ID = name; }
    public String getName () { return ID; }

    public String serverType = null;
    public void setServerType(String serverType) { this.serverType = serverType; }
    public String getServerType() { return serverType; }

    public String tableName = null;
    public void setTableName(String tableName) { this.tableName = tableName; }
    public String getTableName() { return tableName; }

    public String dbName = null;
    public void setDbName(String dbName) {this.dbName = dbName; }
    public String getDbName() { return dbName; }

    public String repo = null;
    public void setRepo(String repo) {this.repo = repo; }
    public String getRepo() { return repo; }

    public String locale = null;
    public void setLocale(String locale) { this.locale = locale; }
    public String getLocale() { return locale; }
}
