/*
 * Reissues the incoming request as an "update" on the same data source under the "updateMultiple"
 * operationId, copying its values and, when present, adding its "foo" value as criteria, then
 * returns that update's response.
 */
package com.belvenix.examples.server;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;

public class WorldOperations {

    public DSResponse updateWithFooParameter(DSRequest request) throws Exception {
        DSRequest updateRequest = new DSRequest(request.getDataSourceName(), "update", request.getRPCManager());
        // Run the update through the special "updateMultiple" operationId.
        updateRequest.setOperationId("updateMultiple");
        updateRequest.setValues(request.getValues());

        // A null "foo" adds no criterion.
        Object foo = request.getFieldValue("foo");
        if (foo != null)
            updateRequest.setCriteria("foo", foo);

        DSResponse updateResponse = updateRequest.execute();
        return updateResponse;
    }
}
