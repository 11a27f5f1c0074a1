/*
 * Runs SQL DataSource operations in the test process against a live database, either one at a time
 * as a DSRequest or as a queued client transaction handed to an RPCManager through servlet
 * doubles. create must run first: it initialises the framework, points project.datasources at
 * webapp/shared/ds and runs the setup SQL, and restore puts the saved setting back after all
 * tests.
 */
package com.belvenix.sql;

import com.belvenix.base.Config;
import com.belvenix.base.ISCInit;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.rpc.RPCManager;
import com.belvenix.test.ServletDoubles;

import org.junit.jupiter.api.AfterAll;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

/**
 * The SQL DataSource's jobs run in-process on a database server through its driver: single
 * operations as DSRequests, queues through an RPCManager reading the client's _transaction.
 */
abstract class SQLDriverJobs extends SQLDataSourceJobs {

    /**
     * Holds project.datasources as it was before create changed it; it is null until create runs,
     * and restore writes back whatever it holds.
     */
    private static Object savedLocation;

    /** Finds the shipped DataSources; drops and creates their tables. */
    static void create(String dbName, String... statements) throws Exception {
        ISCInit.go();
        savedLocation = Config.getGlobal().get("project.datasources");
        Config.getGlobal().put("project.datasources", new File("webapp/shared/ds").getAbsolutePath());
        Connection conn = SQLConnectionManager.getConnection(dbName);
        try (Statement s = conn.createStatement()) {
            // Each statement commits on its own, so the tables and rows are visible to any later
            // connection.
            conn.setAutoCommit(true);
            for (String sql : statements) s.execute(sql);
        } finally {
            // Returns the connection even when a statement fails; the exception still propagates.
            SQLConnectionManager.free(conn);
        }
    }

    @AfterAll
    static void restore() {
        Config.getGlobal().put("project.datasources", savedLocation);
    }

    Map run(Map op) throws Exception {
        // Only keys present in op are copied, so an absent key leaves the DSRequest's default; row
        // numbers accept any Number, e.g. an Integer 2 becomes endRow 2L.
        DSRequest req = new DSRequest((String) op.get("dataSource"), (String) op.get("operationType"));
        if (op.get("operationId") != null) req.setOperationId((String) op.get("operationId"));
        if (op.get("criteria") != null) req.setCriteria(op.get("criteria"));
        if (op.get("values") != null) req.setValues(op.get("values"));
        if (op.get("oldValues") != null) req.setOldValues((Map) op.get("oldValues"));
        if (op.get("textMatchStyle") != null) req.setTextMatchStyle((String) op.get("textMatchStyle"));
        if (op.get("sortBy") != null) req.setSortBy(op.get("sortBy"));
        if (op.get("startRow") != null) req.setStartRow(((Number) op.get("startRow")).longValue());
        if (op.get("endRow") != null) req.setEndRow(((Number) op.get("endRow")).longValue());
        if (op.get("groupBy") != null) req.setGroupBy((List) op.get("groupBy"));
        if (op.get("summaryFunctions") != null) req.setSummaryFunctions((Map) op.get("summaryFunctions"));
        DSResponse resp;
        try {
            resp = req.execute();
        } catch (Exception e) {
            // A failing execute becomes a failure response carrying the exception text, so callers
            // compare it like any other result.
            return Map.of("status", DSResponse.STATUS_FAILURE, "data", String.valueOf(e));
        }
        // Map.of rejects null values, hence the empty list when there is no data.
        return Map.of("status", resp.getStatus(), "data", resp.getData() == null ? List.of() : resp.getData(),
                "startRow", resp.getStartRow(), "endRow", resp.getEndRow(), "totalRows", resp.getTotalRows(),
                "affectedRows", resp.getAffectedRows());
    }

    List<Map> queue(List<Map> operations) throws Exception {
        ServletDoubles.Request request = ServletDoubles.Request.post("/svc/IDACall?isc_rpc=1&isc_v=&isc_xhr=1", null,
                "_transaction", transaction(operations));
        ServletDoubles.Response response = new ServletDoubles.Response();
        new RPCManager(request.http, response.http).processRPCTransaction();
        // Flushes the writer so everything the RPCManager wrote is in the body before the
        // inherited parseAnswers reads the answers.
        response.getWriter().flush();
        return parseAnswers(response.body.toString());
    }
}
