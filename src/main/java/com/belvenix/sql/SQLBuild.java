package com.belvenix.sql;

import com.belvenix.base.Base;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;

import org.apache.oro.text.perl.Perl5Util;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.Statement;

/**
 * Command-line bootstrap for sql.defaultDatabase. For mysql it creates the database; for oracle it
 * creates a tablespace, a rollback segment and a user. It exits with 0 when the first object
 * already exists and with 1 on most failures.
 */
public class SQLBuild extends Base {
    private static Logger log = new Logger(SQLBuild.class.getName());
    private static Perl5Util perl = new Perl5Util();
    private static JSTranslater jsTrans = new JSTranslater();
    static PrintStream out = System.out;
    static PrintStream err = System.err;

    public static void main(String[] args) {

        // Bootstraps the database configured as sql.defaultDatabase:
        // for mysql the database is created, for oracle a tablespace,
        // a rollback segment and a user are created.
        String defaultDB =
                SQLBuild.config.getString("sql.defaultDatabase");
        String dbType = SQLBuild.config.getString("sql." + defaultDB +
                ".database.type");
        // An unset type defaults to mysql, so dbType is never null from here on.
        if (dbType == null) {
            dbType = "mysql";
        }
        // the connection factory reads the database name, user and password from driver.*
        String databaseName =
                SQLBuild.config.getString("sql." + defaultDB +
                        ".driver.databaseName");
        if (databaseName == null) {
            databaseName =
                    SQLBuild.config.getString("sql." + defaultDB +
                            ".driver.databaseName");
        }
        // These are read before the configuration is overwritten with the administrative
        // credentials. For oracle they become the name and password of the user created below.
        String username =
                SQLBuild.config.getString("sql." + defaultDB +
                        ".driver.user");
        String password =
                SQLBuild.config.getString("sql." + defaultDB +
                        ".driver.password");
        // connect as the administrative user, from sql.<db>.admin.user and .password; the
        // database's usual administrator where they are unset
        String adminUsername = SQLBuild.config.getString("sql." + defaultDB + ".admin.user",
                dbType != null &&
                        dbType.equals("oracle") ? "system" : "root");
        String adminPassword = SQLBuild.config.getString("sql." + defaultDB + ".admin.password",
                dbType != null &&
                        dbType.equals("oracle") ? "manager" : "root");
        // These overrides must be in place before getConnection below, so that the connection is
        // opened with the administrative account rather than the configured user.
        SQLBuild.config.put("sql." + defaultDB +
                ".driver.user",
                adminUsername);
        SQLBuild.config.put("sql." + defaultDB +
                ".driver.password",
                adminPassword);
        // the target database doesn't exist yet, so connect to mysql's own
        if (dbType != null && dbType.equals("mysql")) {
            SQLBuild.config.put("sql." + defaultDB +
                    ".driver.databaseName",
                    "mysql");
        }
        Connection conn = null;
        Statement stmt = null;
        // set by the catch below; the exit waits until the finally has closed the statement and connection
        boolean failed = false;
        try {
            String sql = null;
            conn = SQLConnectionManager.getConnection(defaultDB);
            stmt = conn.createStatement();
            if (dbType.equals("mysql")) {

                try {
                    sql = "create database " + databaseName;
                    log.debug("going to execute: " + sql);
                    stmt.execute(sql);
                } catch (Exception e) {
                    // Detection relies on message text. Any error containing "exists" counts as
                    // the database already being there, and the program exits with 0 without doing
                    // anything else.
                    if (e.toString().indexOf("exists") != -1) {
                        log.debug("database already exists - leaving it " +
                                "alone...");
                        System.exit(0);
                    }
                    log.error("failed to create database", e);
                    System.exit(1);
                }
            } else if (dbType.equals("oracle")) {

                // the tablespace is named after the data source's user
                String tablespace = username;

                // create a 50M tablespace
                try {
                    sql =
                    "create tablespace " + tablespace +
                    " datafile" +
                    // the datafile location is hardcoded
                    " '/home/oracle/oracle_home/dbs/" + tablespace +
                    ".dbf'" +
                    " size 50M online";
                    log.debug("going to execute: " + sql);
                    stmt.execute(sql);
                } catch (Exception e) {
                    // An error containing ORA-01543 is taken as the tablespace already existing.
                    // The program exits with 0, so the segment and user steps are skipped as well.
                    if (e.toString().indexOf("ORA-01543") != -1) {
                        log.debug("tablespace already exists - leaving it " +
                                "alone...");
                        System.exit(0);
                    }
                    log.error("failed to create tablespace", e);
                    System.exit(1);
                }

                // Now let's add a rollback segment
                String rollback = tablespace;
                try {
                    // still, we're SYSTEM, not that other user.
                    sql =
                    "create public rollback segment " + rollback +
                    " tablespace " + tablespace;
                    log.debug("going to execute: " + sql);
                    stmt.execute(sql);
                } catch (Exception e) {
                    log.error("failed to create rollback segment", e);
                    System.exit(1);
                }
                try {
                    sql = "alter rollback segment " + rollback + " online";
                    log.debug("going to execute: " + sql);
                    stmt.execute(sql);
                } catch (Exception e) {
                    log.error("unable to put rollback segment online", e);
                    System.exit(1);
                }
                try {
                    // and now, let's give "username" ownership to this
                    // tablespace.
                    sql =
                    "create user " + username + " identified by " + password
                    +
                    " default tablespace " + tablespace +
                    " temporary tablespace TEMP" +
                    " quota UNLIMITED on " + tablespace;
                    // the password is kept out of the log
                    log.debug("going to execute: create user " + username +
                            " identified by ****" +
                            " default tablespace " + tablespace +
                            " temporary tablespace TEMP" +
                            " quota UNLIMITED on " + tablespace);
                    // The unmasked statement runs here, so the masked text logged above must be
                    // kept in step with it.
                    stmt.execute(sql);
                    sql = "grant DBA to " + username;
                    log.debug("going to execute: " + sql);
                    stmt.execute(sql);
                } catch (Exception e) {
                    // As with the earlier steps, a failure here is logged and the program exits.
                    log.error("failed to create user or grant privileges", e);
                    System.exit(1);
                }
            } else {
                log.error("Unsupported database type " + dbType);
                System.exit(1);
            }
        } catch (Exception eg) {
            log.error("Global exception", eg);
            failed = true;
        } finally {

            // close the statement
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                }
            }
        }
        if (failed) System.exit(1);
    }
}
