package com.belvenix.rpc;

import com.belvenix.auth.Authentication;
import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceBeanFilter;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.datasource.PartialCommitException;
import com.belvenix.datasource.ValidationContext;
import com.belvenix.io.ISCFile;
import com.belvenix.js.IBeanFilter;
import com.belvenix.js.JSONFilter;
import com.belvenix.js.JSTranslater;
import com.belvenix.js.KeepPropertiesBeanFilter;
import com.belvenix.js.UnconvertableException;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;
import com.belvenix.servlet.RequestTimer;
import com.belvenix.servlet.ServletTools;
import com.belvenix.util.DataTools;
import com.belvenix.util.IOUtil;
import com.belvenix.velocity.ServletRequestAttributeMapFacade;
import com.belvenix.velocity.SessionAttributeMapFacade;
import com.belvenix.velocity.Velocity;
import com.belvenix.xml.XML;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.map.LinkedMap;

/**
  * RPCManager is the core class to send responses to Isomorphic SmartClient requests
  * sent from the browser and received by Isomorphic SmartClient server's RPC
  * servlet.
  *
  * The servlet will pass the browser's request to RPCManager's constructor.  Primary
  * methods that may be called on this instance to process the request are as follows:
  * <ul>
  *    <li> {@link #getTemplateContext}
  *    <li> {@link #getDSRequest}
  *    <li> {@link #getRequest}
  *    <li> {@link #send}
  * </ul>
  * <p>
  * <B>RPCManager methods</B>
  * <blockquote>
  * <UL>
  *    <LI>{@link #getTransactionNum} - Request transaction number.
  *   <LI><code>getRequest</code> - returns the request received from
  * the client for a non-multiOp request
  *    <LI><code>getData</code> - the data of the request returned by <code>getRequest</code>
  *    <LI><code>sendXMLString</code> - converts the XML string provided to records
  *   and sends them as the response data
  *   <LI><code>sendSuccess</code> - Notifies the client that this transaction was successful.
  *   <LI><code>sendFailure</code> - Notifies the client that this transaction did not
  * succeed.  An error message or server stack trace is sent to the client.
  * </UL>
  * </blockquote>
  */
public class RPCManager {

    private static Config config = Config.getGlobal();

    /**
     * Logging (for debugging purposes only). Truncate overly long request
     * bodies (e.g. when a huge file is uploaded). -1 for arbitrarily long
     * requests, 0 to disable, positive number to truncate at number of bytes
     * (i.e 1000 == truncate to 1K).  Default is 1K
     */
    private static int maxRequestDebugLength = config.getInt("RPCManager.maxRequestDebugLength", 1024);

    private static boolean globalOmitNullMapValuesInResponse = config.getBoolean("RPCManager.omitNullMapValuesInResponse", false);

    private static boolean globalPrettyPrintResponse = config.getBoolean("RPCManager.prettyPrintResponse", false);

    public static final String structuredRPCStart = "//isc_RPCResponseStart-->";

    public static final String structuredRPCEnd   = "//isc_RPCResponseEnd";

    /**
     *  Context the RPCManager is running in.
     */

    private RequestContext context;
    /**
     * Get the context the RPCManager is running in.
     */

    public RequestContext getContext() { return context; }

    /**
     *  Holds map of responses; requests are the key (for both POJO and DSRequest)
     */
    private Map responseMap = new HashMap();

    /**
     *  Transaction number for this block of transactions.  Informational only.
     */
    private Long transactionNum;

    /**
     * JavaScript callback function for structured transactions
     */
    private String jsCallback;

    /**
     *  Transaction object for this transaction.  This is the javascript object sent from the browser, parsed
     *  into objects and strings by the javascript translater.
     */
    private Map transaction;

    /**
     *  List of queued requests.
     */
    private List requests = new ArrayList();
    /**
     * Indicates custom response.
     */
    private boolean responseIsCustom = false;
    private boolean isDownload = false;

    /**
     * Character set to be used in the response to the client.  If null or empty, no charset
     * is added to the content type.
     * Defaults to UTF-8.
     */
    private String charset = config.getString("RPCManager.defaultCharset", "UTF-8");
    
    /**
     * Should we close the connection?
     * Set if any DSResponse wants the connection closed.
     */
    public boolean closeConnection = false;

    /**
     * Omit properties whose value is <code>null</code> from Maps serialized in the response.<br>
     * This property is initialized to the value of the server config property
     * {@code RPCManager.omitNullMapValuesInResponse}
     * 
     * @see RPCManager#omitNullMapValuesInResponse(boolean)
     */
    public boolean omitNullMapValuesInResponse = globalOmitNullMapValuesInResponse;

    /**
     * Omit properties whose value is <code>null</code> from Maps serialized in the response.<br>
     * This is the same as setting {@link #omitNullMapValuesInResponse} but allows method chaining.
     * 
     * @param value boolean value indicating whether to omit null Map values when serializing the response
     * 
     * @return <code>this</code> RPCManager instance, so that the method call can be chained
     */
    public RPCManager omitNullMapValuesInResponse(boolean value) {
        omitNullMapValuesInResponse = value;
        return this;
    }

    /**
     * Pretty print the the response.<br>
     * This property is initialized to the value of the server config property
     * {@code RPCManager.prettyPrintResponse}
     * 
     * @see RPCManager#prettyPrintResponse(boolean) 
     */
    public boolean prettyPrintResponse = globalPrettyPrintResponse;

    /**
     * Pretty print the response.<br>
     * This is the same as setting {@link #prettyPrintResponse} but allows method chaining.
     * 
     * @param value boolean value indicating whether to pretty print the response
     * 
     * @return <code>this</code> RPCManager instance, so that the method call can be chained
     */
    public RPCManager prettyPrintResponse(boolean value) {
        prettyPrintResponse = value;
        return this;
    }

    /**
     *  A hash table of variables that can be used in velocity templates.
     */
    private Map templateContext = new HashMap();

    /**
     * Get the template context set up on this RPCManager: an Object map containing useful data that can be
     * used in velocity templates.
     */
    public Map getTemplateContext() { return templateContext; }

    /**
     * Retrieve specified item from the templateContext
     *
     * @param key field to retrieve 
     * @return value indexed by key
     */
    public Object getFromTemplateContext(Object key) { return templateContext.get(key); }

    /**
     * Add entry to template context. 
     */
    public void addToTemplateContext(Object key, Object value) { templateContext.put(key, value); }
    
    public static Logger log = new Logger(RPCManager.class.getName());


    /**
     * <p>This property should only be set when an export operation is taking place.
     * It should not be set manually by a custom servlet unless you understand the
     * ramifications; it's part of the export protocol.
     */
    private boolean isExport = false;

    /**
     * <p>Should all DataSources be enabled for this Request?
     */
    public boolean enableAllDS = false;
    
    /**
     * <p>Enables all DataSources for this request.
     */
    public void enableAllDataSources() {
        enableAllDS = true;
    }

    /**
     * Is this request a REST request?
     * Uses the first request in this transaction.
     */
    public boolean isREST() {
        DSRequest dsReq = getDSRequest(true);
        if (dsReq != null) {
            return Boolean.TRUE.equals(dsReq.getREST());
        }
        return false;
    }

    /**
     * Does the passed request represent a REST request?
     */
    public boolean isREST(Object req) {
        if (req instanceof DSRequest) {
            DSRequest dsReq = (DSRequest) req;
            return Boolean.TRUE.equals(dsReq.getREST());
        }
        return false;
    }

    
    /**
     *  Determines if the given servlet request is an ISC RPC, i.e. whether its query string
     *  contains isc_rpc=1 or is_isc_rpc=true.
     *
     *  @param request the HttpServletRequest to examine
     *  @return Is this an RPC?
     */
    public static boolean isRPC(HttpServletRequest request) {
        String queryString = request.getQueryString();
        if (queryString == null) return false;
        if (queryString.indexOf("isc_rpc=1") == -1 && queryString.indexOf("is_isc_rpc=true") == -1)
            return false;
        return true;
    }

    /**
     *  Determines if the given HttpServletRequest is an XML HTTP Request 
     *  (e.g. initiated from XmlHttpRequest object as opposed to an iframe or form submit - 
     *  this will be true for example if the isc_xhr query parameter is set to '1')
     *
     *  @param request    the HttpServletRequest we're examining
     */
    public static boolean isXmlHttp(HttpServletRequest request) {
        String queryString = request.getQueryString();
        if (queryString == null) return false;
        if (queryString.indexOf("isc_xhr=1") == -1 && queryString.indexOf("xmlHttp=true") == -1)
            return false;
        return true;
    }

    /**
     *  Get the transaction number for a given HttpServletRequest, or -1 if none.
     *
     *  @param request the HttpServletRequest to examine
     *  @return The transaction number as a long, or -1 if none was found.
     */
    public static long getTransactionNum(HttpServletRequest request) {
        try {
            Map queryParams = ServletTools.parseQueryString(request.getQueryString());
            String transactionNum = (String)queryParams.get("isc_tnum");
            if(transactionNum == null) transactionNum = (String)queryParams.get("iscTNum");
            if (isXmlHttp(request))
                transactionNum = request.getParameter("isc_tnum");
            return transactionNum == null ? -1 : Long.valueOf(transactionNum).longValue();
        } catch (Exception e) {
            log.warn("Error parsing transaction from query params", e);
            return -1;
        }
    }

    /**
     *  Determine the client version running from the query parameters and return it.
     */
    private static String getClientVersion(HttpServletRequest request) {
        try {
            Map queryParams = ServletTools.parseQueryString(request.getQueryString());
            String version = (String)queryParams.get("isc_v");
            return version != null ? version : (String)queryParams.get("isc_clientVersion");
        } catch (Exception e) {
            log.warn("Error decoding query string: "+request.getQueryString()+" - can't determine client version");
            return null;
        }
    }

    /**
     *  Write out a script setting document.domain, if a docDomain was specified in the request
     */
    private static void writeDocumentDomain(Writer out, RequestContext context) throws java.io.IOException{
        String documentDomain = context == null ? null : getDocumentDomain(context.request);
        if (documentDomain != null) {
            // escape for a single-quoted JavaScript string inside a SCRIPT block
            String safeDomain = documentDomain.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c");
            out.write("<SCRIPT>document.domain = '"+safeDomain+"';</SCRIPT>\n");
        }
    }

