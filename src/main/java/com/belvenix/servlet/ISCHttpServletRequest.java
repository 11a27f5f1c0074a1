package com.belvenix.servlet;

import com.belvenix.auth.AuthenticatedUser;
import com.belvenix.auth.IAuthenticator;
import com.belvenix.base.Config;
import com.belvenix.log.Logger;

import java.io.File;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * The request as the framework sees it.  A multipart body is parsed once (commons-fileupload):
 * its form fields are served by getParameter and its relatives, next to the query-string
 * parameters, and its files by getUploadedFile.  The user principal can be set directly or
 * taken from an authenticator.
 */
public class ISCHttpServletRequest extends HttpServletRequestWrapper {

    private static Logger log = new Logger(ISCHttpServletRequest.class.getName());

    private static final String MULTIPART_ATTRIBUTE = ISCHttpServletRequest.class.getName() + ".multipart";

    /**
     * The parsed multipart body, kept as a request attribute so that every wrapper of the same
     * request shares it.
     */
    private static class MultipartBody {
        Map<String, List<String>> fields = new LinkedHashMap<String, List<String>>();
        Map<String, ISCFileItem> files = new LinkedHashMap<String, ISCFileItem>();
    }

    private Principal userPrincipal;
    private RequestContext principalContext;
    private IAuthenticator authenticator;

    public ISCHttpServletRequest(HttpServletRequest request) {
        super(request);
    }

    public boolean isMultipart() {
        return ServletFileUpload.isMultipartContent((HttpServletRequest) getRequest());
    }

    private MultipartBody getMultipartBody() {
        if (!isMultipart()) return null;
        Object parsed = getRequest().getAttribute(MULTIPART_ATTRIBUTE);
        if (parsed instanceof MultipartBody) return (MultipartBody) parsed;

        MultipartBody body = new MultipartBody();
        getRequest().setAttribute(MULTIPART_ATTRIBUTE, body);
        Config config = Config.getGlobal();
        DiskFileItemFactory factory = new DiskFileItemFactory();
        factory.setSizeThreshold(config.getInt("fileUpload.memoryThreshold", DiskFileItemFactory.DEFAULT_SIZE_THRESHOLD));
        String tempDir = config.getPath("fileUpload.tempDir");
        if (tempDir != null) factory.setRepository(new File(tempDir));
        ServletFileUpload upload = new ServletFileUpload(factory);
        String encoding = getCharacterEncoding();
        if (encoding == null) encoding = "UTF-8";
        upload.setHeaderEncoding(encoding);
        try {
            List items = upload.parseRequest((HttpServletRequest) getRequest());
            for (Iterator i = items.iterator(); i.hasNext(); ) {
                FileItem item = (FileItem) i.next();
                if (item.isFormField()) {
                    List<String> values = body.fields.get(item.getFieldName());
                    if (values == null) body.fields.put(item.getFieldName(), values = new ArrayList<String>());
                    values.add(item.getString(encoding));
                } else if (!body.files.containsKey(item.getFieldName())) {
                    body.files.put(item.getFieldName(), new ISCFileItem(item));
                }
            }
        } catch (Exception e) {
            log.warn("Unable to parse the multipart request body", e);
            getRequest().removeAttribute(MULTIPART_ATTRIBUTE);
            throw new IllegalStateException("Unable to parse the multipart request body", e);
        }
        return body;
    }

    /**
     * The value of a parameter of the query string alone.
     */
    public String getQueryParameter(String name) {
        try {
            return (String) ServletTools.parseQueryString(getQueryString()).get(name);
        } catch (Exception e) {
            log.warn("Unable to parse the query string: " + getQueryString(), e);
            return null;
        }
    }

    /**
     * Every string parameter of the request (query string and form fields), one value each.
     */
    public Map getStringParams() {
        Map params = new LinkedHashMap();
        for (Iterator i = getParameterMap().entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            String[] values = (String[]) entry.getValue();
            params.put(entry.getKey(), values.length > 0 ? values[0] : null);
        }
        return params;
    }

    public String getParameter(String name) {
        MultipartBody body = getMultipartBody();
        if (body != null && body.fields.containsKey(name)) return body.fields.get(name).get(0);
        return super.getParameter(name);
    }

    public String[] getParameterValues(String name) {
        MultipartBody body = getMultipartBody();
        if (body != null && body.fields.containsKey(name)) {
            List<String> values = new ArrayList<String>();
            String[] queryValues = super.getParameterValues(name);
            if (queryValues != null) Collections.addAll(values, queryValues);
            values.addAll(body.fields.get(name));
            return values.toArray(new String[values.size()]);
        }
        return super.getParameterValues(name);
    }

    public Map<String, String[]> getParameterMap() {
        MultipartBody body = getMultipartBody();
        if (body == null) return super.getParameterMap();
        Map<String, String[]> params = new LinkedHashMap<String, String[]>(super.getParameterMap());
        for (String name : body.fields.keySet()) params.put(name, getParameterValues(name));
        return Collections.unmodifiableMap(params);
    }

    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(getParameterMap().keySet());
    }

    /**
     * The file uploaded in the named field, or null.
     */
    public ISCFileItem getUploadedFile(String fieldName) {
        MultipartBody body = getMultipartBody();
        return body == null ? null : body.files.get(fieldName);
    }

    /**
     * The file uploaded in the named field, or null; the given errors (if any) are recorded on
     * it, so the request carrying it can report them.
     */
    public ISCFileItem getUploadedFile(String fieldName, List errors) {
        ISCFileItem file = getUploadedFile(fieldName);
        if (file != null && errors != null) file.errors = errors;
        return file;
    }

    public void setUserPrincipal(Principal userPrincipal) {
        this.userPrincipal = userPrincipal;
    }

    /**
     * Takes the user principal from the authenticator's user of the given context.
     */
    public void setPrincipalContext(RequestContext context, IAuthenticator authenticator) {
        this.principalContext = context;
        this.authenticator = authenticator;
    }

    public Principal getUserPrincipal() {
        if (userPrincipal != null) return userPrincipal;
        if (authenticator != null) {
            try {
                Principal user = authenticator.getUser(principalContext);
                if (user != null) return user;
            } catch (Exception e) {
                log.warn("Unable to get the authenticated user", e);
            }
        }
        return super.getUserPrincipal();
    }

    public String getRemoteUser() {
        Principal principal = getUserPrincipal();
        return principal != null ? principal.getName() : super.getRemoteUser();
    }

    /**
     * A signed-in AuthenticatedUser is in the roles of its record; other users as the container
     * says.
     */
    public boolean isUserInRole(String role) {
        Principal principal = getUserPrincipal();
        if (principal instanceof AuthenticatedUser) return ((AuthenticatedUser) principal).getRoles().contains(role);
        return super.isUserInRole(role);
    }
}
