/*
 * Adapts the inherited DB2 dialect to DB2 for i by overriding only paging and identity retrieval.
 * The factories and both constructors pass straight to DB2Driver, supportsSQLLimit always reports
 * true, and limitQuery appends an offset-fetch clause to the finished query.
 */
package com.belvenix.sql;

import com.belvenix.log.Logger;

import java.util.List;

/**
 * SQLDriver for DB2 for i (iSeries): the DB2 dialect, with paging by OFFSET ... FETCH FIRST and
 * the identity value read through SYSIBM.SYSDUMMY1.
 */
public class DB2iSeriesDriver extends DB2Driver {

    private static Logger log = new Logger(DB2iSeriesDriver.class.getName());

    public static SQLDriver instance(String dbName, SQLTable table) throws Exception {
        return new DB2iSeriesDriver(dbName, table);
    }

    public static SQLDriver instance(String dbName) throws Exception {
        return new DB2iSeriesDriver(dbName);
    }

    public DB2iSeriesDriver(String dbName, SQLTable table) throws Exception {
        super(dbName, table);
    }

    public DB2iSeriesDriver(String dbName) throws Exception {
        super(dbName);
    }

    public boolean supportsSQLLimit() {
        return true;
    }

    public String limitQuery(String query, long startRow, long batchSize, List outputColumns) {
        // The clause goes at the very end of the query, so startRow 40 and batchSize 20 give "...
        // OFFSET 40 ROWS FETCH FIRST 20 ROWS ONLY".
        return query + " OFFSET " + startRow + " ROWS FETCH FIRST " + batchSize + " ROWS ONLY";
    }

    public String getLastSequenceQuery() {
        return "SELECT IDENTITY_VAL_LOCAL() FROM SYSIBM.SYSDUMMY1";
    }
}
