/*
 * Seeds three employees and checks the Hibernate-backed SQL path. First, the IHibernateDataSource
 * service loaded through InterfaceProvider hands out a connection, recognises it and takes it
 * back. Then the hbEmployeesSQL DataSource, whose driver is HibernateDriver, fetches filtered and
 * sorted rows, and a run of repeated fetches shows that connections are released.
 */
package com.belvenix.hibernate;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.interfaces.IHibernateDataSource;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.sql.HibernateDriver;
import com.belvenix.sql.SQLDataSource;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 2: an SQL DataSource with dbName="::hibernate::" (hbEmployeesSQL) runs a fetch over
 * Hibernate's connection, through HibernateDriver and the IHibernateDataSource service.
 */
public class HibernateSQLDataSourceTest {

    @BeforeAll
    static void start() throws Exception {
        HibernateFixture.start();
        HibernateFixture.employees("Ann", "R&D", 5000.0, "Bob", "Sales", 4000.0, "Cyd", "R&D", 6000.0);
    }

    @Test
    void sqlFetchOverHibernateConnection() throws Exception {
        IHibernateDataSource hbds = (IHibernateDataSource) InterfaceProvider.load("IHibernateDataSource");
        assertTrue(hbds instanceof HibernateDataSource);
        assertEquals("hsqldb", hbds.getHibernateDialectAsDbType());
        Connection conn = hbds.getStaticConnection();
        assertTrue(hbds.isStaticHibernateConnection(conn));
        // Freeing a connection taken from the service closes it, as the next assertion checks.
        hbds.freeStaticConnection(conn);
        assertTrue(conn.isClosed());

        DSRequest req = new DSRequest("hbEmployeesSQL", "fetch");
        req.setCriteria(new HashMap(Map.of("department", "R&D")));
        req.setSortBy("-salary");
        assertTrue(req.getDataSource() instanceof SQLDataSource);
        assertTrue(((SQLDataSource) req.getDataSource()).getDriver() instanceof HibernateDriver);
        DSResponse resp = req.execute();
        assertEquals(DSResponse.STATUS_SUCCESS, resp.getStatus());
        List rows = resp.getDataList();
        // The R&D filter keeps Ann and Cyd, and '-salary' puts Cyd (6000) ahead of Ann (5000).
        assertEquals(2, rows.size());
        assertEquals("Cyd", ((Map) rows.get(0)).get("name"));
        assertEquals("Ann", ((Map) rows.get(1)).get("name"));

        // the connections go back to Hibernate's pool (at most 20) after each request
        for (int i = 0; i < 25; i++) {
            // Running more requests than the pool limit can only succeed if each request gives its
            // connection back.
            DSRequest again = new DSRequest("hbEmployeesSQL", "fetch");
            again.setCriteria(new HashMap(Map.of("name", "Bob")));
            assertEquals(1, again.execute().getDataList().size());
        }
    }
}
