package com.belvenix.scheduler;

import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.sql.DBSandbox;
import com.belvenix.sql.SQLDataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The database sandboxes that report schedules live in, seen through {@link DBSandbox}: which
 * database a schedule DataSource is bound to, which sandbox of it is in effect for the current
 * thread, request or session, which sandboxes exist, and entering or leaving one on this thread
 * (the scheduler's start-up restore and the delivery job run outside any request).
 */
public class ReportScheduleSandboxes {

    /**
     * The database the DataSource is bound to: its <code>dbName</code>, else for an SQL
     * DataSource the default database it uses; null for a DataSource with no database.
     */
    public static String dbNameOf(DataSource ds) {
        if (ds == null) {
            return null;
        }
        String dbName = ds.getProperty("dbName");
        if (dbName == null && ds instanceof SQLDataSource) {
            dbName = ((SQLDataSource) ds).getDBName();
        }
        return dbName;
    }

    /** The database of the DataSource of that ID, borrowed and freed here. */
    static String dbNameOf(String dsId) throws Exception {
        boolean rcsActive = DataSourceManager.isActiveRCSOpen();
        DataSource ds = DataSourceManager.getDataSource(dsId);
        try {
            return dbNameOf(ds);
        } finally {
            if (!rcsActive) {
                DataSourceManager.freeDataSource(ds);
            }
        }
    }

    /** The sandbox of the database in effect now (thread, then request, then session), or null. */
    public static String current(String dbName) {
        return DBSandbox.getPrevailingSandboxName(dbName);
    }

    /** Whether sandboxes are enabled for the database. */
    public static boolean isEnabled(String dbName) {
        return DBSandbox.isEnabled(dbName);
    }

    /** The names of the database's sandboxes. */
    public static List<String> list(String dbName) throws Exception {
        List<String> names = new ArrayList<String>();
        for (DBSandbox sandbox : DBSandbox.listSandboxes(dbName)) {
            names.add(sandbox.getSandboxName());
        }
        return names;
    }

    /** Make the sandbox the one this thread works in for the database, until {@link #leave}. */
    public static void enter(String dbName, String sandboxName) {
        DBSandbox.setThreadSandbox(new DBSandbox(dbName, sandboxName));
    }

    /** Drop this thread's sandbox for the database. */
    public static void leave(String dbName) {
        DBSandbox.clearThreadSandbox(dbName);
    }
}
