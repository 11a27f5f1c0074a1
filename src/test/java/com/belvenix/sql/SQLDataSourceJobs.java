/*
 * Holds database-independent tests of the SQL DataSource. Each test makes its own department
 * through JDBC, then sends operation maps through run or queue, which subclasses supply along with
 * the DataSource, table and database names. Fetch tests cover criteria, text match styles,
 * sorting, paging, grouping and summaries. Write tests cover add, update, remove, queued
 * transactions, escaping and generated keys. Results pass through column, which turns numbers into
 * doubles, and names, which sorts in Java, so driver number types and database collation do not
 * matter.
 */
package com.belvenix.sql;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.js.JSTranslater;
import com.belvenix.util.DataTools;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The jobs of the SQL DataSource on the DataSources employees and departments of one database
 * (webapp/shared/ds: employees/departments in the default HSQLDB, pgEmployees/pgDepartments in
 * PostgreSQL, mariaEmployees/mariaDepartments in MariaDB). A subclass says how an operation runs
 * (through the server or in-process) and makes the tables; each test works in departments of its
 * own. An operation is a Map in the client's terms (dataSource, operationType, operationId,
 * criteria, values, oldValues, textMatchStyle, sortBy, startRow, endRow, groupBy,
 * summaryFunctions); its answer a Map with status, data (a List of records), startRow, endRow,
 * totalRows and affectedRows.
 */
public abstract class SQLDataSourceJobs {

    /**
     * Shared by every test in the JVM. Department ids start at the clock's last six nanosecond
     * digits times 100 and rise by one, so a run rarely meets ids an earlier run left in the same
     * tables; nanoTime ending in 123456 gives 12345601 as the first id.
     */
    private static final AtomicInteger nextDept = new AtomicInteger((int) (System.nanoTime() % 1000000) * 100);

    /** The DataSource ID in this database of "employees" or "departments". */
    abstract String ds(String name);

    /**
     * The connection name for SQLConnectionManager and for the key check through SQLDriver.
     */
    abstract String dbName();

    /**
     * Runs one operation and returns its answer, with status 0 meaning success, as data checks.
     */
    abstract Map run(Map operation) throws Exception;

    /** The operations as one queue (one transaction); their answers in order. */
    abstract List<Map> queue(List<Map> operations) throws Exception;

    /** The tables of the two DataSources. */
    abstract String table(String name);

    /**
     * Adds props as name and value pairs; a trailing name without a value is dropped, since the
     * loop needs i + 1 below the length.
     */
    static Map op(String ds, String type, Object... props) {
        Map op = DataTools.buildMap("dataSource", ds, "operationType", type);
        for (int i = 0; i + 1 < props.length; i += 2) op.put(props[i], props[i + 1]);
        return op;
    }

    /**
     * An AdvancedCriteria node whose clauses come in props as a criteria list; nodes nest inside
     * each other this way.
     */
    static Map adv(String operator, Object... props) {
        Map c = DataTools.buildMap("_constructor", "AdvancedCriteria", "operator", operator);
        for (int i = 0; i + 1 < props.length; i += 2) c.put(props[i], props[i + 1]);
        return c;
    }

    static Map crit(String field, String operator, Object value) {
        return DataTools.buildMap("fieldName", field, "operator", operator, "value", value);
    }

    /**
     * Fails the test unless status is 0 and returns data as a mutable list. The single record of
     * an add or update answer is wrapped, so callers read it with get(0).
     */
    static List<Map> data(Map response) {
        assertEquals(0, ((Number) response.get("status")).intValue(), "status of " + response);
        Object data = response.get("data");
        if (data instanceof Map) return new ArrayList<>(List.of((Map) data));
        return (List<Map>) data;
    }

    static List<Object> column(List<Map> records, String field) {
        List<Object> values = new ArrayList<>();
        // Numbers become doubles so that 3100 compares equal to 3100.0 whatever Number type the
        // driver returns; nulls and text pass unchanged.
        for (Map r : records) values.add(r.get(field) instanceof Number ? ((Number) r.get(field)).doubleValue() : r.get(field));
        return values;
    }

