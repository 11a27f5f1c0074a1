/*
 * Implements the version-independent part of a Hibernate provider on top of fields that a subclass
 * fills in: the session factory, the built metadata and the service registry. Callers open a
 * session from the factory, begin or join that session's transaction, commit it or roll it back,
 * and then hand the session back to be closed. Mapping lookups read the built metadata. The HQL
 * alias and database-type helpers work on parsed queries and on dialect class names. Accessors
 * that read the factory or metadata are synchronized on the provider, so they wait while a
 * subclass rebuilds those fields under the same lock.
 */
package com.belvenix.hibernate;

import com.belvenix.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.jdbc.spi.JdbcServices;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.mapping.Collection;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.query.Query;
import org.hibernate.query.spi.QueryEngine;
import org.hibernate.query.sqm.tree.SqmStatement;
import org.hibernate.query.sqm.tree.from.SqmRoot;
import org.hibernate.query.sqm.tree.select.SqmQuerySpec;
import org.hibernate.query.sqm.tree.select.SqmSelectStatement;
import org.hibernate.query.sqm.tree.select.SqmSelection;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.transform.Transformers;

public abstract class AbstractHBProvider implements HBProviderInterface {

    private static final String CLASS_NAME = AbstractHBProvider.class.getName();

    private static final Logger log = new Logger(CLASS_NAME);

    /**
     * These fields are left null here and assigned by the subclass. The accessors below
     * dereference them, so they need a finished build first.
     */
    protected Configuration configuration;
    protected SessionFactory factory;

    protected ServiceRegistry serviceRegistry;
    protected MetadataSources metadataSources;
    protected Metadata metadata;



    
    @Override
    public synchronized SessionFactory get() {
        return factory;
    }

    @Override
    public synchronized Session getSession() throws HibernateException {
        // Each call opens a new session, which the caller owns. The caller should pass it to
        // returnSession when finished with it.
        return factory.openSession();
    }

    @Override
    public void returnSession(Session session) {
        try {
            // A null or already closed session is ignored, and a failed close is only logged. This
            // lets the call sit in a finally block without hiding the exception that is already
            // being thrown.
            if (session != null && session.isOpen())
                session.close();
        } catch (HibernateException ex) {
            log.warn("Failed to close session.", ex);
        }
    }

    @Override
    public Transaction getTransaction(Session session) throws HibernateException {
        if (session != null) {
            // The session's current transaction is reused. An active one is joined rather than
            // begun again, so callers that share a session also share one transaction.
            Transaction tx = session.getTransaction();
            if (!tx.isActive())
                tx.begin();
            return tx;
        } else {
            // A null session is rejected here, while commit and rollback quietly accept a null
            // transaction.
            throw new HibernateException("Session manager not provided.");
        }
    }

    @Override
    public void commitTransaction(Transaction tx) throws HibernateException {
        // An inactive transaction, such as one that was already committed or rolled back, is
        // skipped rather than committed a second time.
        if (tx != null && tx.isActive())
            tx.commit();
    }

    @Override
    public void rollbackTransaction(Transaction tx) {
        if (tx != null && tx.isActive()) {
            // Rollback errors are logged and swallowed, so a rollback in an error path does not
            // replace the exception being handled.
            try {
                tx.rollback();
            } catch (Exception ex) {
                log.warn("Unexpected exception while rolling back transaction", ex);
            }
        }
    }

    @Override
    public synchronized org.hibernate.dialect.Dialect getDialect() {
        try {
            // The dialect is read from the JDBC services of the factory's own registry. Any
            // failure here, including a factory that is not set, is logged and gives null.
            ServiceRegistry registry = factory.getSessionFactoryOptions().getServiceRegistry();
            return registry.getService(JdbcServices.class).getDialect();
        } catch (Exception ex) {
            log.warn("Failed to acquire Hibernate dialect", ex);
            return null;
        }
    }

    @Override
    public synchronized Metadata getMetadata() {
        return metadata;
    }

    @Override
    public synchronized Iterator<PersistentClass> getMappings() {
        return metadata.getEntityBindings().iterator();
    }

    @Override
    public synchronized PersistentClass getMapping(String entityName) {
        return metadata.getEntityBinding(entityName);
    }

    @Override
    public synchronized Collection getCollectionMapping(String role) {
        return metadata.getCollectionBinding(role);
    }

    /**
     * The argument must be a Hibernate Query, or the cast fails. After this call, each result row
     * comes back as a map keyed by select alias.
     */
    @Override
    public void applyAliasToEntityMapTransformer(Object query) {
        ((Query<?>) query).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
    }

    @SuppressWarnings("unchecked")
    @Override
    public String[] getHQLQueryAliases(Object sessionObj, String queryString) {
        Session session = (Session) sessionObj;
        try {
            // The HQL is parsed with the factory's own translator without being run, so that
            // aliases can be read off the syntax tree.
            QueryEngine queryEngine = ((SessionFactoryImplementor) session.getSessionFactory()).getQueryEngine();
            SqmStatement<?> statement = queryEngine.getHqlTranslator().translate(queryString, null);
            List<String> aliases = new ArrayList<>();
            if (statement instanceof SqmSelectStatement) {
                SqmSelectStatement<?> selectStatement = (SqmSelectStatement<?>) statement;
                // Select-item aliases are collected first, then root aliases from the from clause.
                // For example, "select p.name as n from Person p" yields [n, p].
                for (SqmSelection<?> sel : selectStatement.getQuerySpec().getSelectClause().getSelections()) {
                    String alias = sel.getAlias();
                    if (alias != null)
                        aliases.add(alias);
                }
                SqmQuerySpec<?> querySpec = selectStatement.getQuerySpec();
                if (querySpec.getFromClause() != null) {
                    for (SqmRoot<?> root : querySpec.getFromClause().getRoots()) {
                        String alias = root.getAlias();
                        // Unlike select aliases, root aliases are also skipped when they are empty
                        // strings.
                        if (alias != null && !alias.isEmpty())
                            aliases.add(alias);
                    }
                }
            }
            // Callers get null rather than an empty array when no alias was found, and also when
            // parsing threw.
            return aliases.size() > 0 ? aliases.toArray(new String[0]) : null;
        } catch (Exception e) {
            log.warn("Failed to extract HQL query aliases", e);
            return null;
        }
    }

    @Override
    public String getSmartClientDBTypeName(Object dialectObj) {
        if (dialectObj == null) return null;
        // The result comes from a substring test on the dialect's class name, checked in the order
        // listed, and the first match wins. For example, a class named ...PostgreSQLDialect gives
        // "PostgreSQL", and a name with none of these substrings gives null.
        String className = dialectObj.getClass().getName();
        if (className.contains("DB2")) return "DB2";
        if (className.contains("HSQL")) return "HSQLDB";
        if (className.contains("MySQL")) return "MySQL";
        if (className.contains("Oracle")) return "Oracle";
        if (className.contains("PostgreSQL")) return "PostgreSQL";
        if (className.contains("SQLServer")) return "SQLServer";
        return null;
    }
}
