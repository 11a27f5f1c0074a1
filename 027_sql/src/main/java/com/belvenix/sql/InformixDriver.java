/*
 * Adapts the generic SQL driver to Informix: it rewrites paged SELECTs with SKIP/FIRST, maps
 * formula function names and column types to Informix forms, escapes literals, and recovers SERIAL
 * key values after an insert. saveGeneratedKeys either defers to the superclass's JDBC
 * generated-key handling or calls getSerial8/getSerial on the statement through reflection, and
 * stores the result on the request with setLastPrimaryKeys. fetchLastPrimaryKeys does not query
 * the database: it returns the keys already present, or fails if a sequence value is still
 * missing.
 */
package com.belvenix.sql;

import com.belvenix.base.Reflection;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSFieldFormula;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.log.Logger;

import java.lang.reflect.Method;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class InformixDriver extends SQLDriver {
	
private static Logger log = new Logger(InformixDriver.class.getName());

public InformixDriver(String dbName, SQLTable table) throws Exception {
    super(dbName, table);
}

/**
 * Requires server version 11.5 or later: 12.x and 11.5 pass, while 11.4 fails.
 */
public boolean supportsRegexp() throws Exception {
    return (getDatabaseMajorVersion() > 11)
        || (getDatabaseMajorVersion() == 11
            && getDatabaseMinorVersion() >= 5);
}

public boolean supportsSQLLimit() {
    return true;
}
public String limitQuery(String q, long startRow, long batchSize,
                         List outputColumns, String baseOrderClause,
                         String computedOrderClause,
                         DSRequest req, List dataSources,
                         Map context) {
    
    /*
    Instead of:
      SELECT TOP 100 * FROM table where...
    Informix uses:
      SELECT SKIP 100 FIRST 10 * FROM table WHERE ...

    The computed order clause is appended to the end of the query, and the
    SKIP/FIRST paging clause is inserted right after the leading SELECT
    */
    
    if (computedOrderClause != null && computedOrderClause.trim().length() > 0) {
        // Because && binds tighter than ||, this treats an existing ORDER BY as present when the
        // base clause is non-blank and is either not the "$defaultOrderClause" placeholder or is
        // the placeholder with a non-blank default in the context. In that case the computed
        // clause joins it after a comma instead of opening a new ORDER BY.
        if (baseOrderClause != null &&
            baseOrderClause.trim().length() != 0 && (
            !"$defaultOrderClause".equals(baseOrderClause) ||
            context.get("defaultOrderClause") != null &&
            ((String) context.get("defaultOrderClause")).trim().length() != 0))
            q = q + ", ";
        else
            q = q + " ORDER BY ";
        q = q + computedOrderClause;
    }
    
    // Compares the first six characters case-insensitively, so a query with leading whitespace or
    // another keyword is returned unpaged.
    String selectToken = q.substring(0, "SELECT".length());
    if (!"SELECT".equalsIgnoreCase(selectToken)) {
        // not a plain SELECT statement - return it without paging
        return q;
    }
    // Example: "SELECT a FROM t" with startRow 20 and batchSize 10 becomes "SELECT SKIP 20 FIRST
    // 10 a FROM t", because the remainder keeps its own leading space.
    return "SELECT SKIP " + startRow + " FIRST " + batchSize + q.substring("SELECT".length());
}

public Map fetchLastPrimaryKeys(Map primaryKeysPresent, List sequencesNotPresent, SQLDataSource ds, DSRequest req) throws Exception {
    
    log.debug("fetchLastRow data - primaryKeysPresent: " + primaryKeysPresent.toString() + "sequencesNotPresent: " + sequencesNotPresent.toString());
    
    // only one SERIAL primaryKey can be handled
    if (sequencesNotPresent.size() > 1) {
        throw new Exception("Informix can't handle more than one SERIAL primaryKey");
    }
    
    Statement sqlStatement = null;
    // Fails only when neither a driver connection nor a request is available.
    if (dbConnection == null && req == null) {
        throw new Exception("no connection exists for last row fetch");
    }
    
    Map primaryKeys = primaryKeysPresent;
    // After the size check above, at most one name can be here. Any entry means no sequence value
    // was captured (for example by saveGeneratedKeys), so the call throws instead of looking the
    // value up.
    if (!sequencesNotPresent.isEmpty()) {
        String sequenceName = (String) sequencesNotPresent.get(0);
        throw new Exception("Sequence value missing for field " + sequenceName);
    }
    
    return primaryKeys;
}

/**
 * Counts primary key fields whose type is "sequence". Only when exactly one exists does it look
 * for a generated value; with zero or several it returns without setting keys.
 */
public void saveGeneratedKeys(Statement s, DSRequest req) throws Exception {
    SQLDataSource ds = (SQLDataSource) req.getDataSource();
    List pkNames = ds.getPrimaryKeys();
    String pkName = null;
    int count = 0;
    for (Iterator i = pkNames.iterator(); i.hasNext();) {
        DSField pk = ds.getField((String) i.next());
        if ("sequence".equals(pk.getType())) {
            count++;
            pkName = pk.getName();
        }   
    }
    
    if (count != 1)
        return;
    else {
        
        // When JDBC generated keys are unavailable, the value is read from vendor methods on the
        // statement, found by name at runtime.
        if (!supportsGetGeneratedKeys(s.getConnection(), req.getDataSource())) {
            Method method = null;
            // see if there's a getSerial8() method on the statement - if so, call it
            try {
                // A NoSuchMethodException is swallowed, leaving method null, which the check below
                // turns into a warning and an early return.
                method = Reflection.findMethod(s, "getSerial8");
            } catch (NoSuchMethodException e) {}
            if (method == null) {
                log.warn("Unable to retrieve last inserted PK value - Statement of class " +
                    s.getClass().getName() + " does not implement a getSerial8() method");
                return;
            }
            
            Object obj = method.invoke(s);
            // A null or zero from getSerial8 triggers the getSerial fallback. parseLong on
            // toString reads either an Integer or a Long.
            if (obj == null || Long.parseLong(obj.toString()) == 0L) {
                // no usable value - fall back to the getSerial() method
                method = null;
                try {
                    method = Reflection.findMethod(s, "getSerial");
                } catch (NoSuchMethodException e) {} 
                
                if (method == null) {
                    log.warn("Unable to retrieve last inserted PK value - Statement of class " +
                        s.getClass().getName() + " does not implement a getSerial() method");
                    return;
                }
                
                obj = method.invoke(s);
            }
            
            if (obj == null) {
                log.warn("Unable to retrieve last inserted PK value - both getSerial8() and " +
                    "getSerial() returned null");
                return;
            }
            // Only Integer or Long results are accepted. Any other type is logged and the keys are
            // left unset.
            if (!(obj instanceof Integer) && !(obj instanceof Long)) {
                log.warn("Unable to retrieve last inserted PK value - either getSerial8() or " +
                "getSerial() returned a " + obj.getClass().getName() +", expected an Integer or " +
                "a Long");
                      return;
            }
            
            long value = Long.parseLong(obj.toString()); // works whether is a Long or an Integer
            if (value == 0L) {
                log.warn("Unable to retrieve last inserted PK value - either getSerial8() or " +
                "getSerial() returned 0, which is a special value meaning 'there was a " +
                "problem'");
                return;
            }
            
            // Holds a single entry, such as {"id": 42L}, naming the one sequence key found above.
            Map primaryKeys = new HashMap();
            primaryKeys.put(pkName, value);
            req.setLastPrimaryKeys(primaryKeys);
        } else {
            // can use generated keys 
            super.saveGeneratedKeys(s, req);       
        }    
    }
    
    
    
}

public boolean supportsNativeReplace() {
    return false;
}

/**
 * Example: column "name", remap "n", table "t" gives t.<escaped name> AS n. A remap equal to the
 * column name adds no alias, and the table name is not escaped.
 */
public String sqlOutTransform(String columnName, String remapName, String tableName) throws Exception {
    String output = escapeColumnName(columnName);

    if (tableName != null) {
        output = tableName + "." + output;
    }
    if (remapName != null && !columnName.equals(remapName)) {
        output = output + " AS " + remapName;
    }

    return output;
}

/**
 * Rewrites generic formula function names to their Informix equivalents one at a time, in the
 * order listed. Each call receives the output of the previous one.
 */
public String transformFormula(String formula) {
    if (formula != null) {
        formula = DSFieldFormula.replace(formula, "ceiling", "ceil");
        formula = DSFieldFormula.replace(formula, "max", "greatest");
        formula = DSFieldFormula.replace(formula, "min", "least");
        formula = DSFieldFormula.replace(formula, "pow", "power");
        formula = DSFieldFormula.replace(formula, "random", "rand");
        formula = DSFieldFormula.replace(formula, "len", "length");
        formula = DSFieldFormula.replace(formula, "day", "dayofmonth");
    }
    return formula;
}

/**
 * Null stays Java null rather than becoming a SQL NULL literal. Other values are escaped and
 * wrapped in single quotes.
 */
public String escapeValue(Object value) {
    if (value == null) {
        return null;
    }
    return "'" + escapeValueUnquoted(value, false) + "'";
}
public String escapeValueForFilter(Object value) {
    return escapeValueForFilter(value, null);
}

/**
 * Single quotes are always doubled. For plain values each backslash is doubled. For filter values
 * each backslash becomes four, and % and _ get a backslash prefix, so "a_b'c" becomes a\_b''c.
 */
public String escapeValueUnquoted(Object value, boolean escapeForFilter) {
    if (value == null) {
        return null;
    }
    String escaped =  value.toString().replace("'", "''");
    if (!escapeForFilter) {
        escaped = escaped.replace("\\", "\\\\");
    } else {
        escaped = escaped.replace("\\", "\\\\\\\\");
        escaped = escaped.replace("%", "\\%");
        escaped = escaped.replace("_", "\\_");
    }
    return escaped;
}

/**
 * Dates go through the shared UTC date-time formatter. Every other value uses toString.
 */
public String formatValue(Object value) {
    if (value == null) return null;
    if (value instanceof Date) {
        return utcDateTimeFormatter.format((Date) value);
    } 
        
    return value.toString();    

}


/**
 * Inserting 0 into an Informix SERIAL column makes the server assign the next value, which
 * saveGeneratedKeys later reads back.
 */
public String getNextSequenceValue(String columnName, SQLDataSource ds) throws Exception {
    return "0";
    // uses default auto-increment primary key, no sequence interface
}

/**
 * Sorts by display text. If transformActualValueForSort leaves keys unchanged,
 * {"0":"Open","1":"Closed"} on status gives CASE status WHEN 0 THEN 'Open' WHEN 1 THEN 'Closed'
 * ELSE status END.
 */
protected String getExpressionForSortBy(String column, Map valueMap, DSRequest request) {
    if (valueMap == null || valueMap.size() == 0)
        return column;

    String expr = "CASE " + column;

    for (Iterator e = valueMap.keySet().iterator(); e.hasNext(); ) {
        String rawValue = (String) e.next();
        String actualValue = transformActualValueForSort(rawValue, column, request);
        // sort by the localized display value, as a quoted string literal
        String displayValue = getLocalizedDisplayValue(valueMap.get(rawValue), request);
        displayValue = escapeValue(displayValue);
        // CASE _groupCriteria WHEN 0 THEN foo WHEN 1 THEN bar END
        expr = expr + " WHEN " + actualValue + " THEN " + displayValue;
    }

    // values not in the valueMap sort by their raw column value
    expr = expr + " ELSE " + column + " END";

    return expr;
}

/**
 * Fields whose type derives from "time" are cast to DATETIME. Every other type uses the superclass
 * cast.
 */
public String sqlCast(String result, DSField field) {
    String type = field.getType();
    if (type != null) {
        if (DataSource.simpleTypeInheritsFromBuiltInType(type, "time")) {
            return "CAST(" + result + " AS DATETIME)";
        }
    }

    // fall back to the default cast
    return super.sqlCast(result, field);
}

/**
 * Text fields with a declared length of 32739 or more are excluded. That is the length at which
 * getTextColumnDefinitionForLength switches from lvarchar to text.
 */
public boolean fieldAssignableInline(DSField field) {
    if (!super.fieldAssignableInline(field)) {
        return false;
    }
    if ("text".equals(field.getType())) {
        // long text literals cannot be assigned inline
        if (field.getLength() != null && field.getLength() >= 32739) 
            return false;
    }

    return true;
}

public boolean castNumbersBeforeLikeCompare() {
    return true;
}

/**
 * The bytes are decoded with the platform default charset.
 */
public Object transformFieldValue(DSField field, Object obj) {
    if (obj instanceof byte[] && !field.isBinary()) {
        // non-binary fields (such as TEXT) may arrive as byte arrays -
        // present them to the outside world as Strings
        return new String((byte [])obj);
    }
    return obj;
}


/**
 * Lowercases object names before they are used as database object names.
 */
public String getNaturalDatabaseObjectName(String objectName) {
    return objectName == null ? null : objectName.toLowerCase();
}

/**
 * Queries the Informix system catalog table systables, which exists independently of any
 * application tables.
 */
public String getDummyQuery() {
    return "SELECT COUNT(*) FROM systables";
}

/**
 * Length 255 or less maps to varchar, 256 to 32738 to lvarchar (so 1000 gives lvarchar(1000)), up
 * to Integer.MAX_VALUE to text, and anything larger throws.
 */
public String getTextColumnDefinitionForLength(long length) throws Exception {
    if (length <= 255) {
        return "varchar(" + length + ")";
    } else if (length < 32739) {
        return "lvarchar(" + length + ")";
    } else if (length <= Integer.MAX_VALUE) {
        return "text";
    } else {
        throw new Exception("Column length > 2GB is not supported by Informix");
    }
}

public String getFloatType() {
    return "float";
}


}