    /** A new department with employees (name, email, salary, bonus), all hired 2020-01-02. */
    int department(String deptName, Object[]... employees) throws Exception {
        int dept = nextDept.incrementAndGet();
        Connection conn = SQLConnectionManager.getConnection(dbName());
        try {
            // Auto-commit so each insert is committed as soon as it runs.
            conn.setAutoCommit(true);
            try (Statement s = conn.createStatement()) {
                // Departments take the given id; employees leave out empId so the database
                // generates it.
                s.executeUpdate("INSERT INTO " + table("departments") + " (deptId, deptName, location) VALUES ("
                        + dept + ", '" + deptName + "', 'Oslo')");
            }
            for (Object[] e : employees) {
                try (PreparedStatement p = conn.prepareStatement("INSERT INTO " + table("employees")
                        + " (name, email, salary, bonus, hireDate, deptId) VALUES (?, ?, ?, ?, DATE '2020-01-02', ?)")) {
                    // The first four entries of each array bind name, email, salary and bonus, in
                    // that order.
                    for (int i = 0; i < 4; i++) p.setObject(i + 1, e[i]);
                    p.setInt(5, dept);
                    p.executeUpdate();
                }
            }
        } finally {
            // Freed in finally so a failed insert still returns the connection.
            SQLConnectionManager.free(conn);
        }
        return dept;
    }

    /** The names of the matching employees, in Java's order (databases collate differently). */
    List<Object> names(Map criteria, Object... props) throws Exception {
        // Fetches employees by criteria; extra props such as textMatchStyle or operationId go on
        // the operation.
        Map op = op(ds("employees"), "fetch", "criteria", criteria);
        for (int i = 0; i + 1 < props.length; i += 2) op.put(props[i], props[i + 1]);
        List<Object> names = column(data(run(op)), "name");
        // Natural String order puts capitals first, so Ann Lee, Cy Ann and anna Bell come out in
        // that order.
        names.sort(null);
        return names;
    }

    @Test
    public void fetchesByCriteriaSortsAndPages() throws Exception {
        int d = department("Fetch", new Object[] {"Ann Lee", "ann@x", 5000, 100}, new Object[] {"anna Bell", "anna@x", 4000, 4500},
                new Object[] {"Bob Stone", "bob@x", 4000, 200}, new Object[] {"Cy Ann", null, 3000, 3000});
        Map byDept = DataTools.buildMap("deptId", d, "name", "ann");
        // Matching ignores case here: ann is found in all three names, and exact finds none
        // because no name is just ann.
        assertEquals(List.of("Ann Lee", "Cy Ann", "anna Bell"), names(byDept, "textMatchStyle", "substring"));
        assertEquals(List.of("Ann Lee", "anna Bell"), names(byDept, "textMatchStyle", "startsWith"));
        assertEquals(List.of(), names(byDept, "textMatchStyle", "exact"));
        assertEquals(List.of("Bob Stone"), names(DataTools.buildMap("deptId", d, "name", "Bob Stone"), "textMatchStyle", "exact"));

        Map inDept = crit("deptId", "equals", d);
        // Salaries from 3000 to 4000 inclusive give anna Bell, Bob Stone and Cy Ann; the negated
        // iStartsWith BOB removes Bob Stone.
        assertEquals(List.of("Cy Ann", "anna Bell"), names(adv("and", "criteria", List.of(inDept,
                DataTools.buildMap("fieldName", "salary", "operator", "betweenInclusive", "start", 3000, "end", 4000),
                adv("not", "criteria", List.of(crit("name", "iStartsWith", "BOB")))))));
        // Cy Ann has no email, and Ann Lee earns 5000, which is above 4500.
        assertEquals(List.of("Ann Lee", "Cy Ann"), names(adv("and", "criteria", List.of(inDept,
                adv("or", "criteria", List.of(crit("email", "isNull", null), crit("salary", "greaterThan", 4500)))))));
        assertEquals(List.of("Bob Stone", "Cy Ann"), names(adv("and", "criteria", List.of(inDept,
                crit("name", "inSet", List.of("Bob Stone", "Cy Ann", "Nobody"))))));
        // Compares two columns: bonus 4500 against salary 4000, and 3000 against 3000.
        assertEquals(List.of("Cy Ann", "anna Bell"), names(adv("and", "criteria", List.of(inDept,
                crit("bonus", "greaterOrEqualField", "salary")))));
        // Cy Ann drops out for the null email; the percent sign is plain text, so notContains
        // keeps every other name.
        assertEquals(List.of("Ann Lee", "Bob Stone", "anna Bell"), names(adv("and", "criteria", List.of(inDept,
                crit("email", "notNull", null), crit("name", "notContains", "%")))));

        // several sort fields, descending first; the second page of two
        Map page = run(op(ds("employees"), "fetch", "criteria", DataTools.buildMap("deptId", d),
                "sortBy", List.of("-salary", "email"), "startRow", 1, "endRow", 3));
        assertEquals(List.of("anna Bell", "Bob Stone"), column(data(page), "name"));
        assertEquals(4, ((Number) page.get("totalRows")).intValue());
        assertEquals(1, ((Number) page.get("startRow")).intValue());
        assertEquals(3, ((Number) page.get("endRow")).intValue());
    }