    /**
     *  Determine the docDomain from the query parameters and return it.
     */
    private static String getDocumentDomain (HttpServletRequest request) {
        try {
            Map queryParams = ServletTools.parseQueryString(request.getQueryString());
            String dd = (String)queryParams.get("isc_dd");
            return dd != null ? dd : (String)queryParams.get("docDomain");
        } catch (Exception e) {
            log.warn("Error decoding query string: "+request.getQueryString()+" - can't determine docDomain");
            return null;
        }
    }
    
    /**
     * Constructor - pass in a servlet and servlet request/response pair to create an RPCManager
     * @param servlet the servlet instance from which this RPCManager is being constructed; may be null.
     */
    public RPCManager(Servlet servlet, HttpServletRequest request, HttpServletResponse response) throws Exception  {
        this(servlet, request, response, null);
    }

    /**
     * Constructor that lets you have an alternate parser for the request
     * 
     */
    public RPCManager(Servlet servlet, HttpServletRequest request, HttpServletResponse response, HttpServletRequestParser parser) throws Exception  {
        if (request == null) {
            throw new Exception("RPCManager constructor was passed a null HttpServletRequest");
        }

        this.context = RequestContext.instance(servlet, request, response);

        initLog(request);

        if (parser == null) parseRequest(); // DEFAULT PARSER
        else parser.parseRequest(this, request);

        this.addToTemplateContext("servletRequest", new ServletRequestAttributeMapFacade(request));
        this.addToTemplateContext("session", new SessionAttributeMapFacade(request.getSession()));

    }

    
    /**
     *  Construct the RPCManager, and parse the request.
     *  When this constructor is used, the output stream is taken from the servlet
     *  response
     *
     *  @param request HttpServletRequest instance to use when parsing the request.
     *  @param response HttpServletResponse instance for writing the response.
     */
    public RPCManager(HttpServletRequest request, HttpServletResponse response) throws Exception  {
        if (request == null) {
            throw new Exception("RPCManager constructor was passed a null HttpServletRequest");
        }

        this.context = RequestContext.instance(ISCFile.servletContext, request, response);

        initLog(request);

        parseRequest(); // DEFAULT PARSER

        this.addToTemplateContext("servletRequest", new ServletRequestAttributeMapFacade(request));
        this.addToTemplateContext("session", new SessionAttributeMapFacade(request.getSession()));
    }

    /**
     * Turn logging off if the request asks for it (isc_rpc_logging=off).
     */
    protected void initLog (HttpServletRequest request) {
        if ("off".equals(request.getParameter("isc_rpc_logging")))
            log.setInstanceLevel(Logger.OFF);
    }

    /**
     *  Construct the RPCManager, and parse the request.
     *  When this constructor is used, you can set the output stream yourself.
     *
     *  @param request HttpServletRequest instance to use when parsing the request.
     *  @param response HttpServletResponse instance for writing the response.
     *  @param out JSPWriter instance where the response will be written.
     */
    public RPCManager(HttpServletRequest request,
                      HttpServletResponse response, Writer out) throws Exception  {
        this(request, response);
        context.setOut(out);

        this.addToTemplateContext("servletRequest", new ServletRequestAttributeMapFacade(request));
        this.addToTemplateContext("session", new SessionAttributeMapFacade(request.getSession()));
    }

    String customHTML = config.getString("RPCManager.customHTML", null);

    /**
     * Allows the html to be customized.  
     * By default (when customHTML is not set), iframeWrite generates HTML inline and ends up 
     * looking something like 
     *   &lt;HTML>[set document.domain]&lt;BODY>&lt;TEXTAREA name=results>results&lt;/TEXTAREA>
     *   &lt;/BODY>&lt;/HTML>
     * customHTML is inserted between the [set document.domain] and &lt;BODY&gt; parts.
     * There is no validation of customHTML, so improper specification can cause the output
     * to be badly formed.
     * 
     * @param customHTML string containing customized HTML to be included in the response
     * 
     * @see RPCManager#doCustomResponse()
     */
    public void setCustomHTML(String customHTML) {
        this.customHTML = customHTML;
    }

    /** 
     * Marks the response as custom: when all responses are in, request resources are
     * freed but no response is written by the RPCManager.
     */
    public void doCustomResponse() {
        responseIsCustom = true;
    }

    /**
     * Sets the character set to use in the servlet response to the client.
     * <p/>
     * This setting ONLY applies to the overall HTTP response.
     * 
     * @param charset for the HTTP response
     */
    public void setResponseCharset(String charset) { this.charset = charset; }


    /**
     * Get the data of the request.
     * Delegates to RPCRequest getData().
     */
    public Object getData() { return (getRequest()).getData(); }


    /**
     * Retrieves the (single) DSRequest.
     * Calls getDSRequest(false), which looks for multiop and logs a warning about it, then
     * uses the first entry in the Queue.
     */
    public DSRequest getDSRequest() { return (getDSRequest(false)); }

    /**
     * Retrieves the (single) DSRequest.  
     * Logs a warning if there is more than one request, but doesn't throw.
     * @param skipWarning only get the DSRequest, don't display a message if multiOp
     * @return the 1st entry in the Queue if it is a DSRequest, otherwise null.
     */
    public DSRequest getDSRequest(boolean skipWarning) { 
        int requestCount = requestCount();
        if (requestCount > 1 && !skipWarning) {
            log.warn("getDSRequest() on multiop RPC " +
                     "(" + requestCount + " requests pending) ", new Exception());
        }
        Object req = requests.get(0);
        return (req instanceof DSRequest) ? (DSRequest)req : null;
    }

    /**
     * Retrieves the single (POJO or DSRequest) request.
     * <pre>
     * Calls <code>requestCount</code> to surface a msg if multiop gets this operation, but doesn't throw. 
     * Uses the 1st entry in the Queue.
     * Does a cast to RPCRequest, and throws if the entry is a DSRequest.
     * </pre>
     * @return The request - as an RPCRequest if it's a normal request - straight POJO.
     */
    public RPCRequest getRequest() { 
        int requestCount = requestCount();
        if (requestCount > 1) {
            log.warn("getRequest() on multiop RPC " +
                     "(" + requestCount + " requests pending) ", new Exception());
        }
        return (RPCRequest)requests.get(0); 
    }

    /**
     * Get all requests processed by this RPC.
     * Returns an empty list if no requests have been added.
     */
    public List getRequests() { return requests; }

    /**
     * How many requests are in this queue?
     */
    public int requestCount() {
        return requests.size();
    }

    /**
     * Send data to the client - this simply constructs an RPCResponse.  For
     * queued requests the two-arg send(...) methods are used.
     *
     * @param data the data to send back to the caller
     */
    public void send(Object data) throws Exception {
        send(new RPCResponse(data));
    }

    /**
     * Send default response for a POJO request.
     */
    public void send(RPCResponse rpcResponse) throws Exception {
        RPCRequest rpcRequest = getRequest();
        if (responseMap.get(rpcRequest) != null) {
            throw new Exception("Single-argument send() method called twice.  " +
                "This method may only be called once in response to a single RPCRequest.");
        }
        send(rpcRequest, rpcResponse);
    }

    /**
     *  Send the RPCResponse (custom response) to the client.
     *
     * @param rpcRequest the request to respond to
     * @param rpcResponse response to send
     */
    public void send(RPCRequest rpcRequest, RPCResponse rpcResponse) throws Exception {
        log.info("~~~~~~~~~~~~~~~~~~~~~~~~send(RPCRequest rpcRequest, RPCResponse rpcResponse)");

        if(responseMap.get(rpcRequest) != null) {
            throw new Exception("send(rpcRequest, rpcResponse) called twice " +
                "for the same rpcRequest.  Only one RPCResponse can be sent to an RPCRequest.");
        }
        responseMap.put(rpcRequest, rpcResponse);

        // once all requests in the queue have been answered, transmit all responses
        if (responseMap.size() == requestCount()) {
            completeResponse();
        }
    }

    // WRAPPER METHODS FOR RPCRequest - send(RPCRequest r);

    /**
     * Create an RPCResponse from data and send it. 
     *
     * @param rpcRequest the request we're responding to
     * @param data data for the response
     */
    public void send(RPCRequest rpcRequest, Object data) throws Exception {
        RPCResponse rpcResponse = new RPCResponse();
        rpcResponse.setData(data);
        rpcResponse.setStatus(RPCResponse.STATUS_SUCCESS);

        send(rpcRequest, rpcResponse);
    }

    /**
     *  Transform the passed XML string to DSRecords, and then go into
     *  send(RPCRequest,Object)
     *
     * @param rpcRequest the request we're responding to
     * @param xml xml data to be transformed into DSRecords for the final response.
     */
    public void sendXMLString(RPCRequest rpcRequest, String xml) throws Exception {
        ValidationContext validationContext = new ValidationContext();
        Object data = XML.toDSRecords(new StringReader(xml), validationContext);
        send(rpcRequest, data);
    }



    // WRAPPER METHODS FOR DSRequest - send(DSRequest r);

    /**
     * Call this method to package and send a DSResponse back to the
     * client.  Note that most of these methods package the data into a DSResponse
     * and call this method.
     *
     * <p>Responses are transmitted to the client only once every request in the
     * queue has been answered.
     *
     * @param dsRequest the request we're responding to
     * @param dsResponse DSResponse instance to send back to the client.
     */
    public void send(DSRequest dsRequest, DSResponse dsResponse) throws Exception {

        log.info("~~~~~~~~~~~~~~~~~~~~~~~~send(DSRequest dsRequest, DSResponse dsResponse)");

        if (!isDownload) {
            isDownload = dsRequest.isDownload();
        }

        if (!isExport) {
            isExport = dsRequest.isExport();
        }        
        
        responseMap.put(dsRequest, dsResponse);

        // once all requests in the queue have been answered, transmit all responses
        if (responseMap.size() == requestCount()) {
            completeResponse();
        }
    }

    /**
     * Turns the data into a DSResponse and sends that.
     *
     * @param dsRequest request to respond to.
     * @param data data to be placed in the DSResponse and then sent to the browser.
     */
    public void send(DSRequest dsRequest, Object data) throws Exception {
        DSResponse dsResponse = new DSResponse((dsRequest == null ? null : dsRequest.getDataSource()));
        dsResponse.setData(data);
        dsResponse.setStatus(DSResponse.STATUS_SUCCESS);

        send(dsRequest, dsResponse);
    }

