package com.belvenix.hibernate;

import com.belvenix.base.Config;
import com.belvenix.base.ISCInit;

import java.io.File;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Set-up shared by the Hibernate tests: the framework started with the webRoot at webapp/, where
 * the default Hibernate configuration (WEB-INF/hibernate.cfg.xml, an in-memory HSQLDB database)
 * and the DataSources hbEmployees and hbEmployeesSQL are found.
 */
class HibernateFixture {

    static synchronized void start() throws Exception {
        Config config = Config.getGlobal();
        String webRoot = config.getString("webRoot");
        if (webRoot == null || "__AUTODETECT__".equals(webRoot)) {
            config.put("webRoot", new File("webapp").getAbsolutePath());
        }
        ISCInit.go();
    }

    /** Removes every Employee and adds the given ones (name, department, salary triples). */
    static void employees(Object... nameDepartmentSalary) {
        Session session = HB.getSession();
        Transaction tx = HB.getTransaction(session);
        try {
            session.createMutationQuery("delete from Employee").executeUpdate();
            for (int i = 0; i < nameDepartmentSalary.length; i += 3) {
                Map employee = new java.util.HashMap();
                employee.put("name", nameDepartmentSalary[i]);
                employee.put("department", nameDepartmentSalary[i + 1]);
                employee.put("salary", nameDepartmentSalary[i + 2]);
                HB.sessionPersist(session, "Employee", employee);
            }
            HB.commitTransaction(tx);
        } catch (RuntimeException e) {
            HB.rollbackTransaction(tx);
            throw e;
        } finally {
            HB.returnSession(session);
        }
    }
}
