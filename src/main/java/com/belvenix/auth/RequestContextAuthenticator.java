/*
 * Base for authenticators that read credentials from request parameters whose names are set in
 * usernameParameter and passwordParameter; subclasses supply authenticate, while the helpers here
 * fetch the submitted values.
 */
package com.belvenix.auth;

import com.belvenix.base.Base;
import com.belvenix.base.IAutoConfigurable;
import com.belvenix.servlet.RequestContext;
import com.belvenix.servlet.ServletTools;

import java.util.Map;

import org.apache.commons.fileupload.FileUpload;

public abstract class RequestContextAuthenticator extends Base  implements IAutoConfigurable, IRequestContextAuthenticator {
    
    public String usernameParameter = "username";
    public String passwordParameter = "password";

    public boolean containsCredentials(RequestContext rc) throws Exception {

        return (null != getSubmittedUsername(rc)) && (null != getSubmittedPassword(rc));
    }

    public abstract Object authenticate(RequestContext rc) throws Exception;

    /**
     * The user object is not consulted; the name comes from the current request's username
     * parameter.
     */
    public String getUsername(RequestContext rc, Object user) throws Exception {
        return getSubmittedUsername(rc);        
    }

    protected String getSubmittedUsername(RequestContext rc) throws Exception {
        return getRequestParameter(usernameParameter, rc);
    }

    protected String getSubmittedPassword(RequestContext rc) throws Exception {        
        return getRequestParameter(passwordParameter, rc);
    }

    /**
     * For multipart requests the value is read only from the parsed query string, so credentials
     * sent in a multipart body give null; a query string that fails to parse is logged and also
     * gives null, which makes containsCredentials return false.
     */
    protected String getRequestParameter(String name, RequestContext rc) {
        if (FileUpload.isMultipartContent(rc.request)) {
            Map queryParams = null;
            try {queryParams = ServletTools.parseQueryString(rc.request.getQueryString());
            } catch (Exception e) {
                RequestContext.staticLog.error("RequestContextAuthenticator can't parse queryParams", e);
                return null;
            }
            return (String)queryParams.get(name);
        }
        else return rc.request.getParameter(name);
    }
}
