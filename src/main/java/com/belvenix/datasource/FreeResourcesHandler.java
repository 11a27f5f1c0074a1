package com.belvenix.datasource;

/**
 * An object that holds resources for the length of a DSRequest (connections, transactions,
 * pooled DataSource instances) and releases them when the request frees its resources.
 * Registered through {@link DSRequest#registerFreeResourcesHandler(FreeResourcesHandler)}.
 */
public interface FreeResourcesHandler {

    /**
     * Release the resources acquired on behalf of the given request.
     * @param req the request whose resources are being freed
     */
    public void freeResources(DSRequest req);
}
