/*
 * Turns a request's criteria into SQL condition text in one recursive walk. getSQLString resets
 * the parameter list and calls criteriaToSQL, which ORs the entries of a List and sends each Map
 * to simpleToSQL or advancedToSQL. Those turn each field into a column expression and build every
 * condition through compare, like, likePattern and valueSQL. The last two either append a value to
 * the shared parameters list and emit "?", or write a literal when inline is set. Because the text
 * and the list are built in the same walk, placeholder order matches list order. A null result at
 * any level means "no condition" and is passed upward.
 */
package com.belvenix.sql;

import com.belvenix.base.Base;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.IncludeFromDefinition;
import com.belvenix.log.Logger;
import com.belvenix.velocity.Velocity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds the WHERE condition of a statement from a request's criteria: simple criteria (field name
 * to value, compared according to the request's textMatchStyle: exact, substring or startsWith;
 * a list of values matches any of them) or AdvancedCriteria (operator, fieldName, value, criteria).
 * <p>
 * Values are JDBC parameters: the SQL holds a "?" for each and {@link #getParameters()} lists the
 * values in order, converted to the JDBC type of their field.  For SQL that must stand on its own
 * (clause templates, clauses rendered as text) the clause can instead be rendered with the values
 * written as literals escaped by the database's driver.
 * <p>
 * Criteria on names that are no field of the DataSources are ignored.  With no usable criteria the
 * clause is <code>('1'='1')</code>.
 */
public class SQLWhereClause extends Base {

    private static Logger log = new Logger(SQLWhereClause.class.getName());

    /**
     * isDefaultPositiveClause recognises this by trimmed string equality, so any other spelling of
     * an always-true condition is not treated as unrestricted.
     */
    public static final String DEFAULT_POSITIVE_CLAUSE = "('1'='1')";

    // the LIKE escape character used with parameters; '!' needs no escaping in any SQL dialect
    private static final char LIKE_ESCAPE = '!';

    private DSRequest request;
    /**
     * The first element must be an SQLDataSource, since the constructor casts it; all elements are
     * searched by findField.
     */
    private List dataSources;
    private SQLDataSource ds;
    private SQLDriver driver;
    private Object criteria;
    /**
     * When true, columns are prefixed with the field's tableName or its owning DataSource's table.
     */
    private boolean qualifyColumnNames;
    /**
     * True writes values as escaped literals and leaves parameters empty; false writes "?"
     * placeholders.
     */
    private boolean inline;
    private String textMatchStyle;
    /**
     * Replaced, not cleared, by each getSQLString, so a list returned earlier keeps its old
     * values.
     */
    private List parameters = new ArrayList();

    /**
     * A clause over the request's criteria.
     */
    public SQLWhereClause(DSRequest request, List dataSources, boolean qualifyColumnNames,
                          boolean inline) throws Exception {
        // rawCriteria yields null for a null request or an add, which gives the default positive
        // clause.
        this(request, rawCriteria(request), dataSources, qualifyColumnNames, inline);
    }

    /**
     * A clause over the given criteria (a Map of simple criteria or AdvancedCriteria, or a List of
     * them, any of which may match).
     */
    public SQLWhereClause(DSRequest request, Object criteria, List dataSources,
                          boolean qualifyColumnNames, boolean inline) throws Exception {
        this.request = request;
        this.dataSources = dataSources;
        // An empty list fails here with an index error, and a first element that is not an
        // SQLDataSource fails with a cast error.
        this.ds = (SQLDataSource) dataSources.get(0);
        this.driver = ds.getDriver();
        this.criteria = criteria;
        this.qualifyColumnNames = qualifyColumnNames;
        this.inline = inline;
        this.textMatchStyle = request == null ? null : request.getTextMatchStyle();
        // A request with no textMatchStyle compares simple criteria with plain equality.
        if (textMatchStyle == null) textMatchStyle = "exact";
    }

    private static Object rawCriteria(DSRequest request) {
        if (request == null) return null;
        // the values of an add are not criteria
        if (DataSource.isAdd(request.getOperationType())) return null;
        return request.getRawCriteria();
    }

    /**
     * Whether a where clause is the one that restricts nothing.
     */
    public static boolean isDefaultPositiveClause(Object clause) {
        // For example, "  ('1'='1') " gives true, and null or "('1' = '1')" gives false.
        return clause != null && DEFAULT_POSITIVE_CLAUSE.equals(clause.toString().trim());
    }

    /**
     * The values of the "?" placeholders of the last getSQLString, in order.
     */
    public List getParameters() {
        // The list reflects the last getSQLString call; before any call it is empty.
        return parameters;
    }

    public String getSQLString() throws Exception {
        // A fresh list is needed so that a second call does not carry over the placeholders of the
        // first.
        parameters = new ArrayList();
        String sql = criteriaToSQL(criteria);
        if (sql == null || sql.trim().length() == 0) {
            // Values may already have been added before a later null discarded the whole result,
            // for example when the first entry of a criteria list was rendered. The default clause
            // has no placeholders, so the list is emptied again.
            parameters = new ArrayList();
            return DEFAULT_POSITIVE_CLAUSE;
        }
        return sql;
    }

    private String criteriaToSQL(Object crit) throws Exception {
        if (crit == null) return null;
        // For example, [{a:1},{b:2}] becomes "(a = ?) OR (b = ?)" with parameters [1, 2]; the
        // joined result is not wrapped in parentheses.
        if (crit instanceof List) {
            List list = (List) crit;
            List parts = new ArrayList();
            for (Iterator i = list.iterator(); i.hasNext();) {
                String part = criteriaToSQL(i.next());
                // one criteria set without conditions matches everything
                if (part == null) return null;
                parts.add(part);
            }
            return join(parts, " OR ");
        }
        // Values that are neither List nor Map contribute no condition.
        if (!(crit instanceof Map)) return null;
        Map map = (Map) crit;
        // A map with "operator" but neither "criteria" nor "fieldName" is read as simple criteria,
        // so "operator" is then treated as a field name and dropped if no such field exists.
        if ("AdvancedCriteria".equals(map.get("_constructor")) || map.get("operator") != null
                && (map.get("criteria") != null || map.get("fieldName") != null)) {
            return advancedToSQL(map);
        }
        return simpleToSQL(map);
    }

    // simple criteria ////////////////////////////////////////////////////////

    private String simpleToSQL(Map map) throws Exception {
        List parts = new ArrayList();
        for (Iterator i = map.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            // Underscore keys such as _constructor are metadata, not fields.
            if (!(key instanceof String) || ((String) key).startsWith("_")) continue;
            String fieldName = (String) key;
            DSField field = findField(fieldName);
            if (field == null) {
                log.debug("Ignoring criterion on '" + fieldName + "', which is not a field of " + ds.getName());
                continue;
            }
            String column = columnExpression(field);
            // Fields without a column, such as customSQL fields, are skipped silently.
            if (column == null) continue;
            Object value = map.get(key);
            String part;
            // For example, {status:["a","b"]} with exact matching gives "((status = ? OR status =
            // ?))"; an empty collection adds nothing, and a null item becomes "status IS NULL".
            if (value instanceof Collection) {
                List ors = new ArrayList();
                for (Iterator v = ((Collection) value).iterator(); v.hasNext();) {
                    ors.add(simpleCondition(field, column, v.next()));
                }
                part = ors.isEmpty() ? null : "(" + join(ors, " OR ") + ")";
            } else {
                part = simpleCondition(field, column, value);
            }
            if (part != null) parts.add(part);
        }
        // A null here lets callers tell "no restriction" from a real condition.
        if (parts.isEmpty()) return null;
        return "(" + join(parts, " AND ") + ")";
    }

    private String simpleCondition(DSField field, String column, Object value) throws Exception {
        // A null value matches NULL under every text match style.
        if (value == null) return column + " IS NULL";
        String style = textMatchStyle;
        Boolean ignore = field.shouldIgnoreTextMatchStyle();
        // Style is forced to exact for non-text fields, for fields flagged to ignore it, and for
        // fields the driver does not search.
        if (Boolean.TRUE.equals(ignore) || !isText(field) || !driver.fieldIsSearchable(field)) style = "exact";
        // Substring and startsWith matching is case-insensitive; substring adds a leading and a
        // trailing wildcard, startsWith only a trailing one.
        if ("substring".equals(style)) return like(field, column, value, true, true, true, false);
        if ("startsWith".equals(style)) return like(field, column, value, false, true, true, false);
        return compare(field, column, "=", value, false);
    }

    // advanced criteria //////////////////////////////////////////////////////

    private String advancedToSQL(Map crit) throws Exception {
        String operator = (String) crit.get("operator");
        // A missing operator makes the map an "and" group.
        if (operator == null) operator = "and";
        List subCriteria = (List) crit.get("criteria");
        // Only Map children are rendered, and children that yield null are dropped, so a group
        // with none left restricts nothing.
        if ("and".equals(operator) || "or".equals(operator) || "not".equals(operator)) {
            List parts = new ArrayList();
            if (subCriteria != null) {
                for (Iterator i = subCriteria.iterator(); i.hasNext();) {
                    Object sub = i.next();
                    String part = sub instanceof Map ? advancedToSQL((Map) sub) : null;
                    if (part != null) parts.add(part);
                }
            }
            if (parts.isEmpty()) return null;
            // "not" means none of the children match; for example, children A and B give "NOT (A
            // OR B)".
            if ("not".equals(operator)) return "NOT (" + join(parts, " OR ") + ")";
            return "(" + join(parts, "and".equals(operator) ? " AND " : " OR ") + ")";
        }

        String fieldName = (String) crit.get("fieldName");
        DSField field = fieldName == null ? null : findField(fieldName);
        // Criteria with no fieldName, or on an unknown field, are dropped instead of failing.
        if (field == null) {
            log.debug("Ignoring criterion on '" + fieldName + "', which is not a field of " + ds.getName());
            return null;
        }
        String column = columnExpression(field);
        if (column == null) return null;
        Object value = crit.get("value");
        Object start = crit.get("start");
        Object end = crit.get("end");

        // comparisons with another field of the record
        if (operator.endsWith("Field")) {
            // The value names the other field, and an unknown name throws here, unlike an unknown
            // fieldName.
            DSField other = value == null ? null : findField(value.toString());
            if (other == null) throw new Exception("Operator " + operator + ": '" + value + "' is not a field of " + ds.getName());
            String otherColumn = columnExpression(other);
            if ("equalsField".equals(operator)) return column + " = " + otherColumn;
            if ("notEqualField".equals(operator)) return column + " <> " + otherColumn;
            if ("greaterThanField".equals(operator)) return column + " > " + otherColumn;
            if ("lessThanField".equals(operator)) return column + " < " + otherColumn;
            if ("greaterOrEqualField".equals(operator)) return column + " >= " + otherColumn;
            if ("lessOrEqualField".equals(operator)) return column + " <= " + otherColumn;
            throw new Exception("Operator '" + operator + "' is not supported by SQL DataSources");
        }

        if ("isNull".equals(operator)) return column + " IS NULL";
        if ("notNull".equals(operator)) return column + " IS NOT NULL";
        // Blank means NULL or the empty string.
        if ("isBlank".equals(operator)) return "(" + column + " IS NULL OR " + column + " = '')";
        if ("notBlank".equals(operator)) return "(" + column + " IS NOT NULL AND " + column + " <> '')";
        if ("equals".equals(operator)) return value == null ? column + " IS NULL" : compare(field, column, "=", value, false);
        // The extra IS NULL keeps NULL rows, for which "<>" is unknown in SQL and would otherwise
        // be excluded.
        if ("notEqual".equals(operator)) return value == null ? column + " IS NOT NULL"
                : "(" + compare(field, column, "<>", value, false) + " OR " + column + " IS NULL)";
        if ("iEquals".equals(operator)) return value == null ? column + " IS NULL" : compare(field, column, "=", value, true);
        if ("iNotEqual".equals(operator)) return value == null ? column + " IS NOT NULL"
                : "(" + compare(field, column, "<>", value, true) + " OR " + column + " IS NULL)";
        if ("greaterThan".equals(operator)) return compare(field, column, ">", value, false);
        if ("lessThan".equals(operator)) return compare(field, column, "<", value, false);
        if ("greaterOrEqual".equals(operator)) return compare(field, column, ">=", value, false);
        if ("lessOrEqual".equals(operator)) return compare(field, column, "<=", value, false);
        // Both bounds are exclusive and either may be missing; for example, start 1 and end 5 give
        // "(c > ? AND c < ?)" with parameters [1, 5].
        if ("between".equals(operator) || "iBetween".equals(operator)) {
            boolean ci = operator.startsWith("i");
            List parts = new ArrayList();
            if (start != null) parts.add(compare(field, column, ">", start, ci));
            if (end != null) parts.add(compare(field, column, "<", end, ci));
            return parts.isEmpty() ? null : "(" + join(parts, " AND ") + ")";
        }
        // The inclusive forms use ">=" and "<=", and give no condition when both bounds are
        // missing.
        if ("betweenInclusive".equals(operator) || "iBetweenInclusive".equals(operator)) {
            boolean ci = operator.startsWith("i");
            List parts = new ArrayList();
            if (start != null) parts.add(compare(field, column, ">=", start, ci));
            if (end != null) parts.add(compare(field, column, "<=", end, ci));
            return parts.isEmpty() ? null : "(" + join(parts, " AND ") + ")";
        }
        if ("inSet".equals(operator) || "notInSet".equals(operator)) {
            // A single value is wrapped into a one-item set, and a null value gives an empty set.
            List values = value instanceof Collection ? new ArrayList((Collection) value) : new ArrayList();
            if (!(value instanceof Collection) && value != null) values.add(value);
            boolean negate = "notInSet".equals(operator);
            // An empty inSet matches no rows, while an empty notInSet restricts nothing.
            if (values.isEmpty()) return negate ? null : "('1'='0')";
            List items = new ArrayList();
            for (Iterator i = values.iterator(); i.hasNext();) {
                Object item = i.next();
                // Nulls are left out of the IN list because IN never matches NULL; they are
                // handled by the IS NULL part below.
                if (item != null) items.add(valueSQL(field, item));
            }
            String sql = items.isEmpty() ? null : column + (negate ? " NOT IN (" : " IN (") + join(items, ", ") + ")";
            // For example, notInSet [1, null] gives "(c NOT IN (?) AND c IS NOT NULL)", while
            // notInSet [1] gives "(c NOT IN (?) OR c IS NULL)" so that NULL rows stay included.
            if (values.contains(null)) {
                String nullPart = column + (negate ? " IS NOT NULL" : " IS NULL");
                sql = sql == null ? nullPart : "(" + sql + (negate ? " AND " : " OR ") + nullPart + ")";
            } else if (negate && sql != null) {
                sql = "(" + sql + " OR " + column + " IS NULL)";
            }
            return sql;
        }

        // pattern operators
        boolean caseInsensitive = operator.startsWith("i");
        // The name is taken apart by letters; for example, "iNotContains" becomes "notContains",
        // then "contains" with negate and caseInsensitive both true.
        String op = caseInsensitive ? Character.toLowerCase(operator.charAt(1)) + operator.substring(2) : operator;
        boolean negate = false;
        if (op.startsWith("not")) {
            negate = true;
            op = Character.toLowerCase(op.charAt(3)) + op.substring(4);
        }
        if ("contains".equals(op) || "startsWith".equals(op) || "endsWith".equals(op)) {
            // A pattern operator with no value restricts nothing.
            if (value == null) return null;
            // contains gets wildcards on both sides, startsWith only after the text, and endsWith
            // only before it.
            boolean leading = !"startsWith".equals(op);
            boolean trailing = !"endsWith".equals(op);
            return like(field, column, value, leading, trailing, caseInsensitive, negate);
        }
        throw new Exception("Operator '" + operator + "' is not supported by SQL DataSources");
    }

    // SQL pieces /////////////////////////////////////////////////////////////

    private String compare(DSField field, String column, String op, Object value, boolean caseInsensitive)
            throws Exception {
        // Case-insensitive text comparison wraps the column in LOWER or UPPER and folds the value
        // in Java the same way. When the driver has neither strategy, the comparison falls through
        // to the plain operator.
        if (caseInsensitive && isText(field)) {
            String fn = caseFunction();
            if (fn != null) {
                Object folded = value == null ? null
                        : (driver.caseInsensitiveStrategy() == SQLDriver.TO_UPPERCASE
                           ? value.toString().toUpperCase() : value.toString().toLowerCase());
                return fn + "(" + column + ") " + op + " " + valueSQL(field, folded);
            }
        }
        // For case-sensitive equality on text, a driver predicate containing LIKE is inserted as
        // is between the column and a wildcard-free pattern, so "%" and "_" in the value still
        // match literally.
        if (!caseInsensitive && value != null && isText(field) && ("=".equals(op) || "<>".equals(op))) {
            // databases whose collation ignores case compare with their case-sensitive predicate
            String predicate = "=".equals(op) ? driver.caseSensitiveEqualsPredicate()
                                              : driver.caseSensitiveNotEqualPredicate();
            if (predicate.toUpperCase().contains("LIKE")) {
                return column + predicate + likePattern(value.toString(), false, false);
            }
        }
        return column + " " + op + " " + valueSQL(field, value);
    }

    /**
     * A null return tells callers that the driver has no case-folding function.
     */
    private String caseFunction() {
        int strategy = driver.caseInsensitiveStrategy();
        if (strategy == SQLDriver.TO_LOWERCASE) return "LOWER";
        if (strategy == SQLDriver.TO_UPPERCASE) return "UPPER";
        return null;
    }

    private String like(DSField field, String column, Object value, boolean leading, boolean trailing,
                        boolean caseInsensitive, boolean negate) throws Exception {
        String text = value.toString();
        String target = column;
        // Non-text columns are cast to VARCHAR(255) first when the driver requires text for LIKE.
        if (!isText(field) && driver.castNumbersBeforeLikeCompare()) {
            target = "CAST(" + column + " AS VARCHAR(255))";
        }
        String fn = caseInsensitive ? caseFunction() : null;
        if (fn != null) {
            target = fn + "(" + target + ")";
            // The text is folded to the same case as the function so that the pattern can match.
            text = "UPPER".equals(fn) ? text.toUpperCase() : text.toLowerCase();
        }
        String likeOp = negate ? " NOT LIKE " : " LIKE ";
        // Only case-sensitive matches use the driver's predicate, and negated matches use its
        // not-equal form.
        if (!caseInsensitive) {
            String predicate = negate ? driver.caseSensitiveNotEqualPredicate() : driver.caseSensitiveEqualsPredicate();
            if (predicate.toUpperCase().contains("LIKE")) likeOp = predicate;
        }
        String sql = target + likeOp + likePattern(text, leading, trailing);
        // NOT LIKE is unknown for NULL, so NULL rows are added back; the test uses the bare
        // column, not the cast or folded one.
        if (negate) sql = "(" + sql + " OR " + column + " IS NULL)";
        return sql;
    }

    /**
     * A LIKE pattern matching the text (at the start, end or anywhere), its wildcards escaped: a
     * "?" with the pattern added to the parameters, or the pattern as a literal.
     */
    private String likePattern(String text, boolean leading, boolean trailing) {
        if (inline) {
            // Wildcards are added outside the driver's escaping so that they stay wildcards, and
            // the driver's escape clause follows the literal.
            return "'" + (leading ? "%" : "") + driver.escapeValueUnquoted(text, true)
                   + (trailing ? "%" : "") + "'" + driver.escapeClause();
        }
        StringBuffer pattern = new StringBuffer();
        if (leading) pattern.append('%');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // For example, "50%_off" with both wildcards becomes "%50!%!_off%", and "a!b" becomes
            // "a!!b".
            if (c == '%' || c == '_' || c == LIKE_ESCAPE) pattern.append(LIKE_ESCAPE);
            pattern.append(c);
        }
        if (trailing) pattern.append('%');
        // The pattern is added at the moment its "?" is produced, which keeps the parameter order
        // in step with the text.
        parameters.add(pattern.toString());
        return "? ESCAPE '" + LIKE_ESCAPE + "'";
    }

    /**
     * A "?" with the value added to the parameters, or the value as a literal.
     */
    private String valueSQL(DSField field, Object value) throws Exception {
        if (inline) {
            // Inline values are first converted to the field's value type, then rendered as a
            // literal by the driver.
            if (value == null) return "NULL";
            return driver.sqlInTransform(SQLDataSource.toFieldValue(value, field, ds), field, ds);
        }
        // The JDBC-typed value is added just as its "?" is returned.
        parameters.add(SQLDataSource.toJdbcValue(value, field, ds));
        return "?";
    }

    private boolean isText(DSField field) {
        String type = field.getType();
        // An untyped field counts as text.
        if (type == null) return true;
        String base = type;
        try {
            // If the base type lookup fails, the declared type name is used as is.
            base = ds.getSimpleBaseType(type);
        } catch (Exception e) {
        }
        return "text".equals(base) || "password".equals(base) || "link".equals(base) || "enum".equals(base)
               || "image".equals(base) || "ntext".equals(base) || "string".equals(base);
    }

    private DSField findField(String fieldName) {
        // When two DataSources both have a field with the name, the earlier one in the list wins.
        for (Iterator i = dataSources.iterator(); i.hasNext();) {
            DataSource source = (DataSource) i.next();
            DSField field = source.getField(fieldName);
            if (field != null) return field;
        }
        return null;
    }

    /**
     * The SQL expression of a field: its custom expression, the column of the field it is
     * included from (in that table or its alias), or its own column, qualified with its table when
     * asked to.  Null for fields that have no column (customSQL fields).
     */
    private String columnExpression(DSField field) throws Exception {
        // The expressions are tried in this order: criteria, then select, then SQL expression. The
        // chosen one is evaluated as a Velocity template with the request's standard context, and
        // auto-quoting is on unless the field turns it off.
        String expr = (String) field.get("customCriteriaExpression");
        if (expr == null) expr = (String) field.get("customSelectExpression");
        if (expr == null) expr = (String) field.get("customSQLExpression");
        if (expr != null) {
            Map context = Velocity.getStandardContextMap(request);
            return Velocity.evaluateAsString(expr, context, "customCriteriaExpression", ds,
                                             field.getBoolean("autoQuoteCustomExpressions", true));
        }

        // The include chain is followed while each step's DataSource is SQL, and the last non-null
        // alias found along the way is kept. A chain ending at a non-SQL DataSource yields no
        // column.
        IncludeFromDefinition incFrom = request == null ? null : field.getIncludeFrom(request);
        if (incFrom != null && !incFrom.isInError()) {
            String alias = incFrom.getAlias(false);
            IncludeFromDefinition target = incFrom.getTargetIncludeFrom();
            while (target != null && incFrom.getDataSource() instanceof SQLDataSource) {
                incFrom = target;
                target = incFrom.getTargetIncludeFrom();
                if (incFrom.getAlias(false) != null) alias = incFrom.getAlias(false);
            }
            if (incFrom.getDataSource() instanceof SQLDataSource) {
                SQLDataSource related = (SQLDataSource) incFrom.getDataSource();
                DSField included = incFrom.getIncludedField();
                String column = included != null && included.getNativeName() != null
                                ? included.getNativeName() : incFrom.getIncludedFieldName();
                String table = alias != null ? alias : related.getTable().getNameQuotedIfNecessary(related);
                return table + "." + related.getDriver().escapeColumnName(column);
            }
            return null;
        }
        // A field that still declares includeFrom but was not resolved above has no column of its
        // own.
        if (field.getIncludeFrom() != null) return null;
        if (field.getBoolean("customSQL", false)) return null;

        // The native name, when set, takes precedence over the field name.
        String column = field.getNativeName() != null ? field.getNativeName() : field.getName();
        String escaped = driver.escapeColumnName(column);
        if (!qualifyColumnNames) return escaped;
        // An explicit tableName on the field takes precedence over the owner's table name.
        String table = (String) field.get("tableName");
        if (table == null) {
            SQLDataSource owner = ownerOf(field);
            table = owner.getTable().getNameQuotedIfNecessary(owner);
        }
        return table + "." + escaped;
    }

    /**
     * The owner is matched by object identity; a field found in none of the DataSources is treated
     * as belonging to the primary DataSource.
     */
    private SQLDataSource ownerOf(DSField field) {
        for (Iterator i = dataSources.iterator(); i.hasNext();) {
            Object source = i.next();
            if (source instanceof SQLDataSource && ((SQLDataSource) source).getField(field.getName()) == field) {
                return (SQLDataSource) source;
            }
        }
        return ds;
    }

    /**
     * An empty list gives the empty string.
     */
    private static String join(List parts, String separator) {
        StringBuffer buf = new StringBuffer();
        for (Iterator i = parts.iterator(); i.hasNext();) {
            if (buf.length() > 0) buf.append(separator);
            buf.append(i.next());
        }
        return buf.toString();
    }
}
