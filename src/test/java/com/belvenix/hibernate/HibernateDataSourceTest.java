/*
 * Drives the hbEmployees DataSource through DSRequest.execute. HibernateFixture.employees first
 * empties the Employee table and then seeds it, so each test starts from known rows. fetch()
 * asserts a successful status and returns the records, and names() reduces those records to their
 * name values in order. The queue test uses operation() and runQueue() to build a browser-style
 * transaction and hand it to IDACall, then checks the outcome with ordinary fetches.
 */
package com.belvenix.hibernate;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.js.JSTranslater;
import com.belvenix.rpc.RPCManager;
import com.belvenix.servlet.IDACall;
import com.belvenix.test.ServletDoubles;
import com.belvenix.util.DataTools;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 1: a serverType="hibernate" DataSource (hbEmployees over the Map-mode entity Employee) runs
 * fetch with criteria and sort, add, update and remove through DSRequest.execute, persisted by
 * Hibernate in HSQLDB; the requests of a queue run as IDACall runs them share one transaction.
 */
public class HibernateDataSourceTest {

    @BeforeAll
    static void start() throws Exception {
        HibernateFixture.start();
    }

    /**
     * A null textMatchStyle leaves the request's default in place. sortBy is a field name, with a
     * leading '-' for descending, or null.
     */
    private static List fetch(Map criteria, String textMatchStyle, Object sortBy) throws Exception {
        DSRequest req = new DSRequest("hbEmployees", "fetch");
        req.setCriteria(criteria);
        if (textMatchStyle != null) req.setTextMatchStyle(textMatchStyle);
        req.setSortBy(sortBy);
        DSResponse resp = req.execute();
        assertEquals(DSResponse.STATUS_SUCCESS, resp.getStatus());
        return resp.getDataList();
    }

    private static List names(List records) {
        Object[] names = new Object[records.size()];
        for (int i = 0; i < names.length; i++) names[i] = ((Map) records.get(i)).get("name");
        return Arrays.asList(names);
    }

    @Test
    void fetchAddUpdateRemove() throws Exception {
        HibernateFixture.employees("Ann", "R&D", 5000.0, "Bob", "Sales", 4000.0,
                                   "Cyd", "R&D", 6000.0, "Dan", "Support", 3000.0);
        DataSource ds = DataSource.forName("hbEmployees", null);
        assertTrue(ds instanceof HibernateDataSource);
        assertEquals("hibernate", ds.getType());

        // criteria (simple, substring) and sort, descending
        Map criteria = new HashMap();
        // With substring matching, 'r&' matches only R&D, so Ann and Cyd come back, with Cyd
        // (6000) ahead of Ann (5000) under '-salary'.
        criteria.put("department", "r&");
        assertEquals(Arrays.asList("Cyd", "Ann"), names(fetch(criteria, "substring", "-salary")));

        // AdvancedCriteria and paging
        Map advanced = new HashMap();
        advanced.put("_constructor", "AdvancedCriteria");
        advanced.put("operator", "and");
        // Salary at least 4000 keeps Ann, Bob and Cyd, and the case-insensitive not-equal on 'cyd'
        // drops Cyd, leaving Ann and Bob.
        advanced.put("criteria", Arrays.asList(
                Map.of("fieldName", "salary", "operator", "greaterOrEqual", "value", 4000),
                Map.of("fieldName", "name", "operator", "iNotEqual", "value", "cyd")));
        assertEquals(Arrays.asList("Ann", "Bob"), names(fetch(advanced, null, "name")));
        DSRequest paged = new DSRequest("hbEmployees", "fetch");
        paged.setSortBy("name");
        // Rows 1 to 3 of Ann, Bob, Cyd, Dan are Bob and Cyd, so the end row is exclusive, while
        // totalRows still counts all 4.
        paged.setStartRow(1);
        paged.setEndRow(3);
        DSResponse page = paged.execute();
        assertEquals(Arrays.asList("Bob", "Cyd"), names(page.getDataList()));
        assertEquals(4, page.getTotalRows());

        // an operation binding's own HQL, its parameter taken from the criteria
        DSRequest custom = new DSRequest("hbEmployees", "fetch");
        custom.setOperationId("highEarners");
        // The criterion value is a string. The expected Cyd then Ann means that Ann, at exactly
        // 5000, is included and the order is salary descending.
        custom.setCriteria(new HashMap(Map.of("salary", "5000")));
        assertEquals(Arrays.asList("Cyd", "Ann"), names(custom.execute().getDataList()));

        // add: the identity column assigns the key
        DSRequest add = new DSRequest("hbEmployees", "add");
        // The values arrive as strings. The added record comes back with salary as the number
        // 4500.0 and with employeeId assigned.
        add.setValues(new HashMap(Map.of("name", "Eve", "department", "Sales", "salary", "4500")));
        Map added = (Map) add.execute().getDataList().get(0);
        Object id = added.get("employeeId");
        assertNotNull(id);
        assertEquals(4500.0, ((Number) added.get("salary")).doubleValue());

        // update by primary key
        DSRequest update = new DSRequest("hbEmployees", "update");
        update.setCriteria(new HashMap(Map.of("employeeId", id)));
        // Only department changes. The key in both criteria and values picks the row, and
        // affectedRows reports that one row.
        update.setValues(new HashMap(Map.of("employeeId", id, "department", "R&D")));
        DSResponse updated = update.execute();
        assertEquals(1, updated.getAffectedRows());
        assertEquals(Arrays.asList("Ann", "Cyd", "Eve"), names(fetch(new HashMap(Map.of("department", "R&D")), "exact", "name")));

        // remove by primary key
        DSRequest remove = new DSRequest("hbEmployees", "remove");
        remove.setCriteria(new HashMap(Map.of("employeeId", id)));
        assertEquals(1, remove.execute().getAffectedRows());
        // After the remove, only the four seeded rows are left.
        assertEquals(4, fetch(new HashMap(), null, null).size());
        assertTrue(fetch(new HashMap(Map.of("name", "Eve")), "exact", null).isEmpty());
    }

