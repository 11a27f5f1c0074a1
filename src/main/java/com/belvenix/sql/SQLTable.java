package com.belvenix.sql;

import com.belvenix.base.Base;

import java.util.HashMap;
import java.util.Map;

/**
 * The database table behind an SQLDataSource: its name, the sequences of its sequence columns
 * (column name to sequence name, or "__default" for the derived name) and whether its column names
 * are always quoted.
 */
public class SQLTable extends Base {

    private String name;
    private Map sequences;
    private boolean quoteColumnNames;
    private boolean quoteTableName;

    public SQLTable(String name, Map sequences, boolean quoteColumnNames, boolean quoteTableName) {
        this.name = name;
        this.sequences = sequences == null ? new HashMap() : sequences;
        this.quoteColumnNames = quoteColumnNames;
        this.quoteTableName = quoteTableName;
    }

    public String getName() {
        return name;
    }

    /**
     * Column name to sequence name; "__default" stands for tableName_columnName.
     */
    public Map getSequences() {
        return sequences;
    }

    public boolean isQuoteColumnNames() {
        return quoteColumnNames;
    }

    /**
     * The table name as it is written in SQL: quoted with the driver's quote characters when the
     * DataSource sets quoteTableName or the name is no plain identifier (a space, a dash), otherwise
     * as declared.
     */
    public String getNameQuotedIfNecessary(SQLDataSource ds) {
        boolean necessary = quoteTableName || !name.matches("[A-Za-z_][A-Za-z0-9_$.]*");
        if (!necessary || ds == null || ds.getDriver() == null) return name;
        SQLDriver driver = ds.getDriver();
        return driver.openQuote() + name.replace(driver.closeQuote(), driver.closeQuote() + driver.closeQuote())
                + driver.closeQuote();
    }

    public String toString() {
        return name;
    }
}