    /**
     * Converts an XML String to records and sends them.
     * 
     * @param dsRequest request to respond to.
     * @param xml xml data to be placed in the DSResponse and then sent to the browser.
     */
    public void sendXMLString(DSRequest dsRequest, String xml) throws Exception {
        ValidationContext validationContext = new ValidationContext();
        Object data = XML.toDSRecords(new StringReader(xml), validationContext);
        send(dsRequest, data);
    }


    /**
     * Messages can be sent from the server to the client on both success and failure.
     * This method notifies the client that the transaction succeeded.
     *
     * @param rpcRequest request to respond to
     */
    public void sendSuccess(RPCRequest rpcRequest) throws Exception {
        RPCResponse rpcResponse = new RPCResponse("success");

        send(rpcRequest, rpcResponse);
    }

    /**
     * Messages can be sent from the server to the client on both success and
     * failure.  This method will package a message and send it to the client.
     * A status of failure will be sent, which will invoke onFailure() handlers
     * set up on the client.
     *
     * @param request the DSRequest or RPCRequest that was sent to the server and is
     * now being responded to with this error message
     * @param message error message to send to the client.
     */
    public void sendFailure(Object request, String message) throws Exception {

        if (request instanceof DSRequest) {

            DSResponse dsResponse = new DSResponse(
                ((DSRequest)request).getDataSource(), DSResponse.STATUS_FAILURE);
            dsResponse.setData(message);

            send((DSRequest)request, dsResponse);

        } else {    // An RPCRequest:

            RPCResponse rpcResponse = new RPCResponse(message);
            rpcResponse.setStatus(RPCResponse.STATUS_FAILURE);

            send((RPCRequest)request, rpcResponse);
        }
    }

    /**
     *  Send the exception's message to the client indicating failure.
     *
     * @param request the DSRequest or RPCRequest that was sent to the server and is
     * now being responded to with this error message
     * @param t the Throwable Exception or Error that is having its stacktrace formatted
     * to send to the client
     */
    public void sendFailure(Object request, Throwable t) throws Exception {
        Throwable real = Reflection.getRealTargetException(t);
        sendFailure(request, real.getMessage() != null ? real.getMessage() : real.toString());
    }

    /**
     * filter the data (DSResponse.getData()), according to the DataSource and whether DSResponse indicates it should be 
     * filtered (DSResponse.getBypassDataFilter).
     * Does not apply the filter if data is already filtered (says it is a JSONFilter object)
     * @param dsResponse the DSResponse object containing the data to be filtered
     * @param ds the DataSource to use to filter the data.
     * @return the filtered data as a JSONFilder if filtered; the data argument if it is already
     */
    public static Object filterDSResponseData(DSResponse dsResponse, DataSource ds) throws Exception {
        Map jsResponse = dsResponse.getJSResponse();
        Object data = jsResponse.get("data");
        if (ds == null || dsResponse.getBypassDataFilter()) {
            return data;
        }

        //dmiResponse
        if (data instanceof JSONFilter) {
            IBeanFilter beanFilter = ((JSONFilter)data).getBeanFilter();
            if (beanFilter instanceof KeepPropertiesBeanFilter) {
                //we want to pass the properties to keep to a DataSourceBeanFilter
                Collection propsToKeep = ((KeepPropertiesBeanFilter) beanFilter).getPropsToKeep();
                Object obj = ((JSONFilter)data).getObj();
                IBeanFilter newFilter = new DataSourceBeanFilter(ds, propsToKeep);
                return new JSONFilter(obj, newFilter);                
            } else {
                return data;
            }
        }

        //non-dmi
        boolean dropExtraFields = config.getBoolean("DSResponse.dropExtraFields", false);
        if (dsResponse.getDropExtraFields() != null) {
            dropExtraFields = dsResponse.getDropExtraFields();
            log.debug("DMI response, dropExtraFields: " + dropExtraFields);
        } else {
            if (ds.dropExtraFieldsDefined()) {
                dropExtraFields = ds.dropExtraFields();
            }
            log.debug("non-DMI response, dropExtraFields: " + dropExtraFields);
        }
        return new JSONFilter(data, ds, dropExtraFields);
    }
    
    /**
     * filter the data (DSResponse.getData()), according to the DataSource and whether DSResponse indicates it should be 
     * filtered (DSResponse.getBypassDataFilter).
     * Does not apply the filter if data is already filtered (says it is a JSONFilter object)
     * @param dsRequest the DSRequest object to be filtered against
     * @param dsResponse the DSResponse object containing the data to be filtered
     * @param ds the DataSource to use to filter the data.
     * @return the filtered data as a JSONFilder if filtered; the data argument if it is already
     */
    public static Object filterDSResponseData(DSRequest dsRequest, DSResponse dsResponse, DataSource ds)
    throws Exception
    {
        Map jsResponse = dsResponse.getJSResponse();
        Object data = jsResponse.get("data");
        if (ds == null || dsResponse.getBypassDataFilter()) {
            return data;
        }

        if (data instanceof JSONFilter) {
            return filterDSResponseData(dsResponse, ds);
        }

        boolean dropExtraFields = config.getBoolean("DSResponse.dropExtraFields", false);
        if (dsResponse.getDropExtraFields() != null) {
            dropExtraFields = dsResponse.getDropExtraFields();
            log.debug("DMI response, dropExtraFields: " + dropExtraFields);
        } else {
            if (ds.dropExtraFieldsDefined()) {
                dropExtraFields = ds.dropExtraFields();
            }
            log.debug("non-DMI response, dropExtraFields: " + dropExtraFields);
        }

        DataSourceBeanFilter filter;
        filter = new DataSourceBeanFilter(ds, dsRequest.getConsolidatedOutputs(),
                                          dsRequest.getDroppedFields(), dropExtraFields, true);
        return new JSONFilter(data, filter);
    }
    
