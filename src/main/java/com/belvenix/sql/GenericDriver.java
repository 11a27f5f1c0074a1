package com.belvenix.sql;

import com.belvenix.log.Logger;

import java.util.List;

/**
 * Generic driver for databases that follow standard SQL: the GenericSQLDriver dialect, plus
 * paging with the standard OFFSET ... ROWS FETCH NEXT ... ROWS ONLY when
 * <code>sql.&lt;dbName&gt;.supportsSQLLimit</code> is set.
 */
public class GenericDriver extends GenericSQLDriver {

    private static Logger log = new Logger(GenericDriver.class.getName());

    public static SQLDriver instance(String dbName, SQLTable table) throws Exception {
        return new GenericDriver(dbName, table);
    }

    public static SQLDriver instance(String dbName) throws Exception {
        return new GenericDriver(dbName);
    }

    public GenericDriver(String dbName, SQLTable table) throws Exception {
        super(dbName, table);
    }

    public GenericDriver(String dbName) throws Exception {
        super(dbName);
    }

    public boolean supportsSQLLimit() {
        return config.getBoolean("sql." + dbName + ".supportsSQLLimit", false);
    }

    public String limitQuery(String query, long startRow, long batchSize, List outputColumns) {
        return query + " OFFSET " + startRow + " ROWS FETCH NEXT " + batchSize + " ROWS ONLY";
    }
}
