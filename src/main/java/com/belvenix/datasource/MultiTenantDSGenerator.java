package com.belvenix.datasource;

/**
 * Support for multi-tenant DataSources: which tenant a request works for.
 */
public class MultiTenantDSGenerator {

    /**
     * The tenant id the request carries; null without a request or tenant.
     */
    public static String getRequestTenantId(DSRequest request) {
        if (request == null) return null;
        return request.getTenantId();
    }
}
