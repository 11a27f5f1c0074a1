/*
 * Checks the mapping metadata HB exposes for the Employee entity, then empties its table with
 * HB.schemaDropAndCreate. count() takes row counts before and after, which show that the drop
 * discarded the seeded rows and that the re-created table still accepts new ones.
 */
package com.belvenix.hibernate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.boot.Metadata;
import org.hibernate.mapping.PersistentClass;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 3: the configured mapping through HB.getMappings/getMetadata, and HB.schemaDropAndCreate
 * dropping and re-creating its table.
 */
public class HBSchemaTest {

    @BeforeAll
    static void start() throws Exception {
        HibernateFixture.start();
    }

    @Test
    void mappingsAndSchemaDropAndCreate() throws Exception {
        // Entity names are collected into a list so that a failure message shows every mapped
        // entity.
        List names = new ArrayList();
        for (Iterator<PersistentClass> i = HB.getMappings(); i.hasNext();) names.add(i.next().getEntityName());
        assertTrue(names.contains("Employee"), names.toString());

        Metadata metadata = HB.getMetadata();
        PersistentClass employee = metadata.getEntityBinding("Employee");
        assertEquals("hb_employee", employee.getTable().getName());
        assertEquals("employeeId", employee.getIdentifierProperty().getName());
        assertSame(employee, HB.getMapping("Employee"));

        HibernateFixture.employees("Ann", "R&D", 5000.0, "Bob", "Sales", 4000.0);
        assertEquals(2L, count());
        // The schema is re-created from the same Metadata, so the count goes from 2 to 0, then to
        // 1 once Cyd is added.
        HB.schemaDropAndCreate(metadata);
        assertEquals(0L, count());
        HibernateFixture.employees("Cyd", "R&D", 6000.0);
        assertEquals(1L, count());
    }

    private static long count() {
        Session session = HB.getSession();
        try {
            return session.createQuery("select count(*) from Employee", Long.class).getSingleResult();
        } finally {
            // The session is returned in finally, so a failing query does not keep it borrowed.
            HB.returnSession(session);
        }
    }
}