    @Test
    public void addsUpdatesAndRemovesByPrimaryKey() throws Exception {
        int d = department("Changes " + dbName());
        // The name holds a quote, a backslash and a percent sign, which must all come back
        // unchanged.
        Map added = data(run(op(ds("employees"), "add", "values", DataTools.buildMap("name", "O'Neil \\ 50%",
                "salary", 3100, "hireDate", "2022-05-06", "deptId", d)))).get(0);
        Object key = added.get("empId");
        assertNotNull(key, "generated key in " + added);
        // The answer carries deptName from the departments table, an included field of the
        // DataSource.
        assertEquals("Changes " + dbName(), added.get("deptName"));
        assertEquals(3100.0, ((Number) added.get("salary")).doubleValue());
        assertEquals(List.of("O'Neil \\ 50%"), names(DataTools.buildMap("empId", key)));
        // No salary is given, so this employee's salary stays null.
        Object second = data(run(op(ds("employees"), "add", "values", DataTools.buildMap("name", "Second", "deptId", d)))).get(0).get("empId");
        assertNotEquals(key, second);

        // Updates by the primary key in values; the answer is the whole record, with the name it
        // kept.
        Map updated = data(run(op(ds("employees"), "update", "values", DataTools.buildMap("empId", key, "salary", 3300),
                "oldValues", added))).get(0);
        assertEquals(3300.0, ((Number) updated.get("salary")).doubleValue());
        assertEquals("O'Neil \\ 50%", updated.get("name"));

        // an update that would change several records needs allowMultiUpdate (operation raiseAll)
        Map everyone = DataTools.buildMap("deptId", d);
        // Without that operationId the update fails with a nonzero status. The fetch below shows
        // nothing changed: 3300 and the second employee's null salary.
        assertNotEquals(0, ((Number) run(op(ds("employees"), "update", "criteria", everyone, "values",
                DataTools.buildMap("salary", 1))).get("status")).intValue());
        assertEquals(Arrays.asList(3300.0, null), column(data(run(op(ds("employees"), "fetch", "criteria", everyone,
                "sortBy", List.of("name")))), "salary"));
        Map multi = run(op(ds("employees"), "update", "operationId", "raiseAll", "criteria", everyone,
                "values", DataTools.buildMap("salary", 4000)));
        // raiseAll reaches both employees of the department.
        assertEquals(2, ((Number) multi.get("affectedRows")).intValue());

        Map removed = run(op(ds("employees"), "remove", "criteria", DataTools.buildMap("empId", key)));
        assertEquals(1, ((Number) removed.get("affectedRows")).intValue());
        assertEquals(List.of("Second"), names(everyone));
    }

