/*
 * Points the inherited tests at PostgreSQL. Before them the tables and the key sequence are
 * dropped and made again, the sequence first so the employees key can default to its next value,
 * and the overrides give the pg names.
 */
package com.belvenix.sql;

import org.junit.jupiter.api.BeforeAll;

/**
 * The SQL DataSource's jobs on PostgreSQL (database postgresql, DataSources pgEmployees and
 * pgDepartments, joined with ANSI joins; keys from the sequence pg_employees_empId).
 */
public class PostgresDriverTest extends SQLDriverJobs {

    @BeforeAll
    static void tables() throws Exception {
        create("postgresql", "DROP TABLE IF EXISTS pg_employees", "DROP TABLE IF EXISTS pg_departments",
                "DROP SEQUENCE IF EXISTS pg_employees_empId", "CREATE SEQUENCE pg_employees_empId",
                "CREATE TABLE pg_departments (deptId INTEGER PRIMARY KEY, deptName VARCHAR(64), location VARCHAR(64))",
                "CREATE TABLE pg_employees (empId INTEGER DEFAULT nextval('pg_employees_empId') PRIMARY KEY,"
                        + " name VARCHAR(64), email VARCHAR(128), salary NUMERIC(10,2), bonus NUMERIC(10,2), hireDate DATE,"
                        + " deptId INTEGER REFERENCES pg_departments(deptId))");
    }

    /**
     * Upper-cases the first letter after the prefix, so employees gives pgEmployees.
     */
    String ds(String name) { return "pg" + Character.toUpperCase(name.charAt(0)) + name.substring(1); }

    String dbName() { return "postgresql"; }

    String table(String name) { return "pg_" + name; }
}