    @Test
    void pagedFetchesReportTheRowsBeyondThePage() throws Exception {
        HibernateFixture.employees("Ann", "R&D", 5000.0, "Bob", "Sales", 4000.0, "Cyd", "R&D", 6000.0);

        // a count-only request from row zero
        DSRequest countOnly = new DSRequest("hbEmployees", "fetch");
        // Start and end row both 0 ask for no records, yet totalRows still reports all 3.
        countOnly.setStartRow(0);
        countOnly.setEndRow(0);
        DSResponse count = countOnly.execute();
        assertTrue(count.getDataList().isEmpty());
        assertEquals(3, count.getTotalRows());

        // the first, full page of an operation binding's own HQL
        DSRequest custom = new DSRequest("hbEmployees", "fetch");
        custom.setOperationId("highEarners");
        custom.setCriteria(new HashMap(Map.of("salary", "5000")));
        custom.setStartRow(0);
        // A one-row page of the custom HQL returns Cyd. totalRows above 1 shows that the count
        // covers rows beyond the page, not only those returned.
        custom.setEndRow(1);
        DSResponse page = custom.execute();
        assertEquals(Arrays.asList("Cyd"), names(page.getDataList()));
        assertTrue(page.getTotalRows() > 1, "totalRows " + page.getTotalRows());
    }

    @Test
    void queueRequestsShareOneTransaction() throws Exception {
        HibernateFixture.employees("Ann", "R&D", 5000.0);

        // the second request fails, so the add of the first is rolled back with the queue
        runQueue(operation("add", DataTools.buildMap("name", "Fay", "department", "Sales")),
                 operation("update", DataTools.buildMap("department", "Sales")));
        // The update gives no employeeId and fails, and Fay's add, in the same transaction, must
        // then be absent.
        assertTrue(fetch(new HashMap(Map.of("name", "Fay")), "exact", null).isEmpty());

        // both adds are committed when the queue succeeds
        runQueue(operation("add", DataTools.buildMap("name", "Fay", "department", "Sales")),
                 operation("add", DataTools.buildMap("name", "Gus", "department", "Sales")));
        // Both adds were committed, and the seed has only Ann in R&D, so Fay and Gus are the only
        // Sales rows.
        assertEquals(Arrays.asList("Fay", "Gus"), names(fetch(new HashMap(Map.of("department", "Sales")), "exact", "name")));
    }

    private static Map operation(String operationType, Map values) {
        // Builds one operation in the client's shape; the operation name joins the DataSource ID
        // and the type, for example hbEmployees_add.
        return DataTools.buildMap("appID", "builtinApplication", "operation", "hbEmployees_" + operationType,
                "operationConfig", DataTools.buildMap("dataSource", "hbEmployees", "operationType", operationType),
                "values", values);
    }

    /** The operations sent as one queue, as a browser sends them, and run the way IDACall runs them. */
    private static void runQueue(Map... operations) throws Exception {
        // The queue is written as strict JSON, the text a browser sends, and is wrapped in servlet
        // doubles whose response goes to an in-memory stream that is never read.
        String transaction = JSTranslater.strict().toJS(DataTools.buildMap("transactionNum", 1,
                "operations", new ArrayList(Arrays.asList(operations))));
        RPCManager rpc = new RPCManager(ServletDoubles.rpcRequest(transaction),
                ServletDoubles.rpcResponse(new ByteArrayOutputStream()));
        new IDACall().processRPCTransaction(rpc, null);
    }
}