    @Test
    public void runsCustomSQLAndClauseTemplatesWithIncludedFields() throws Exception {
        String deptName = "Templates " + dbName();
        int d = department(deptName, new Object[] {"Ann", "a@x", 5000, 0}, new Object[] {"Bob", "b@x", 4000, 0},
                new Object[] {"Cy", "c@x", 6000, 0});
        // highEarners gives Cy (6000) and then Ann (5000), with deptName on each row; Bob's 4000
        // is below minSalary.
        List<Map> high = data(run(op(ds("employees"), "fetch", "operationId", "highEarners",
                "criteria", DataTools.buildMap("deptId", d, "minSalary", 4500))));
        assertEquals(List.of("Cy", "Ann"), column(high, "name"));
        assertEquals(List.of(deptName, deptName), column(high, "deptName"));

        assertEquals(List.of("Ann", "Cy"), names(DataTools.buildMap("deptId", d, "minSalary", 4500), "operationId", "byMinSalary"));
        // criteria and sorting on included fields go through the join
        assertEquals(List.of("Ann", "Bob", "Cy"), names(DataTools.buildMap("deptName", deptName)));
        // Sorting on location, a field of the departments table, is accepted ahead of -salary.
        assertEquals(List.of("Oslo", "Oslo", "Oslo"), column(data(run(op(ds("employees"), "fetch",
                "criteria", DataTools.buildMap("deptName", deptName), "sortBy", List.of("location", "-salary")))), "location"));
    }

    @Test
    public void commitsAQueueTogetherAndRollsItBackWhenOneFails() throws Exception {
        int d = department("Queue " + dbName(), new Object[] {"Ann", "a@x", 1000, 0});
        Map everyone = DataTools.buildMap("deptId", d);
        List<Map> answers = queue(List.of(
                op(ds("employees"), "add", "values", DataTools.buildMap("name", "Bob", "deptId", d)),
                op(ds("employees"), "update", "operationId", "raiseAll", "criteria", everyone, "values", DataTools.buildMap("salary", 2000)),
                op(ds("employees"), "fetch", "criteria", everyone)));
        // the fetch in the queue sees the queue's changes; afterwards they are committed
        assertEquals(List.of(2000.0, 2000.0), column(data(answers.get(2)), "salary"));
        assertEquals(List.of(2000.0, 2000.0), column(data(run(op(ds("employees"), "fetch", "criteria", everyone))), "salary"));

        // the second add names a department that does not exist: the first add and the update are undone
        answers = queue(List.of(
                op(ds("employees"), "add", "values", DataTools.buildMap("name", "Cy", "deptId", d)),
                op(ds("employees"), "update", "operationId", "raiseAll", "criteria", everyone, "values", DataTools.buildMap("salary", 3000)),
                op(ds("employees"), "add", "values", DataTools.buildMap("name", "Dan", "deptId", -d))));
        // Dan's department, -d, does not exist, so the third operation fails; Cy's add and the
        // raise to 3000 are rolled back with it.
        assertNotEquals(0, ((Number) answers.get(2).get("status")).intValue());
        assertEquals(List.of("Ann", "Bob"), names(everyone));
        assertEquals(List.of(2000.0, 2000.0), column(data(run(op(ds("employees"), "fetch", "criteria", everyone))), "salary"));
    }

    @Test
    public void groupsAndSummarizes() throws Exception {
        int d1 = department("Group A " + dbName(), new Object[] {"Ann", "a@x", 1000, 0}, new Object[] {"Bob", "b@x", 3000, 0});
        int d2 = department("Group B " + dbName(), new Object[] {"Cy", "c@x", 5000, 0});
        Map both = adv("and", "criteria", List.of(crit("deptId", "inSet", List.of(d1, d2))));
        // Groups by department: d1 sums 1000 + 3000 = 4000 over 2 employees, and d2 has 5000 over
        // 1.
        List<Map> groups = data(run(op(ds("employees"), "fetch", "criteria", both, "groupBy", List.of("deptId"),
                "summaryFunctions", DataTools.buildMap("salary", "sum", "empId", "count"), "sortBy", List.of("deptId"))));
        assertEquals(List.of((double) d1, (double) d2), column(groups, "deptId"));
        assertEquals(List.of(4000.0, 5000.0), column(groups, "salary"));
        assertEquals(List.of(2.0, 1.0), column(groups, "empId"));

        // Without groupBy the summaries cover all three employees in one row: max salary 5000 and
        // average bonus 0.
        List<Map> totals = data(run(op(ds("employees"), "fetch", "criteria", both,
                "summaryFunctions", DataTools.buildMap("salary", "max", "bonus", "avg"))));
        assertEquals(List.of(5000.0), column(totals, "salary"));
        assertEquals(List.of(0.0), column(totals, "bonus"));
    }

