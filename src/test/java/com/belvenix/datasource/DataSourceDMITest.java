package com.belvenix.datasource;

import com.belvenix.base.ISCInit;
import com.belvenix.rpc.RPCManager;
import com.belvenix.servlet.RequestContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Which method of an operation binding's server object DataSourceDMI calls, and with which
 * arguments. No server runs, so the request has no RPCManager and no RequestContext.
 */
public class DataSourceDMITest {

    /** The server object: each method reports its name and what it received. */
    public static class Target {
        public List<Object> fetch(Map criteria, DSRequest request, RPCManager rpc, RequestContext context, DataSource ds) {
            return report("fetch", criteria, request.getOperationType(), rpc, context, ds.getName());
        }
        public List<Object> change(DSRequest request, Map values) {
            return report("change", values);
        }
        public List<Object> byId(DSRequest request) {
            return report("byId", request.getOperationId());
        }
        public DSResponse own(DataSource ds) {
            DSResponse response = new DSResponse(ds);
            response.setStatus(DSResponse.STATUS_VALIDATION_ERROR);
            return response;
        }
        static List<Object> report(Object... items) {
            List<Object> list = new ArrayList<Object>();
            for (Object item : items) list.add(item);
            return list;
        }
    }

    static DataSource ds;

    @BeforeAll
    public static void load() throws Exception {
        ISCInit.go();
        String target = "<serverObject className=\"" + Target.class.getName() + "\"/>";
        ds = DataSource.fromXML("<DataSource ID=\"dmiRules\"><fields><field name=\"id\" type=\"integer\" primaryKey=\"true\"/>"
            + "<field name=\"name\" type=\"text\"/></fields><operationBindings>"
            + "<operationBinding operationType=\"fetch\">" + target + "</operationBinding>"
            + "<operationBinding operationType=\"update\" serverMethod=\"change\">" + target + "</operationBinding>"
            + "<operationBinding operationType=\"custom\" operationId=\"methodName_byId\">" + target + "</operationBinding>"
            + "<operationBinding operationType=\"custom\" operationId=\"own\" serverMethod=\"change\">"
            + "<serverObject className=\"" + Target.class.getName() + "\" methodName=\"own\"/></operationBinding>"
            + "<operationBinding operationType=\"remove\">" + target + "</operationBinding>"
            + "<operationBinding operationType=\"add\" serverMethod=\"missing\">" + target + "</operationBinding>"
            + "</operationBindings></DataSource>");
    }

    static DSResponse run(String operationType, String operationId, Map<String, Object> criteria, Map<String, Object> values)
            throws Exception {
        DSRequest request = new DSRequest(ds, operationType);
        if (operationId != null) request.setOperationId(operationId);
        request.setCriteria(criteria);
        if (values != null) request.setValues(values);
        return DataSourceDMI.execute(request, null, null);
    }

    @Test
    public void choosesTheMethodAndMatchesItsArgumentsByType() throws Exception {
        // no method named: the operationType; Map gets the criteria, absent context objects null
        DSResponse fetched = run("fetch", null, Map.of("name", "x"), null);
        assertEquals(DSResponse.STATUS_SUCCESS, fetched.getStatus());
        assertEquals(Target.report("fetch", Map.of("name", "x"), "fetch", null, null, "dmiRules"), fetched.getData());
        // serverMethod names it; Map gets the values when there are values
        assertEquals(Target.report("change", Map.of("id", 1, "name", "y")),
            run("update", null, Map.of("id", 1), Map.of("id", 1, "name", "y")).getData());
        // an operationId methodName_X names X
        assertEquals(Target.report("byId", "methodName_byId"), run("custom", "methodName_byId", Map.of(), null).getData());
        // the serverObject's methodName wins over serverMethod, and a returned DSResponse is kept
        assertEquals(DSResponse.STATUS_VALIDATION_ERROR, run("custom", "own", Map.of(), null).getStatus());
    }

    @Test
    public void fallsBackOrFailsWhenTheMethodIsMissing() throws Exception {
        // a method implied by the operationType that does not exist leaves the built-in operation to run
        assertNull(run("remove", null, Map.of("id", 1), null));
        // a method named explicitly must exist
        Exception e = assertThrows(Exception.class, () -> run("add", null, Map.of(), Map.of("id", 2)));
        assertTrue(e.getMessage().contains("missing"), e.getMessage());
    }
}