    /**
     * Send the full queue of responses back to the client.  This involves asking
     * each DSResponse to create its JavaScript representation and returning this
     * to the client.  The <code>finally</code> block calls onFailure() when the completion
     * callbacks have not run, and frees the resources of the DSRequests.
     */
    private void completeResponse() throws Exception {
        boolean callbacksRun = false;

        System.out.println("进入了！！！！！！！completeResponse");

        try { // ensure any data streams we may have created are closed 
        // (<code>DSRequest.freeResources</code>)

            if (responseIsCustom) {
                Iterator iter = requests.iterator();
                while (iter.hasNext()) {
                    Object obj = iter.next();
                    if (obj instanceof DSRequest) {
                        DSRequest dsRequest = (DSRequest)obj;
                        if (!dsRequest.getFreeOnExecute()) {
                            dsRequest.freeResources();
                        }
                    }
                }
                return;
            }

            if (isDownload) {
                String mimeType = ServletTools.mimeTypeForContext(context);
                if (mimeType != null) context.setContentType(mimeType);                
                
                // Only the first request of the queue is used for a download.
                DSRequest dsRequest = (DSRequest)getRequests().get(0);
                DSResponse dsResponse = (DSResponse)responseMap.get(dsRequest);
                
                // Get the data as Map from the DSResponse.
                Object dataObj = dsResponse.getData();
                Map data = dsResponse.getRecord();
                if( data == null) {
                    log.warn("dsResponse.getRecord() returned null when attempting" +
                             " to process a data member of type " + (dataObj == null ? "null" : dataObj.getClass().getName()) +
                             ". Can't continue.");
                    // use finally block to ensure that we release any
                    // resources associated with our datasources etc
                    return; 
                }

                String fileName = dsRequest.getDownloadFileName();
                String fieldName = dsRequest.getDownloadFieldName();
                DSField field = dsRequest.getDataSource().getField(fieldName);
                String nativeName = field.getNativeName();
                nativeName = (nativeName != null ? nativeName : fieldName);
                
                long contentLength = 0;
                Object lengthObj = data.get(nativeName + "_filesize");
                if (lengthObj != null) {
                    contentLength = Long.valueOf(lengthObj.toString());
                }

                Object inputStreamObj = data.get(fieldName);
                if (!(inputStreamObj instanceof InputStream)) {
                    log.warn("dsResponse.getData().get(\"" + fieldName + "\") returned " +
                             (inputStreamObj == null ? "null " : (" an instance of " + inputStreamObj.getClass().getName())) +
                             " when we were expecting an InputStream. Can't continue.");
                    // use finally block to ensure that we release any
                    // resources associated with our datasources etc
                    return;                
                }
                
                InputStream is = (InputStream)inputStreamObj;
                OutputStream os;
                String fileNameEncoding;
                
                if (fileName != null) {
                    fileNameEncoding = encodeParameter("fileName", fileName);
                } else {
                    fileNameEncoding = "";
                }

                if (dsRequest.getOperationType().equals("downloadFile")) {
                    context.response.addHeader("content-disposition", "attachment; " + fileNameEncoding);
                } else {
                    context.response.addHeader("content-disposition", "inline; " + fileNameEncoding);
                }

                if (lengthObj != null) context.response.setContentLength((int)contentLength);
                os = context.response.getOutputStream();
               
                IOUtil.copyStreams(is, os);
                
                os.flush();
                
                return;
            }
            
            // Process the file export
            if (isExport) {
                // Only the first request of the queue is used for an export.
                DSRequest dsRequest = (DSRequest)getRequests().get(0);
                DSResponse dsResponse = (DSResponse)responseMap.get(dsRequest);

                // the client may only request exportAs:"json" if an
                // operationBinding allows it.
                
                if ((dsResponse.getExportAs() == null || "".equals(dsResponse.getExportAs()))
                		&& "json".equals(dsRequest.getExportAs())) {
                    Map opBinding = dsRequest.getDataSource().getOperationBinding(dsRequest);
                    if (opBinding == null || !"json".equals(opBinding.get("exportAs"))) {
                        String err = 
                        "For security reasons, client is not allowed to specify exportAs: 'json'.  "+
                        "Either use a different format or create an operationBinding that specifies exportAs: 'json' instead.";
                        log.warn(err);
                        context.out().write(err);
                        return;
                    }
                }

                // if export attributes are present in the DSRequest
                // but not in the DSResponse, copy them to the response.
                dsRequest.copyExportSettingsToResponse(dsResponse);
                
                
                if (Boolean.TRUE.equals(dsResponse.shouldExportToClient()) || Boolean.TRUE.equals(dsResponse.shouldExportToFilesystem())) {
                    
                    List data = new ArrayList();
                    Iterator iterator = null;
                    Object initData = dsResponse.getData();
                    if (initData instanceof List) {
                        data = (List) initData;
                    } else if (initData instanceof Object[]) {
                        Object[] arr = (Object[]) initData;
                        for (int k = 0; k < arr.length; k++) {
                            data.add(arr[k]);
                        }
                    } else if (initData instanceof Iterator) {
                        iterator = (Iterator) initData;
                    } else {
                        data.add(initData);
                    }
                    
                    Map fieldMap = dsResponse.getExportFieldTitles();
                    boolean receivedTitleMap = true;
                    // get the list of export field titles from dsResponse
                    if (fieldMap == null) {
                        fieldMap = new HashMap();
                        receivedTitleMap = false;
                    }
                    
                    DataSource ds;
                    if (dsResponse.getDataSource() != null) {
                        ds = dsResponse.getDataSource();
                    } else {
                        ds = dsRequest.getDataSource();
                    }
            
                    // Get the list of export fields from the dsResponse.
                    List fieldNames = dsResponse.getExportFields();
                    List finalFields = new ArrayList();

                    if (fieldNames == null || fieldNames.isEmpty()) {
                        fieldNames = ds.getFieldNames();
                    } 
                    String exportAs = dsResponse.getExportAs();
                    // lowercase exportAs
                    if (exportAs != null) {
                        exportAs = exportAs.toLowerCase();
                    }
                    
                    // lowercase lineBreakStyle
                    String lineBreakStyle = dsResponse.getLineBreakStyle();
                    if (lineBreakStyle != null) {
                        lineBreakStyle = lineBreakStyle.toLowerCase();
                    }
                    
                    String separatorChar = dsResponse.getExportTitleSeparatorChar();
                    // Get the titles of fields to export.
                    for (int k = 0; k < fieldNames.size(); k++) {
                        String fieldName = (String) fieldNames.get(k);
            
                        String fieldTitle = fieldName;
                        DSField field = ds.getField(fieldName);
                        // if field.title is set for a normal field, get the title
                        if (field != null && !field.getBoolean("hidden")) {
                            fieldTitle = (field.getProperty("exportTitle") != null
                                         ? field.getProperty("exportTitle") : field.getTitle());
                        }
            
                        // replace any invalid Characters in xml title
                        if ("xml".equals(exportAs)) {
                            // default separator is the empty string
                            if (separatorChar == null) separatorChar = "";
                            // ultimate default is to default to field name
                            if (fieldTitle == null) fieldTitle = fieldName;
                            fieldTitle = fieldTitle.replaceAll("[$&<>() ]", separatorChar);
                        }
                        
                        // add to list of final fields and field titles
                        if (!receivedTitleMap) fieldMap.put(fieldName, fieldTitle);
                        finalFields.add(fieldName);
                    }
            
                    
            
                    // Evaluate the properties to send back to DataExport
                    Map settings = new LinkedMap();
                    settings.put("exportAs", exportAs);                
                    settings.put("lineBreakStyle", lineBreakStyle);
                    settings.put("exportDelimiter", dsResponse.getExportDelimiter());                                        
                    settings.put("dataSource", ds);
                    settings.put("exportFields", finalFields);
                    settings.put("exportHeader", dsResponse.getExportHeader());
                    settings.put("exportFooter", dsResponse.getExportFooter());
                    
                    DataExport de = DataExport.getDataExport(settings, dsRequest);
            
                    // what the total size of the stream is.
                    int contentLength;
            
                    OutputStream fileStream = null, clientStream = null;
                    String qname;
            
                    String fileName = dsResponse.getExportFilename();
                    
                    // Create a filename if we don't have one.
                    if (fileName == null) fileName = "export";
                    if (fileName.indexOf(".") == -1) {
                        // Create a valid file name.
                        fileName += "." + ("ooxml".equals(exportAs) ? "xlsx" : exportAs);
                    }
            
                    
                    // Figure out if we are writing this directly to the filesystem
                    qname = config.getPath("export.location");
                    if (Boolean.TRUE.equals(dsResponse.shouldExportToFilesystem())) {
                        if (qname == null) qname = "";
                        if (!qname.endsWith("/") && qname.length() > 0) qname = qname + "/";
                        
                        String path = dsResponse.getExportPath();
            
                        if (path != null) {                    
                            qname += path;
                        }
            
                        if (!qname.endsWith("/") && qname.length() > 0) qname = qname + "/";
                        qname += fileName;

                        // the file must stay inside the export location
                        java.io.File exportBase = new java.io.File(config.getPath("export.location") == null ? "." : config.getPath("export.location")).getCanonicalFile();
                        java.io.File exportFile = new java.io.File(qname).getCanonicalFile();
                        if (!exportFile.toPath().startsWith(exportBase.toPath()) || exportFile.equals(exportBase)) {
                            String err = "Export file '" + qname + "' is outside the export location";
                            log.warn(err);
                            context.out().write(err);
                            return;
                        }
                        exportFile.getParentFile().mkdirs();
                        fileStream = new BufferedOutputStream(new FileOutputStream(exportFile));
                    }
                    
                    // Check if we are downloading to the client
                    if (Boolean.TRUE.equals(dsResponse.shouldExportToClient())) {
                        String fileNameEncoding = encodeParameter("fileName", fileName);
                        if (!"window".equals(dsResponse.getExportDisplay())) {
                            context.response.addHeader("content-disposition", "attachment; " + fileNameEncoding);
                            context.setContentType(DataExport.getMimeTypeForFormat(exportAs));
                        } else {
                            context.response.addHeader("content-disposition", "inline; " + fileNameEncoding);
                        }
            
                        if (fileStream == null) {
                            fileStream = new BufferedOutputStream(context.response.getOutputStream());
                        } else {
                            clientStream = new BufferedOutputStream(context.response.getOutputStream());
                        }
                    }
                    //Process the data into the file stream
                    if (iterator == null) iterator = data.iterator();
                    try {
                        contentLength = de.exportResultSet(iterator, fieldMap, fileStream, clientStream);
                        // the buffered streams are flushed; the export file is closed
                        if (clientStream != null) clientStream.flush();
                        if (fileStream != null && !Boolean.TRUE.equals(dsResponse.shouldExportToFilesystem())) fileStream.flush();
                    } finally {
                        if (fileStream != null && Boolean.TRUE.equals(dsResponse.shouldExportToFilesystem())) fileStream.close();
                    }
                    if (Boolean.TRUE.equals(dsResponse.shouldExportToClient())) {
                        context.response.setContentLength(contentLength);
                    } else {
                        // In this case we are only sending a javascript packet back
                        // acknowledging that the data has been written to the
                        // file system.
                        JSTranslater jsTrans = JSTranslater.instance();
                        jsTrans.omitNullMapValues(omitNullMapValuesInResponse);
                        jsTrans.enablePrettyPrinting(prettyPrintResponse);
                        jsTrans = setEnumProperties(jsTrans);
                        ValidationContext vc = new ValidationContext();
                        vc.setDSRequest(dsRequest);
                        jsTrans.setTypeLookupVC(vc);
                        DSResponse clientResponse = new DSResponse();
                        clientResponse.setStatus(DSResponse.STATUS_SUCCESS);
                        clientResponse.setData("Successfully exported " + qname);
                        List responseList = new ArrayList();
                        responseList.add(clientResponse.getJSResponse());
            
                        jsTrans.toJS(responseList, context.out());
                    }
            
                    return;
                }
                return;
            }

            // +++++++++++++++++++++++++ NORMAL RPC RESPONSE BELOW HERE ++++++++++++++++++++++++++++++++
    
            boolean isXMLHttp = (context.response == null) ? false : isXmlHttp(context.request);
    
            try {
                context.setNoCacheHeaders();
            } catch (Exception e) {
                // Log a warning.
                log.warn(e.toString());
            }
    
            try {
                String contentType = (isXMLHttp ? "text/plain" : "text/html");
                
                //set the charset too
                if(charset != null && !charset.trim().equals(""))
                    contentType += ("; charset=" + charset);

                context.setContentType(contentType);
                log.debug("Content type for RPC transaction: " + contentType);
            } catch (Exception e) {
    
                log.warn(e.toString());             
            }

            // start with a stringWriter so we can capture the length and log it
            Writer out = null;
            if (config.getBoolean("IDACall.showClientOutput", false) &&
                (getDSRequest(true) == null || !getDSRequest(true).shouldStreamResults())) {
                out = new StringWriter();
            } else {
                out = context.out();
            }
    
            // Check the status of the queue.
            boolean failure = queueHasFailures();
            boolean partialCommit = false;
    
            try {
                // If the queue has any errors, call onFailure to roll back;
                // otherwise call onSuccess.
                callbacksRun = true;
                if (failure) {
                    onFailure();
                } else {
                    onSuccess();
                }
            } catch (PartialCommitException pce) {
                // Some callbacks failed during onSuccess; changes may have been
                // only partially committed.
                partialCommit = true;
            } catch (Exception e) {
                // Log a message.
                log.warn(DataTools.getStackTrace(
                    Reflection.getRealTargetException(e)));
            }

            // Encode binary streams in return values, i.e. files->base64
            this.encodeBinaryStreams();
    
            List orderedResponseList = new ArrayList();
            // render each element in the queue back to the client, in order.
            for (Iterator i = requests.iterator(); i.hasNext(); ) {
                Object request = i.next();
                Object response = responseMap.get(request);  
                if (response == null) {
                    // Note that side effects (e.g. updates) of the other requests have already happened.
                    throw new Exception("No response for request: " + request.toString());
                } else if (response instanceof RPCResponse) {
                    if (partialCommit) ((RPCResponse)response).setStatus(RPCResponse.STATUS_FAILURE);
                    Map payload = new HashMap();
                    payload.put("data", ((RPCResponse)response).getData());
                    payload.put("status", new Integer(((RPCResponse)response).getStatus()));
                    orderedResponseList.add(payload);
                    if (((RPCResponse)response).getStatus() < 0) {
                        failure = true;
                    }
                } else if (response instanceof DSResponse) {

                    DSResponse dsResponse = (DSResponse)response;
                    
                    if (dsResponse.wantsConnectionClosed()) {
                        closeConnection = true;
                    }

                    if (partialCommit) dsResponse.setStatus(DSResponse.STATUS_FAILURE);
                    // check the status of each response for potential failure (negative status)
                    if (dsResponse.getStatus() < 0) failure = true;
                    Map jsResponse = dsResponse.getJSResponse(true);
                    DSRequest dsRequest = (DSRequest)request;
                    String dsName = dsRequest.getDataSourceName();
                    if (dsName != null) {
                        DataSource ds = DataSourceManager.get(dsName, dsRequest);
                        try {
                            Object data = filterDSResponseData(dsRequest, dsResponse, ds);
                            jsResponse.put("data", data);
                        } finally {
                            DataSourceManager.free(ds);
                        }
                    }
    
                    orderedResponseList.add(jsResponse);
                }
            }

            /*
             write stream of responses back to client
             */
    
            DSRequest dsReq = getDSRequest(true);
            if (isXMLHttp || isREST(dsReq)) {
                if (isREST(dsReq)) {
                    // optional prefix around JSON data, but not for xml
                    if (!isXMLHttp                                    && 
                       (dsReq.getWrapJSONResponses()     && 
                        "json".equalsIgnoreCase(dsReq.getDataFormat())
                       )
                    ) {
                        out.write(dsReq.getJsonPrefix());
                    }
                } else
                    // mark the output as starting
                    out.write(structuredRPCStart);
                JSTranslater jsTrans = JSTranslater.instance();
                jsTrans.omitNullMapValues(omitNullMapValuesInResponse);
                jsTrans.enablePrettyPrinting(prettyPrintResponse);
                jsTrans = setEnumProperties(jsTrans);
                ValidationContext vc = new ValidationContext();
                vc.setDSRequest(dsReq);
                jsTrans.setTypeLookupVC(vc);
                if (isREST(dsReq)) {
                    jsTrans.strictJSONMode();
                    // always send dates as ISO 8601 XML format
                    jsTrans.setWriteXMLSchemaDate(true);

                    if ("json".equalsIgnoreCase(dsReq.getDataFormat())) {
                        if (orderedResponseList.size() > 1) {
                            // each response wrapped as {response: ...} in a list
                            List restList = new ArrayList();
                            for (int k = 0; k < orderedResponseList.size(); k++) {
                                Map restContainer = new LinkedMap();

                                restContainer.put("response", orderedResponseList.get(k));
                                restList.add(restContainer);
                            }
                            jsTrans.toJS(restList, out);
                        } else {
                            // single response wrapped as {response: ...}
                            Map restContainer = new LinkedMap();
                            restContainer.put("response", orderedResponseList.get(0));

                            jsTrans.toJS(restContainer, out);
                        }
                    } else {
                        StringWriter sw = new StringWriter();
                        // write additional attributes associated with a REST response

                        sw.write("<?xml version=\"1.0\"?>\n");
                        if (orderedResponseList.size() > 1) {                        
                            sw.write("<responses>\n");
                        }
                        for (int k = 0; k < requests.size(); k++) {
                            // re-read the requests, since both the DSRequest and its
                            // DSResponse are needed here
                            dsReq = (DSRequest) requests.get(k);
                            DSResponse response = (DSResponse) responseMap.get(dsReq);
                            response.setDataSource(dsReq.getDataSource());
                            sw.write("<response>\n");                   
                            sw.write("<status>" + response.getStatus() + "</status>\n");
                            Object queueStatus = response.getProperty("queueStatus");
                            if (queueStatus != null) {
                                sw.write("<queueStatus>" + queueStatus + "</queueStatus>");
                            }
                            
                            if (response.statusIsSuccess()) {
                                sw.write("<startRow>" + response.getStartRow() + "</startRow>\n");
                                sw.write("<endRow>" + response.getEndRow() + "</endRow>\n");
                                sw.write("<totalRows>" + response.getTotalRows() + "</totalRows>\n");
                                sw.write("<data>\n");
                                response.getData();
                                XML.recordsToXML("record", response.getRecords(), sw, false, dsReq);
                                sw.write("</data>\n");
                            } else {
                                // Send the error report
                                XML.recordToXML("errors",
                                    response.getErrorReport(), sw, false, dsReq);
                            }
                            sw.write("</response>\n");
                        }
                        if (orderedResponseList.size() > 1) {
                            sw.write("</responses>");
                        }
                        out.write(sw.toString());
                    }
                } else {
                    jsTrans.toJS(orderedResponseList, out);
                }
                if (isREST(dsReq)) {
                    // optional suffix around JSON data, but not for xml
                    if (!isXMLHttp && 
                        dsReq.getWrapJSONResponses() && 
                        "json".equalsIgnoreCase(dsReq.getDataFormat())
                    )
                        out.write(dsReq.getJsonSuffix());

                    if ("json".equalsIgnoreCase(dsReq.getDataFormat())) {
                        context.response.setContentType("application/json");
                    } else {
                        context.response.setContentType("text/xml");
                    }
                } else
                    // mark the output as ending
                    out.write(structuredRPCEnd);
            } else {
                iframeWrite(out, true, orderedResponseList);
            }
            out.flush();

            if(out instanceof StringWriter) {
                // we'll output the length of the uncompressed result
                String output = out.toString();
                int outputSize = output.length();
                log.debug("Uncompressed result size: " + outputSize + " bytes");
                // redirect
                context.out().write(output);
                context.out().flush();
                if(config.getBoolean("devenv",false)) log.debug("Output to client", output);
            }
        } catch(Exception e) {
            log.error("Error sending the response", e);
            throw e;
        } finally {
            try {
                // onFailure ends the transaction when the completion callbacks have not run.
                if (!callbacksRun) onFailure();

            } catch (Exception e) {
            log.warn(DataTools.getStackTrace(
                Reflection.getRealTargetException(e)));
            } finally {
                for (Iterator i = requests.iterator(); i.hasNext(); ) {
                    Object request = i.next();
                    if (request instanceof DSRequest) {
                        DSRequest dsRequest = (DSRequest)request;
                        if (!dsRequest.getFreeOnExecute()) {
                            dsRequest.freeResources();
                        }
                    }
                }
            }
        }
    }