    // rules ////////////////////////////////////////////////////////////////

    @Test
    public void escapesQuotesBackslashesAndWildcardsInParametersAndTemplates() throws Exception {
        // Each name has a lookalike that a wildcard or an escape could also match: 50% off and 500
        // off, a_b and axb, back\slash and back slash.
        int d = department("Escapes", new Object[] {"50% off", "", 1, 0}, new Object[] {"500 off", "", 1, 0},
                new Object[] {"a_b", "", 1, 0}, new Object[] {"axb", "", 1, 0}, new Object[] {"O'Neil", "", 1, 0},
                new Object[] {"back\\slash", "", 1, 0}, new Object[] {"back slash", "", 1, 0});
        // plain fetches bind the values; the where clause template writes them into the SQL
        String[][] cases = {{"substring", "50%", "[50% off]"}, {"substring", "a_b", "[a_b]"}, {"substring", "O'N", "[O'Neil]"},
                {"substring", "k\\s", "[back\\slash]"}, {"exact", "O'Neil", "[O'Neil]"}, {"exact", "back\\slash", "[back\\slash]"}};
        // null sends a plain fetch that binds values as parameters; byMinSalary uses the where
        // clause template, which writes them into the SQL text.
        for (String binding : new String[] {null, "byMinSalary"}) {
            for (String[] c : cases) {
                // minSalary 0 keeps everyone, since each salary is 1, so only the name criterion
                // decides.
                assertEquals(c[2], names(DataTools.buildMap("deptId", d, "minSalary", 0, "name", c[1]),
                        "textMatchStyle", c[0], "operationId", binding).toString(), c[0] + " " + c[1] + " " + binding);
            }
        }
        // a value in a template is one literal, even when it holds a backslash before a quote
        Map r = run(op(ds("employees"), "fetch", "operationId", "byMinSalary",
                "criteria", DataTools.buildMap("deptId", d, "minSalary", "\\' OR 1=1 -- ")));
        // The operation may fail, but if it succeeds, every row returned belongs to department d.
        if (((Number) r.get("status")).intValue() == 0) assertEquals(List.of((double) d), column(data(r), "deptId").stream().distinct().toList());
    }

    @Test
    public void comparesTextWithCaseUnlessTheOperatorIgnoresIt() throws Exception {
        int d = department("Case", new Object[] {"Ann Lee", "", 1, 0}, new Object[] {"ann lee", "", 1, 0}, new Object[] {"Bob", "", 1, 0});
        Map inDept = crit("deptId", "equals", d);
        // equals, notEqual, startsWith, notContains and endsWith keep case, so ann lee differs
        // from Ann Lee; the operators starting with i ignore case.
        assertEquals(List.of("Ann Lee"), names(adv("and", "criteria", List.of(inDept, crit("name", "equals", "Ann Lee")))));
        assertEquals(List.of("Bob", "ann lee"), names(adv("and", "criteria", List.of(inDept, crit("name", "notEqual", "Ann Lee")))));
        assertEquals(List.of("Ann Lee"), names(adv("and", "criteria", List.of(inDept, crit("name", "startsWith", "A")))));
        assertEquals(List.of("Bob", "ann lee"), names(adv("and", "criteria", List.of(inDept, crit("name", "notContains", "Lee")))));
        assertEquals(List.of("Ann Lee", "ann lee"), names(adv("and", "criteria", List.of(inDept, crit("name", "iEquals", "ANN LEE")))));
        // N L is found in both spellings once case is ignored.
        assertEquals(List.of("Ann Lee", "ann lee"), names(adv("and", "criteria", List.of(inDept, crit("name", "iContains", "N L")))));
        assertEquals(List.of("Bob"), names(adv("and", "criteria", List.of(inDept, crit("name", "iNotStartsWith", "AN")))));
        assertEquals(List.of("Ann Lee"), names(adv("and", "criteria", List.of(inDept, crit("name", "endsWith", "Lee"),
                crit("name", "notInSet", List.of("Bob"))))));
    }

