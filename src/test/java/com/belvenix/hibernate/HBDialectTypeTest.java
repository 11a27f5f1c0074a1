/*
 * Starts the Hibernate test fixture once, then checks how Hibernate dialect objects map to
 * database type names. It also checks that each mapped name, lowercased, is a key of SQLDriver's
 * implementer registry. It ends with the fixture's configured dialect and the type name the
 * Hibernate DataSource interface reports for it.
 */
package com.belvenix.hibernate;

import com.belvenix.interfaces.IHibernateDataSource;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.sql.SQLDriver;

import org.hibernate.dialect.DB2Dialect;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.H2Dialect;
import org.hibernate.dialect.HSQLDialect;
import org.hibernate.dialect.MariaDBDialect;
import org.hibernate.dialect.MySQLDialect;
import org.hibernate.dialect.OracleDialect;
import org.hibernate.dialect.PostgreSQLDialect;
import org.hibernate.dialect.SQLServerDialect;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The dialect of a configuration as a database type: HB's type names, and the SQL driver
 * registry's names that the Hibernate DataSource hands to HibernateDriver.
 */
public class HBDialectTypeTest {

    @BeforeAll
    static void start() throws Exception {
        HibernateFixture.start();
    }

    @Test
    void dialectsMapToDatabaseTypes() throws Exception {
        assertEquals("HSQLDB", HB.getSmartClientDBTypeName(new HSQLDialect()));
        assertEquals("PostgreSQL", HB.getSmartClientDBTypeName(new PostgreSQLDialect()));
        assertEquals("MySQL", HB.getSmartClientDBTypeName(new MySQLDialect()));
        // MariaDB has no name of its own here and is reported as MySQL. H2 and null have no
        // mapping and give null.
        assertEquals("MySQL", HB.getSmartClientDBTypeName(new MariaDBDialect()));
        assertEquals("Oracle", HB.getSmartClientDBTypeName(new OracleDialect()));
        assertEquals("SQLServer", HB.getSmartClientDBTypeName(new SQLServerDialect()));
        assertEquals("DB2", HB.getSmartClientDBTypeName(new DB2Dialect()));
        assertNull(HB.getSmartClientDBTypeName(new H2Dialect()));
        assertNull(HB.getSmartClientDBTypeName(null));

        // every known type is a key of the SQL driver registry
        Dialect[] dialects = {new HSQLDialect(), new PostgreSQLDialect(), new MySQLDialect(),
                              new OracleDialect(), new SQLServerDialect(), new DB2Dialect()};
        // H2 is left out of this list because its null name would fail on toLowerCase.
        for (Dialect dialect : dialects) {
            String type = HB.getSmartClientDBTypeName(dialect).toLowerCase();
            assertNotNull(SQLDriver.iscImplementerForType.get(type), type);
        }

        // the configured dialect
        assertTrue(HB.getDialect() instanceof HSQLDialect);
        IHibernateDataSource hbds = (IHibernateDataSource) InterfaceProvider.load("IHibernateDataSource");
        // The interface is loaded by name, and its answer is the lowercase form of the HSQLDB name
        // checked above.
        assertEquals("hsqldb", hbds.getHibernateDialectAsDbType());
    }
}
