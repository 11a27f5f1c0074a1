package com.belvenix.examples;

import com.belvenix.auth.Authentication;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;

import java.util.List;
import java.util.Map;

/**
 * This class executes an updateUser.
 */
public class SecureAppUserDMI {
    /**
     * Performs an update
     * @param dsRequest the request
     * @return data on success, errors on failure
     * @throws Exception in the event of an error
     */
    public DSResponse update(DSRequest dsRequest) throws Exception {
        DSResponse response = dsRequest.execute();
        
        // Store the updated record as the authenticated user.  The response data is assumed to be
        // either a single Map or a List of Maps; for a List only the first record is used.
        Object rawData = response.getData();
        Map data;
        if (rawData instanceof List) {
            // an update that matched no record answers an empty List
            data = ((List) rawData).isEmpty() ? null : (Map)((List) rawData).get(0);
        } else {
            data = (Map) rawData;
        }
        // The user is replaced after execute returns, so the stored user reflects the record the
        // update produced rather than the submitted values; without a record the user stays.
        if (data != null) Authentication.setUser(dsRequest.getRequestContext(), data);

        return response;
    }
}