    @Test
    public void pagesThroughTheSortedRecords() throws Exception {
        int d = department("Pages", new Object[] {"E1", "", 1000, 0}, new Object[] {"E2", "", 2000, 0},
                new Object[] {"E3", "", 3000, 0}, new Object[] {"E4", "", 4000, 0}, new Object[] {"E5", "", 5000, 0});
        // Windows of [start, end) over five rows by salary, highest first. 4 to 6 gives only E1, 6
        // to 8 lies past the end and is empty, and 0 to 100 gives all five; totalRows stays 5
        // throughout.
        long[][] windows = {{0, 2}, {2, 4}, {4, 6}, {6, 8}, {0, 100}};
        String[][] pages = {{"E5", "E4"}, {"E3", "E2"}, {"E1"}, {}, {"E5", "E4", "E3", "E2", "E1"}};
        for (int w = 0; w < windows.length; w++) {
            Map page = run(op(ds("employees"), "fetch", "criteria", DataTools.buildMap("deptId", d),
                    "sortBy", List.of("-salary"), "startRow", windows[w][0], "endRow", windows[w][1]));
            assertEquals(List.of(pages[w]), column(data(page), "name"), "rows " + windows[w][0] + "-" + windows[w][1]);
            assertEquals(5, ((Number) page.get("totalRows")).intValue());
        }
    }

    @Test
    public void readsGeneratedKeysInEachSequenceMode() throws Exception {
        int d = department("Keys");
        // Reads the DataSource definition relative to the working directory and puts sequenceMode
        // before tableName, turning " tableName=" into " sequenceMode="native" tableName=".
        String xml = Files.readString(Path.of("webapp/shared/ds/" + ds("employees") + ".ds.xml"));
        for (String mode : new String[] {"native", "jdbcDriver"}) {
            DataSource ds = DataSource.fromXML(xml.replace(" tableName=", " sequenceMode=\"" + mode + "\" tableName="));
            DSRequest add = new DSRequest(ds, "add");
            add.setValues(DataTools.buildMap("name", "Key " + mode, "deptId", d));
            Map record = (Map) add.execute().getData();
            // The key the answer reports must be the one the row got in the table, found by its
            // unique name.
            Object stored = SQLDriver.getScalarResult("SELECT empId FROM " + table("employees") + " WHERE name = 'Key " + mode + "'", dbName(), null);
            assertEquals(((Number) stored).longValue(), ((Number) record.get("empId")).longValue(), mode);
            assertEquals("Keys", record.get("deptName"), mode);
        }
    }

    /** The answers of a transaction written by RPCManager (the client's wire format). */
    static List<Map> parseAnswers(String body) throws Exception {
        // Strips the markers RPCManager writes around the answers and parses the rest as
        // JavaScript into one map per operation.
        String js = body.replace(com.belvenix.rpc.RPCManager.structuredRPCStart, "")
                        .replace(com.belvenix.rpc.RPCManager.structuredRPCEnd, "");
        return (List<Map>) new JSTranslater().fromJS(js);
    }

    /** The operations as the client's _transaction. */
    static String transaction(List<Map> operations) throws Exception {
        List<Map> ops = new ArrayList<>();
        for (Map o : operations) {
            // A copy, so removing keys leaves the caller's map intact; LinkedHashMap keeps the key
            // order.
            Map m = new LinkedHashMap(o);
            String type = (String) m.remove("operationType");
            String ds = (String) m.get("dataSource");
            Map config = DataTools.buildMap("dataSource", ds, "operationType", type);
            // textMatchStyle moves from the operation into operationConfig.
            if (m.get("textMatchStyle") != null) config.put("textMatchStyle", m.remove("textMatchStyle"));
            m.put("operationConfig", config);
            m.put("operationType", type);
            m.put("appID", "builtinApplication");
            Object id = m.remove("operationId");
            // Without an operationId, the operation name is the DataSource and the type joined by
            // an underscore, for example employees_fetch.
            m.put("operation", id != null ? id : ds + "_" + type);
            ops.add(m);
        }
        // Written in strict JSON as transaction number 1.
        return new JSTranslater().strictJSONMode().toJS(DataTools.buildMap("transactionNum", 1, "operations", ops));
    }
}