    /*
     * Are there any failures in the queue?
     * Return true if any response has a negative status.
     */
    public boolean queueHasFailures() {
        for (Iterator i = requests.iterator(); i.hasNext(); ) {
            Object req = i.next();
            Object resp = responseMap.get(req);
            if (resp instanceof RPCResponse) {
                // check the status of each response for potential failure (negative status)
                if (((RPCResponse)resp).getStatus() < 0) {
                    return true;
                }
            } else if (resp instanceof DSResponse) {
                // check the status of each response for potential failure (negative status)
                if (((DSResponse)resp).getStatus() < 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Cancel this transaction.  Sets a failed queue status on every DSResponse and
     * invokes onFailure on all registered callbacks.
     *
     * Automatically called when the queue contains any errors.
     */
    protected void onFailure() throws Exception {
        onFailure(null);
    }

    /**
     * Cancel this transaction.  Sets a failed queue status on every DSResponse and
     * invokes onFailure on the registered callbacks.  If testDS is non-null, only
     * requests and DataSource callbacks for that DataSource are considered, and
     * exceptions from its callback are passed to the caller.
     */
    protected void onFailure(DataSource testDS) throws Exception {
        boolean transactionalFailure = false;
        for (Iterator i = requests.iterator(); i.hasNext(); ) {
            Object obj = i.next();
            if (!(obj instanceof DSRequest)) continue;
            DSRequest req = (DSRequest)obj;
            BasicDataSource ds = req.getDataSource() instanceof BasicDataSource ? (BasicDataSource)req.getDataSource() : null;
            // When testing a single ds, ignore other datasources
            if (testDS != null && ds != null) {
                if (!ds.getName().equals(testDS.getName())) continue;
            }
            DSResponse resp = getResponse((DSRequest)obj);
            // When not testing a single ds, only failed responses count
            if (testDS != null || (resp != null && resp.getStatus() < 0)) {
                if (req.isPartOfTransaction()) {
                    transactionalFailure = true;
                    break;
                } else {
                    if (!req.getRequestStarted() && ds != null) {
                        if (ds.shouldAutoJoinTransaction(req)) {
                            if (ds.shouldAutoStartTransaction(req, true) || requestQueueIncludesPriorUpdate(req)) {
                                transactionalFailure = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        
        for (Iterator i = requests.iterator(); i.hasNext(); ) {
            Object obj = i.next();
            if (obj instanceof DSRequest) {
                DSResponse resp = getResponse((DSRequest)obj);
                if (resp != null) resp.setProperty("queueStatus", -1);
                if (transactionalFailure) {
                    DSRequest req = (DSRequest)obj;
                    if (testDS != null && (testDS instanceof BasicDataSource) && (req.getDataSource() instanceof BasicDataSource)) {
                        ((BasicDataSource)testDS).getTransactionObject(req);
                        ((BasicDataSource)req.getDataSource()).getTransactionObject(req);
                    } else {
                        if (req.isPartOfTransaction()) {
                            if (resp != null) {
                                if (resp.getStatus() == DSResponse.STATUS_SUCCESS) {
                                    // transaction failed status
                                    resp.setStatus(-10);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // Copy callbacks list, putting DataSources first (in registration order), then the other callbacks.
        ArrayList list = new ArrayList();
        int dsPosition = 0;
        for (Iterator i = callbacks.iterator(); i.hasNext(); ) {
            Object obj = i.next();
            if (obj instanceof DataSource) {
                list.add(dsPosition++, obj);
            } else {
                list.add(obj);
            }
        }
        
        for (Iterator i = list.iterator(); i.hasNext(); ) {
            RPCManagerCompletionCallback callback = (RPCManagerCompletionCallback) i.next();
            // When testing a single ds, ignore other datasources
            if (testDS != null && (callback instanceof DataSource)) {
                if (!((DataSource) callback).getName().equals(testDS.getName())) continue;
            }
            try {
                callback.onFailure(this, transactionalFailure);
            } catch (Exception e) {
                // If testing a single ds, pass this exception to caller
                if (testDS == null) {
                    log.warn("Exception thrown during onFailure processing", e);
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Complete this transaction.  Sets a successful queue status on every DSResponse and
     * invokes onSuccess on all registered callbacks.
     * <P>
     * For DataSources that do not commit successfully from onSuccess(), onFailure() is called
     * for that DataSource.  If any callback fails, a PartialCommitException is thrown.
     */
    protected void onSuccess() throws Exception {
        for (Iterator i = requests.iterator(); i.hasNext(); ) {
            Object requestObj = i.next();
            if (requestObj instanceof DSRequest) {
                DSRequest dsRequest = (DSRequest)requestObj;
                DSResponse dsResponse = getResponse(dsRequest);
                dsResponse.setProperty("queueStatus", 0);
            }
        }

        List partialCommits = new ArrayList();

        // Copy callbacks list, putting DataSources first (in registration order), then the other callbacks.
        ArrayList list = new ArrayList();
        int dsPosition = 0;
        for (Iterator i = callbacks.iterator(); i.hasNext(); ) {
            Object obj = i.next();
            if (obj instanceof DataSource) {
                list.add(dsPosition++, obj);
            } else {
                list.add(obj);
            }
        }
        
        for (Iterator i = list.iterator(); i.hasNext(); ) {
            RPCManagerCompletionCallback callback = (RPCManagerCompletionCallback) i.next();
            try {
                callback.onSuccess(this);
            } catch (Exception e) {
                String warning = "Exception thrown during onSuccess processing in class " + callback.getClass().getName();
                if (callback instanceof DataSource) {
                    warning += " (DataSource " + ((DataSource) callback).getName() + ")" +
                               " - changes might not have been committed";
                    partialCommits.add("DataSource " + ((DataSource) callback).getName());
                    log.warn (warning, e);

                    try {
                        onFailure((DataSource)callback);
                    } catch (Exception e2) {
                        log.warn("Exception thrown during onFailure processing invoked to handle a failure detected during onSuccess", e2);
                    }
                } else {
                    partialCommits.add(callback.getClass().getName());
                    log.warn(warning, e);
                }
            }
        }

        if (partialCommits.size() > 0) {
            throw new PartialCommitException("Some callbacks failed during onSuccess processing - changes " +
                                             "might not have been committed.  Failing classes: " + partialCommits.toString());
        }
    }

    /**
     * For any fields in the response data that should be encoded in the response,
     * convert InputStream and byte[] values to base64 data; other binary fields' values are left out
     */
    public void encodeBinaryStreams() throws Exception {

        for(Iterator i = requests.iterator(); i.hasNext();) {
            Object request = i.next();
            if(request instanceof DSRequest) {
                DSResponse resp = getResponse((DSRequest)request);
                DataSource ds = resp.getDataSource();
                List data = null;
                if (ds != null) {
                    List fields = ds.getFields();
                    for(Iterator j = fields.iterator(); j.hasNext();) {
                        DSField field = (DSField)j.next();
                        if(field != null && field.isBinary()) {
                            if(data == null) data = resp.getRecords();
                            for(Iterator k = data.iterator(); k.hasNext();) {
                                Object next = k.next();
                                if(!(next instanceof Map)) continue;
                                Map record = (Map)next;
                                Object value = record.get(field.getName());
                                if(value instanceof byte[]) value = new ByteArrayInputStream((byte[])value);
                                if(!field.shouldEncodeInResponse()) {
                                    record.remove(field.getName());
                                } else if(value instanceof InputStream) {
                                    String encoded = DataTools.base64Encode((InputStream)value);
                                    record.put(field.getName(), encoded);
                                }
                            }
                        }
                    }
                }
            }
        }        
    }

    /**
     * Retrieve the response corresponding to a given request.
     */
    public DSResponse getResponse(DSRequest req) {
        Object resp = responseMap.get(req);
        return (resp instanceof DSResponse ? (DSResponse)resp : null);
    }

    /**
     * Retrieves the last server response in the current queue
     * of the specified datasource and operation type, searching backwards from
     * the request currently being processed.
     * 
     * This method will log a warning and return null if it could not find a matching response.
     *
     * @param dsName datasource to search for. If null, any datasource will match
     * @param opType operation type to search for. If null, any operation type will match
     * @return DSResponse instance matching the specified datasource and operation.
     */
    public DSResponse findLastResponse(String dsName, String opType) {
        return findResponse("last", dsName, opType);
    }

    /**
     * Retrieves the first server response in the current queue
     * of the specified datasource and operation type.
     * Works just like findLastResponse, but finds the first request matching the
     * provided parameters.
     *
     * This method will log a warning and return null if it could not find a matching response.
     *
     * @param dsName datasource to search for. If null, any datasource will match
     * @param opType operation type to search for. If null, any operation type will match
     * @return DSResponse instance matching the specified datasource and operation.
     */
    public DSResponse findFirstResponse(String dsName, String opType) {
        return findResponse("first", dsName, opType);
    }

    /**
     * Retrieve the response corresponding to a given request.
     */
    public RPCResponse getResponse(RPCRequest req) {
        Object resp = responseMap.get(req);
        return (resp instanceof RPCResponse ? (RPCResponse)resp : null);
    }

    // *****************************************************************************************************

    private JSTranslater setEnumProperties (JSTranslater jsTrans) throws Exception {
        Object requestObj = null;
	    for(int i = 0; i < requests.size() && !(requestObj instanceof DSRequest); i++) {
		    requestObj = requests.get(i);
	    }
	    if( requestObj instanceof DSRequest ) {
            String dsName = ((DSRequest)requestObj).getDataSourceName();
            // dsName may be null; in that case just skip this step
            if (dsName == null) {
                return jsTrans;
            }
            DataSource ds = ((DSRequest)requestObj).getDataSource();
            boolean freeDS = false;
            if (ds == null) {
                ds = DataSourceManager.getDataSource(dsName, (DSRequest)requestObj);
                freeDS = true;
            }
            // the DataSource may not be available
            if (ds == null) {
                return jsTrans;
            }
            
            try {
                jsTrans.setEnumTranslateStrategy(ds.getEnumTranslateStrategy());
                jsTrans.setEnumOrdinalProperty(ds.getEnumOrdinalProperty());
                jsTrans.setEnumConstantProperty(ds.getEnumConstantProperty());
            } finally {
                if (freeDS) DataSourceManager.freeDataSource(ds);
            }
        }
        return jsTrans;
    }
    
    /**
     * Encode parameters based on RFC 2231.
     * 
     * This currently does not support charset and language.  Values longer than
     * 78 characters are split into numbered continuations (name*0, name*1, ...).
     */
    public String encodeParameter(String name, String value) {

        // tspecials :=  "(" / ")" / "<" / ">" / "@" /
        //       "," / ";" / ":" / "\" / <">
        //       "/" / "[" / "]" / "?" / "="
        //       space, tab and braces also force quoting here
        Pattern tspecials = Pattern.compile("[<()@,;:/?={} >\"\\[\\]\\t\\\\]");
        Matcher matcher = tspecials.matcher(value);
        
        if (value.length() <= 78) {
            if (!matcher.find()) {
                return name + "=" + value;
            } else {
                return name + "=" + "\"" + value + "\"";            
            }
        }

        int counter = 0;       
        String returnVal = "";
        while (value.length() > 78) {
            String work = value.substring(0, 78);
            matcher.reset(work);
            if (matcher.find()) work = "\"" + work + "\"";
            
            if (counter > 0) returnVal += "; ";
            
            returnVal += name + "*" + counter + "=" + work;
            value = value.substring(78);
            counter++;
        }

        matcher.reset(value);
        if (matcher.find()) value = "\"" + value + "\"";
        
        if (counter > 0) returnVal += "; "; 
        returnVal += name + "*" + counter + "=" + value;
            
        return returnVal;
    }
        

    //-----------------------------------------------------------------------------------------

    /**
     * Writes the start of an HTML page that hands its content to an iframe transport: after
     * this comes the (textarea-quoted) result, then writeIframePostfix.  On load the page runs
     * jsCallback with the result in the variable "results".
     */
    public static void writeIframePrefix(Writer out, String customHTML, RequestContext context, String jsCallback) throws IOException {
        out.write("<HTML>\n");

        writeDocumentDomain(out, context); // Statement to set the domain if the app runs in multiple frames

        if (customHTML != null) {
            out.write(customHTML);
        }

        // the onload handler reads the results and runs the callback sent by the client, escaped
        // so that it stays inside the attribute
        out.write("<BODY ONLOAD='var results = document.formResults.results.value;"+DataTools.escapeHTML(jsCallback)+"'>"); 
        // padding before the results form
        out.write("<BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR>");
        out.write("<FORM name='formResults'><TEXTAREA readonly name='results'>\n"); 
    }

    /**
     * Ends a page started with writeIframePrefix.
     */
    public static void writeIframePostfix(Writer out) throws IOException {
        out.write("</TEXTAREA>");
        out.write("</FORM>\n");
        out.write("</BODY></HTML>");
    }

    private void iframeWrite(Writer out, boolean structured, Object data) throws IOException, UnconvertableException {
        writeIframePrefix(out, customHTML, context, jsCallback);
        if (structured) out.write(structuredRPCStart);
        
        JSTranslater jsTrans = new JSTranslater();
        jsTrans.quoteForTextArea();
        jsTrans.omitNullMapValues(omitNullMapValuesInResponse);
        jsTrans.enablePrettyPrinting(prettyPrintResponse);
        
        try {
            jsTrans = setEnumProperties(jsTrans);
        } catch (Exception e) {
            UnconvertableException uce = new UnconvertableException();
            uce.initCause(e);
            throw uce;
        }

        jsTrans.toJS(data, out);

        if (structured) out.write(structuredRPCEnd);

        writeIframePostfix(out);
    }

    String serverVersion = config.getString("iscVersionNumber");
    boolean devenv = config.getBoolean("devenv", false);

    private void parseRequest() throws Exception {
        
        if (!isRPC(this.context.request)) {
            throw new Exception("Non-RPC request ignored.");
        }

        String clientVersion = getClientVersion(context.request);
        if (!devenv && serverVersion != null && (clientVersion == null || !serverVersion.equals(clientVersion))) { 
            if (clientVersion == null) clientVersion = "pre-5.5b2";
            log.warn("client/server version mismatch.  Client is version: "+clientVersion+", server is version: "
                    +serverVersion+" - mixing different client/server versions is generally not supported."
                    +"  If you've installed a more recent client version, try clearing the browser cache and reloading the page.");
        }

        Map queryParamsMap = new HashMap();
        try {
            queryParamsMap = ServletTools.parseQueryString(context.request.getQueryString());
        } catch (Exception e) {
            log.error("caught exception parsing queryParams", e);
        }

        String rawTransactionData = (String)queryParamsMap.get("_transaction");
        if (rawTransactionData == null) {
            rawTransactionData = context.request.getParameter("_transaction");
        }
        if (rawTransactionData == null || rawTransactionData.equals("")) {
            // No transaction data: ask the client to retry the operation.

            Writer out = context.out();
            ServletTools.sendHTMLStart(out);

            log.warn("Detected zero-length IDA transaction, asking client to retry.");
            log.warn("Outputting extra debug information:");
            log.warn(context.getCookiesAsString());
            log.warn(context.getHeadersAsString());
            try {
                log.warn(context.getParamsAsString());
            } catch (Exception e) {
                log.warn("Couldn't log params", e);
            }

            writeDocumentDomain(out, context);
            out.write("<SCRIPT>");
            out.write("parent.isc.RPCManager.retryOperation(window.name);");
            out.write("</SCRIPT>");
            ServletTools.sendHTMLEnd(out);
            out.flush();
            context.response.flushBuffer();

            throw new ClientMustResubmitException("");
        }

        Object transactionData = null;

        if (rawTransactionData.trim().startsWith("{")) {
            transactionData = JSTranslater.instance().fromJS(rawTransactionData);
        } else {
            transactionData = XML.toDSRecords(new StringReader(rawTransactionData));
        }

        if (!(transactionData instanceof Map)) {
            throw new Exception("Invalid transaction format: " + (transactionData == null ? "null" : transactionData.getClass().getName()));
        }

        transaction = (Map)transactionData;

        jsCallback = (String)transaction.get("jscallback");

        transactionNum = transaction.get("transactionNum") == null ? null : Long.valueOf(transaction.get("transactionNum").toString());

        Object nullValuesHandling = transaction.get("omitNullMapValuesInResponse");
        if (nullValuesHandling != null) {
            this.omitNullMapValuesInResponse(DataTools.asBoolean(nullValuesHandling));
        }        

        Object operationData = transaction.get("operations");

        if (!(operationData instanceof List)) {
            throw new Exception("Invalid 'operations' format: " + (operationData == null ? "missing" : operationData.getClass().getName()));
        }

        List operations = (List)operationData;

        int requestNum = 0;
        log.debug("Processing " + operations.size() + " requests.");
        for (Iterator i = operations.iterator(); i.hasNext(); ) {
            requestNum++;
            Object payload = i.next();

            if (payload instanceof Map) {
                Map m = (Map)payload;
                if (m.get("appID") != null && m.get("operation") != null) {
                    // looks like we have a DSRequest here; rename "where" to "criteria"
                    Object criteria = m.remove("where");
                    if (criteria != null) m.put("criteria", criteria);
                    
                    DSRequest dsRequest = new DSRequest(m, this.context);
                    dsRequest.rpc = this;

                    // free data streams on execution only if the request is
                    // not configured to stream results back to the client
                    dsRequest.setFreeOnExecute(!dsRequest.shouldStreamResults());

                    // noNullUpdates: replace null values of text fields with empty strings
                    BasicDataSource ds = dsRequest.getDataSource() instanceof BasicDataSource ? (BasicDataSource)dsRequest.getDataSource() : null;
                    if (ds != null && DataTools.getBoolean(ds.getConfig(), "noNullUpdates")) {
                        for (Iterator keys = m.keySet().iterator(); keys.hasNext(); ) {
                            Object key = keys.next();
                            if (key.equals("criteria") || key.equals("values")) {
                                Map values = (Map)m.get(key);
                                for (Iterator vKeys = values.keySet().iterator(); vKeys.hasNext(); ) {
                                    String vKey = (String)vKeys.next();
                                    Object value = values.get(vKey);
                                    if (value != null) continue;
                                    DSField field = ds.getField(vKey);
                                    if (field != null && "text".equals(ds.getSimpleBaseType(field.getType()))) {
                                        values.put(vKey, "");
                                    }
                                }
                            }
                        }
                    }

                    // set the user id when authentication is enabled for this request
                    Boolean auth = (Boolean)context.request.getAttribute("_isc_authenticationEnabled");
                    if (Boolean.TRUE.equals(auth)) {
                        String user = Authentication.getUsername(context);
                        if(user != null) dsRequest.setUserId(user);
                    }

                    if (log.isDebugEnabled() && maxRequestDebugLength != 0) {
                        String payloadString = DataTools.prettyPrint(m);
                        if (maxRequestDebugLength > 0 && payloadString.length() > maxRequestDebugLength) {
                            payloadString = payloadString.substring(0, maxRequestDebugLength) +
                                            "....[truncated " + (payloadString.length() - maxRequestDebugLength ) + 
                                            "bytes - to change, set config param RPCManager.maxRequestDebugLength" +
                                            " to desired max bytes (in server.properties)" + 
                                            " - zero disables/negative value allows arbitrary length messages].";
                        }
                        log.debug("Request #" + requestNum + " (DSRequest) payload: " + payloadString);
                    }
                    addRequest(dsRequest);
                    continue;
                }
            }

            if (payload instanceof String) {
                if ("__ISC_NULL__".equals((String)payload)) {
                    payload = null;
                } else if ("__ISC_EMPTY_STRING__".equals((String)payload)) {
                    payload = "";
                }
            }
            
            if (log.isDebugEnabled() && maxRequestDebugLength != 0) {
                String payloadString = DataTools.prettyPrint(payload);
                if (maxRequestDebugLength > 0 && payloadString.length() > maxRequestDebugLength) {
                    payloadString = payloadString.substring(0, maxRequestDebugLength) +
                                    "....[truncated " + (payloadString.length() - maxRequestDebugLength ) + 
                                    "bytes - to change, set config param RPCManager.maxRequestDebugLength" +
                                    " to desired max bytes (in server.properties)" + 
                                    " - zero disables/negative value allows arbitrary length messages].";
                }                
                log.debug("Request #" + requestNum + " (RPCRequest) data: " + payloadString);
            }

            RPCRequest rpcRequest = new RPCRequest(payload, this.context);
            rpcRequest.rpc = this;
            addRequest(rpcRequest);
        }
    }
    //-----------------------------------------------------------------------------------------

    /**
     * Add an additional request.
     */

    public void addRequest(DSRequest req) {
        if (requests == null) requests = new ArrayList();
        requests.add(req);
    }

    /**
     * Add an additional request.
     */

    public void addRequest(RPCRequest req) {
        if (requests == null) requests = new ArrayList();
        requests.add(req);
    }

    //-----------------------------------------------------------------------------------------

    public Long getTransactionNum() {
        return this.transactionNum;
    }

    public static void processRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {

        RequestTimer requestTimer = new RequestTimer(request);

        RPCManager rpc = null;

        try {


            RequestContext.instance(request, response);
    
            // the client has been asked to resubmit if the transaction was empty
            try {
                rpc = new RPCManager(null, request, response);
            } catch (ClientMustResubmitException cmre) {
                return;
            }

            rpc.processRPCTransaction();
        }
        catch (Throwable e) {

            Logger.observeThread();
            log.error("Error processing RPC Request: ", Reflection.getRealTargetException(e));
    
            ServletTools.handleServletError(response, " top-level exception", e);
        }
        finally {

            requestTimer.stop();

            try {
                
                response.flushBuffer();
            }
            catch (IOException ioe) {
                // unrecoverable - caught here to allow processing to continue
            }
        }
    }

    /**
     * Process all requests in the queue and send responses on any success/failure
     */
    public void processRPCTransaction() throws Exception {

        log.info("Performing " + requestCount() + " operation(s)");

        for (Iterator i = getRequests().iterator(); i.hasNext(); ) {

            Object r = i.next();

            if (r instanceof RPCRequest) {
                RPCRequest rpcRequest = (RPCRequest)r;
                send(rpcRequest, rpcRequest.execute());
            } else {
                DSRequest dsRequest = (DSRequest)r;

                try {
                    send(dsRequest, dsRequest.execute());
                } catch (Exception e) {
                    // log the error and send a failure response for this request
                    Logger.observeThread();

                    try {
                        log.error("Error executing operation: " +
                            dsRequest.getOperation(), e);
                    } catch (Exception e1) {
                        // unrecoverable. caught here to allow processing to continue
                    }

                    sendFailure(dsRequest, e);
                }
            }
        }
    }

    
    
    /**
     *  List of datasources retrieved via this RPCManager instance, to be freed later.
     */
    private List dataSourcesToFree = new ArrayList();

    /**
     * Returns the dataSource with specified name.
     *
     * @param dsName name of the datasource to retrieve.
     * @return instance of the datasource we retrieved.
     */
    public DataSource getDataSource(String dsName) throws Exception {
        return getDataSource(dsName, null);
    }

    /**
     * Returns the dataSource with specified name, accounting for the associated DSRequest.
     *
     * @param dsName name of the data source to retrieve
     * @param dsRequest request passed on to the DataSourceManager; may be null
     * @return instance of the data source we retrieved
     */
    public DataSource getDataSource(String dsName, DSRequest dsRequest) throws Exception {
        DataSource ds = DataSourceManager.getDataSource(dsName, dsRequest);

        if (ds != null) {
            dataSourcesToFree.add(ds);
        }
        return ds;
    }


    /**
     * Frees all the dataSources we've allocated within this request.
     */
    public void freeDataSources() throws Exception {
        for (Iterator i = dataSourcesToFree.iterator(); i.hasNext(); ) {
            DataSourceManager.free((DataSource)i.next());
        }
    }


    //  *************************************************************************************

    /**
     * <p>Marks request processing as started, sets the currentDate (and, if not yet set,
     * transactionDate) template context entries, and applies the criteria and values of the
     * request's operationBinding to the DSRequest, evaluating each value as a Velocity
     * expression.
     */
    public void applyEarlierResponseValues(DSRequest dsReq) throws Exception {

        requestProcessingStarted = true;

        Date currentDate = new Date();
        addToTemplateContext("currentDate", currentDate);
        if (getFromTemplateContext("transactionDate") == null) {
            addToTemplateContext("transactionDate", currentDate);                                    
        }    

        DataSource ds = dsReq.getDataSource();
        if (ds == null) {
            return;
        }

        String opType = dsReq.getOperationType();
        String opId = dsReq.getOperationId();

        Map opBinding = ds.getOperationBinding(opType, opId);
        if (opBinding == null) return;

        Object criteriaObj = opBinding.get("criteria");
        Object valuesObj = opBinding.get("values");

        if (criteriaObj == null && valuesObj == null) return;
        
        Map params = Velocity.getStandardContextMap(dsReq);

        if (criteriaObj != null) {
            List criteria;
            if (criteriaObj instanceof List) {
                criteria = (List)criteriaObj;
            } else {
                criteria = new ArrayList ();
                criteria.add(criteriaObj);
            }
                
            for (Iterator i = criteria.iterator(); i.hasNext(); ) {
                Map map = (Map)i.next();
                String fieldName = (String)map.get("fieldName");
                String value = (String)map.get("value");
                if (fieldName == null || value == null) continue;
                Object evaluation = Velocity.evaluate(value, params);
                dsReq.addToCriteria(fieldName, evaluation);
            }
        }        

        if (valuesObj != null) {
            List values;
            if (valuesObj instanceof List) {
                values = (List)valuesObj;
            } else {
                values = new ArrayList ();
                values.add(valuesObj);
            }
                
            for (Iterator i = values.iterator(); i.hasNext(); ) {
                Map map = (Map)i.next();
                String fieldName = (String)map.get("fieldName");
                String value = (String)map.get("value");
                if (fieldName == null || value == null) continue;
                Object evaluation = Velocity.evaluate(value, params);
                dsReq.getValues().put(fieldName, evaluation);
            }
        }        
        
    }
    
    public DSResponse findResponse(String firstOrLast, String dsName, String opType) {

        // take the first element in the requests which doesn't have a
        // response yet as the DSRequest of this script
        DSRequest thisDSReq = null;
        for (Iterator i = requests.iterator(); i.hasNext(); ) {
            Object obj = i.next();
            if (obj instanceof DSRequest) {
                if (responseMap.get(obj) != null) continue;
                thisDSReq = (DSRequest)obj;
                break;
            }
        }
        if (thisDSReq == requests.get(0)) {
            log.debug("Transaction chaining invoked on first request, ignoring");
            return null;
        }
        int loop, stop;
        int inc = 0;
        if (!firstOrLast.equals("first")) {
            loop = requests.size()-1;
            inc = -1;
            stop = -1;
            // skip past this request; if it isn't found, nothing is searched
            for (; loop != stop; loop--) {
                Object dsReq = requests.get(loop);
                if (dsReq == thisDSReq) {
                    loop--;
                    break;
                }
            }
        } else {
            loop = 0;
            inc = 1;
            stop = requests.size();
        }
        for (; loop != stop; loop += inc) {
            Object obj = requests.get(loop);
            if (!(obj instanceof DSRequest)) continue;
            DSRequest dsReq = (DSRequest)obj;
            if ((dsName == null || dsName.equals(dsReq.getDataSourceName())) &&
                (opType == null || opType.equals(dsReq.getOperationType()))) {
                DSResponse dsResp = (DSResponse)responseMap.get(dsReq);
                if (dsResp == null) {
                    log.warn("Found null DSResponse mapped to valid-looking DSRequest when searching for " + firstOrLast + " operation " +
                             "on DataSource " + dsName + " with operation type " + opType + ". Maybe requests have been run out of order?");
                    return null;
                }
                return dsResp;
            }
        }
        log.warn("Could not find a suitable dsRequest searching for " + firstOrLast + " operation " +
                 "on DataSource " + dsName + " with operation type " + opType);
        return null;
    }

    public Object findResponseData(String firstOrLast, String dsName, String opType) {
        Object data = null;

        DSResponse dsResponse = findResponse(firstOrLast, dsName, opType);
        if (dsResponse != null) {
            data = dsResponse.getData();
        }

        if (data == null) {
            log.warn("Found null dsResponse.data when searching for " + firstOrLast + " operation " +
                     "on DataSource " + dsName + " with operation type " + opType + ". Looks like the " +
                     "operation does not return anything.");
            return null;
        }

        if (data instanceof List) {
            data = ((List)data).isEmpty() ? null : ((List)data).get(0);
        }    

        return data;
    }

    // Authentication and Role Management Support ------------------------------------------------------------------------

    /**
     *  Authenticated value - set by custom login processing.
     */
    private Boolean authenticated;

    /**
     * Returns whether or not we think this request is authenticated.<br>
     * This will be <code>null</code> unless {@link #setAuthenticated(boolean)} or
     * {@link #setAuthenticated(Boolean)} has been called.
     *
     * @return user authenticated for this request?
     */
    public Boolean getAuthenticated() {
        return authenticated;
    }


    /**
     *  Sets whether this request is authenticated.
     * 
     * @param authenticated boolean value indicating whether this request is authenticated
     */
    public void setAuthenticated(boolean authenticated) { 
        this.authenticated = new Boolean(authenticated);
    }

    /**
     * Sets whether or not we think this request is authenticated.<br>
     * Passing null clears the value.
     *
     * @param newValue new authentication value for this request
     */
    public void setAuthenticated(Boolean newValue) {
        authenticated = newValue;
    }

    /**
     *  The user's authenticated roles.
     */
    private List userRoles;
    
    /**
     * Returns the user roles for this request; null unless setUserRoles has been called.
     *
     * @return user's authenticated roles
     */
    public List getUserRoles() {
        return userRoles;
    }
    
    // *********************************************************************************************************

    /**
     * Store the user's authenticated roles for this request.  The roles are given as a
     * comma-separated String; each role is trimmed.
     *
     * @param rolesString comma-seperated String containing the roles returned as a result of a login processing
     */
    public void setUserRoles(String rolesString) {
        userRoles = new ArrayList();
        String[] roles = rolesString.split(",");
        for (int i = 0; i < roles.length; i++) {
            userRoles.add(roles[i].trim());
        }
    }

    /**
     * List version of setUserRoles.
     */
    public void setUserRoles(List rolesList) { 
        userRoles = rolesList;
    }

    /**
     * Keeps track of request attributes for the lifespan of the RPC manager.
     * getAttribute and setAttribute provide a way for validators to store information
     * within the RPCManager.
     */
    private Map attributes = new HashMap();

    /**
     * Retrieve an object equivalent to a HashMap key from the RPCManager attributes.
     * 
     * @param key the key for retrieval
     * @return Object from the Map indexed by the specified key
     */

    public Object getAttribute(String key) { 
        Object obj = attributes.get(key); 
        return obj;
    }

    /**
     * Set the identified attribute into the RPCManager attributes Map by key.
     * 
     * @param key the key of the datum to be put into the Map
     * @param value the value of the datum associated with the passed key
     */
    public void setAttribute(String key, Object value) { 
        attributes.put(key, value); 
    }

    /**
     *  Remove the identified attribute from the RPCManager attributes.
     * 
     *  @param key the key of the attribute to be removed from the attributes Map
     */
    public void removeAttribute(String key) { 
        attributes.remove(key);
    }

    /**
     * A set of callbacks that are registered with this RPCManager instance.
     * It contains objects implementing the RPCManagerCompletionCallback interface.
     */
    protected Set callbacks = new LinkedHashSet();

    /**
     * Registers a callback to be executed upon completion of the transaction.
     * 
     * @param callback the callback to register 
     */
    public void registerCallback(RPCManagerCompletionCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }
    
    // *****************************************************************************************************
    //     TRANSACTIONS 
    // *****************************************************************************************************

    /**
     *  Transaction policy.
     *
     *  Defaults to the RPCManager.transactionPolicy config setting.
     */
    protected int transactionPolicy = Config.getGlobal().getInt("RPCManager.transactionPolicy", 0);
    
    /**
     *  Request processing started.
     */
    protected boolean requestProcessingStarted = false;

    
    /**
     * Get the transaction policy
     */
    public int getTransactionPolicy() {
        return transactionPolicy;
    }

    
    /**
     * Sets the transaction policy 
     * 
     * @param tp TransactionPolicy
     *
     * @throws QueueAlreadyStartedException If the request queue has already
     *  been partially processed
     */
    public void setTransactionPolicy (int tp) throws QueueAlreadyStartedException {
        if (requestProcessingStarted) {
            throw new QueueAlreadyStartedException("Queue processing has started; transaction policy cannot be changed");
        } else {
            transactionPolicy = tp;
        }
    }
    
    /**
     * Returns whether the passed request or a request before it in the queue is an update.
     * 
     * @param req DSRequest to find in the requests array
     */
    public boolean requestQueueIncludesPriorUpdate(DSRequest req) {
        return _requestQueueIncludesPriorUpdate(req);
    }

    /**
     * Scans the request queue, returning whether it contains updates.
     * 
     * @return boolean indicating whether this queue includes any update requests
     */
    public boolean requestQueueIncludesUpdates() {
        // passing null checks the queue's entire contents
        return _requestQueueIncludesPriorUpdate(null);
    }
    
     /**
     * Checks the passed request, then iterates the queue up to the passed request,
     * returning true if any of these is a modification request.
     */
    private boolean _requestQueueIncludesPriorUpdate(DSRequest req) { 
        //first: check the passed request
        try { if (req.getDataSource().isModificationRequest(req)) return true;}
        catch (Exception e) {}
        
        for (Iterator i = requests.iterator(); i.hasNext();) {
            Object requestObj = i.next(); 

            if(requestObj.equals(req)) return false;
               
            if (requestObj instanceof DSRequest) {
                DSRequest request = (DSRequest)requestObj;
                try {
                    if (request.getDataSource().isModificationRequest(request)) {
                        return true;
                    }
		        } catch (Exception e) { }
            }
        }
        return false;
    }
       
    public void dumpResponseMap() {
        log.debug(this.responseMap);
    }
    
    private List associatedRequests = new ArrayList();

    /** @exclude */
    public void addAssociatedRequest(DSRequest request) {
        this.associatedRequests.add(request);
    }

}
