package com.belvenix.datasource;

/**
 * A REST client DataSource built on {@link RESTDataSource}: each operation goes through
 * {@link #processRequest(DSRequest, boolean, RESTDataSource.RESTRequestElements)}, which
 * subclasses override to guard or adjust the request, and the parsed reply of each call is
 * handed to {@link #onHttpResponseParsed}. The HTTP method, URL, headers, formats and templates
 * come from the definition's serverConfig as for RESTDataSource.
 * <p>
 * A server-side request carrying the attribute <code>skipExecution</code> (Boolean.TRUE) is
 * not sent: its response holds the request that would have been sent (method, URL, headers,
 * parameters, body and formats).
 */
public class RestConnector extends RESTDataSource {

    /** The request attribute that asks for the built request instead of its execution. */
    public static final String SKIP_EXECUTION_ATTRIBUTE = "skipExecution";

    protected DSResponse processRequest(DSRequest dsRequest) throws Exception {
        boolean skipExecution = !dsRequest.isClientRequest()
                && Boolean.TRUE.equals(dsRequest.getAttribute(SKIP_EXECUTION_ATTRIBUTE));
        return processRequest(dsRequest, skipExecution, null);
    }

    /**
     * Runs the operation: builds its request elements unless given, then sends them and returns
     * the reply as a DSResponse; with skipExecution, returns the elements as the response's data
     * without sending anything.
     */
    protected DSResponse processRequest(DSRequest dsRequest, boolean skipExecution, RESTRequestElements elements)
            throws Exception {
        if (elements == null) elements = buildRequestElements(dsRequest);
        if (skipExecution) {
            DSResponse dsResponse = new DSResponse(this);
            dsResponse.setData(elements.toMap());
            dsResponse.setSuccess();
            return dsResponse;
        }
        return sendRequest(dsRequest, elements);
    }
}
