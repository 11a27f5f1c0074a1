/*
 * Points the inherited tests at MariaDB. Before them the two InnoDB tables are dropped and made
 * again, employees with an AUTO_INCREMENT key, and the overrides give the maria names.
 */
package com.belvenix.sql;

import org.junit.jupiter.api.BeforeAll;

/**
 * The SQL DataSource's jobs on MariaDB through MysqlDriver (database mariadb, DataSources
 * mariaEmployees and mariaDepartments, joined in the WHERE clause; AUTO_INCREMENT keys).
 */
public class MysqlDriverTest extends SQLDriverJobs {

    @BeforeAll
    static void tables() throws Exception {
        create("mariadb", "DROP TABLE IF EXISTS maria_employees", "DROP TABLE IF EXISTS maria_departments",
                "CREATE TABLE maria_departments (deptId INTEGER PRIMARY KEY, deptName VARCHAR(64), location VARCHAR(64)) ENGINE=InnoDB",
                "CREATE TABLE maria_employees (empId INTEGER AUTO_INCREMENT PRIMARY KEY, name VARCHAR(64), email VARCHAR(128),"
                        + " salary DECIMAL(10,2), bonus DECIMAL(10,2), hireDate DATE, deptId INTEGER,"
                        + " FOREIGN KEY (deptId) REFERENCES maria_departments(deptId)) ENGINE=InnoDB");
    }

    /**
     * Upper-cases the first letter after the prefix, so employees gives mariaEmployees.
     */
    String ds(String name) { return "maria" + Character.toUpperCase(name.charAt(0)) + name.substring(1); }

    String dbName() { return "mariadb"; }

    /**
     * departments gives maria_departments.
     */
    String table(String name) { return "maria_" + name; }
}
