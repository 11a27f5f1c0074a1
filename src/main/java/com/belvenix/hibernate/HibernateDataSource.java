/*
 * Maps the DataSource operations onto one Hibernate entity and also lends Hibernate's JDBC
 * connections to the SQL layer. init must run first, because it resolves the PersistentClass that
 * every later step reads: deriveFields, propertyFor, newEntity and the HQL builder. Each execute
 * method wraps its work in doInSession, which takes either the queue's shared Session or its own
 * Session and transaction. Fetches, updates and removes turn criteria into HQL through HQLWhere,
 * which hands out numbered parameters that bind then sets on each query. Entities come back as
 * records through toRecord and the EntityPersister. The shared Session is stored as an RPCManager
 * attribute and is closed by the onSuccess or onFailure callback.
 */
package com.belvenix.hibernate;

import com.belvenix.base.UpdateWithoutPKException;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.interfaces.IHibernateDataSource;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManager;
import com.belvenix.rpc.RPCManagerCompletionCallback;
import com.belvenix.util.DataTools;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.MappingException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;
import org.hibernate.mapping.SimpleValue;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.query.Query;
import org.hibernate.type.Type;

/**
 * The DataSource of <code>serverType="hibernate"</code>: keeps its records as a mapped Hibernate
 * entity (<code>entityName</code>, else the entity mapped for <code>beanClassName</code>, else the
 * DataSource ID) of the Hibernate configuration named by <code>hibernateConfig</code> (default: the
 * default configuration, setting <code>hibernate.config</code>), working through {@link HB}'s
 * sessions and transactions.  The entity may be a Map-mode (dynamic-map) entity or a mapped class.
 * <ul>
 * <li>fetch: criteria (simple, compared per the request's textMatchStyle, or AdvancedCriteria)
 *     and sortBy as HQL over the entity's properties, values bound as query parameters; paging with
 *     startRow/endRow plus a count query for totalRows; an operation binding's
 *     <code>customHQL</code> replaces the query (its named parameters take the criteria values of
 *     the same name)</li>
 * <li>add: persists a new entity (a generated identifier is assigned by Hibernate)</li>
 * <li>update and remove: the entities with the request's primary key, or, when the request or the
 *     operation binding allows multiple updates, those matching the criteria</li>
 * </ul>
 * Requests of a queue that take part in its transaction share one Session and Transaction, which
 * are committed or rolled back when the queue completes; other requests run in a transaction of
 * their own.  Fields are the entity's properties by name (or <code>nativeName</code>); a definition
 * without fields gets the entity's basic properties.
 * <p>
 * It is also the Hibernate service of the SQL layer (IHibernateDataSource, loaded through
 * InterfaceProvider): connections from the default configuration's connection provider for
 * <code>dbName="::hibernate::"</code>, and the database type of its dialect.
 */
public class HibernateDataSource extends BasicDataSource implements IHibernateDataSource, RPCManagerCompletionCallback {

    private static Logger log = new Logger(HibernateDataSource.class.getName());

    /**
     * Every generated query names the entity by this alias, and path() and orderBy() qualify
     * property names with it, so the FROM clause and the conditions built by HQLWhere always
     * agree.
     */
    private static final String ALIAS = "e";

    // the LIKE escape character of generated patterns
    private static final char LIKE_ESCAPE = '!';

    /** The key of a Map-mode entity that names its entity. */
    private static final String DYNAMIC_TYPE_KEY = "$type$";

    /**
     * An empty string selects the default Hibernate configuration, and it also makes up the suffix
     * of the transaction key. init stores the trimmed name of hibernateConfig here.
     */
    private String hbConfigName = "";
    /**
     * This holds the mapping's own entity name, which can differ from the name that was configured
     * when the mapping was found through beanClassName.
     */
    private String entityName;
    /**
     * init resolves this mapping and every later step uses it without a null check, so no
     * operation may run before init has succeeded.
     */
    private PersistentClass mapping;
    /**
     * Set after an add, update or remove that touched at least one record; for a remove it holds
     * the keys of the first entity removed.
     */
    private Map lastPrimaryKeys;
    /**
     * Holds the last record added, or the first record updated; a remove leaves it unchanged.
     */
    private Object lastRow;

    public HibernateDataSource() {
        super();
    }

    /**
     * The entity is found by name first and then, if beanClassName is set, by scanning the
     * mappings for a matching class name or entity name. For example, a config with only ID "item"
     * looks up the entity "item"; a config with only beanClassName skips the lookup by name and
     * scans.
     */
    public void init(Map theConfig, DSRequest dsRequest) throws Exception {
        String configName = (String) theConfig.get("hibernateConfig");
        hbConfigName = configName == null ? "" : configName.trim();

        String name = (String) theConfig.get("entityName");
        String beanClassName = (String) theConfig.get("beanClassName");
        // ID is used as the entity name only when neither entityName nor beanClassName is given.
        if (name == null && beanClassName == null) name = (String) theConfig.get("ID");
        if (name != null) mapping = HB.getMapping(hbConfigName, name);
        // This scan also runs when an entityName or ID was given but no mapping has that name, as
        // long as beanClassName is set.
        if (mapping == null && beanClassName != null) {
            for (Iterator i = HB.getMappings(hbConfigName); i.hasNext();) {
                PersistentClass pc = (PersistentClass) i.next();
                if (beanClassName.equals(pc.getClassName()) || beanClassName.equals(pc.getEntityName())) {
                    mapping = pc;
                    break;
                }
            }
        }
        // With no matching mapping, the DataSource cannot work, so init fails here before
        // super.init runs.
        if (mapping == null) {
            throw new Exception("DataSource '" + theConfig.get("ID") + "': no Hibernate entity '"
                    + (name != null ? name : beanClassName) + "' is mapped in the "
                    + ("".equals(hbConfigName) ? "default " : "'" + hbConfigName + "' ") + "Hibernate configuration");
        }
        entityName = mapping.getEntityName();

        // The map is copied before fields are added, so the caller's config map is never changed.
        Map dsConfig = theConfig;
        if (theConfig.get("fields") == null) {
            dsConfig = new LinkedHashMap(theConfig);
            dsConfig.put("fields", deriveFields());
        }
        // super.init receives the derived fields only when the definition declared none.
        super.init(dsConfig, dsRequest);
    }

    /**
     * Field definitions for the identifier and the basic properties of the entity.
     */
    private List deriveFields() {
        // The identifier comes first and is marked as the primary key. Basic properties follow in
        // the mapping's order; associations, collections and components get no field.
        List result = new ArrayList();
        Property id = mapping.getIdentifierProperty();
        if (id != null) {
            Map field = new LinkedHashMap();
            field.put("name", id.getName());
            // The provider is asked about generation only for a SimpleValue identifier. A
            // generated identifier is typed "sequence", so the client does not have to supply it
            // on add.
            boolean generated = id.getValue() instanceof SimpleValue
                    && HB.getProvider(hbConfigName).hasAutoGeneratedId(id.getValue());
            field.put("type", generated ? "sequence" : fieldType(id.getType().getReturnedClass()));
            field.put("primaryKey", Boolean.TRUE);
            result.add(field);
        }
        for (Iterator i = mapping.getPropertyClosure().iterator(); i.hasNext();) {
            Property property = (Property) i.next();
            Type type = property.getType();
            if (type.isAssociationType() || type.isCollectionType() || type.isComponentType()) continue;
            Map field = new LinkedHashMap();
            field.put("name", property.getName());
            field.put("type", fieldType(type.getReturnedClass()));
            result.add(field);
        }
        return result;
    }

    /**
     * Maps a Java type to a field type. For example, Long gives "integer", BigDecimal gives
     * "float", and a Timestamp, being a java.util.Date subclass, gives "datetime". Any unlisted
     * class falls back to "text".
     */
    private static String fieldType(Class cls) {
        if (cls == null) return "text";
        if (cls == Integer.class || cls == Long.class || cls == Short.class || cls == Byte.class
                || cls == BigInteger.class || cls == int.class || cls == long.class || cls == short.class) return "integer";
        if (cls == Double.class || cls == Float.class || cls == BigDecimal.class
                || cls == double.class || cls == float.class) return "float";
        if (cls == Boolean.class || cls == boolean.class) return "boolean";
        // java.sql.Date and Time are subclasses of java.util.Date, so they must be tested before
        // the isAssignableFrom check below, or they would become "datetime".
        if (cls == java.sql.Date.class || cls == LocalDate.class) return "date";
        if (cls == Time.class || cls == LocalTime.class) return "time";
        if (Date.class.isAssignableFrom(cls) || cls == LocalDateTime.class || cls == Instant.class) return "datetime";
        if (cls == byte[].class) return "binary";
        return "text";
    }

    // accessors //////////////////////////////////////////////////////////////

    /**
     * The name of the Hibernate configuration this DataSource works in ("" for the default one).
     */
    public String getHibernateConfigName() {
        return hbConfigName;
    }

    public String getEntityName() {
        return entityName;
    }

    public Map getLastPrimaryKeys() {
        return lastPrimaryKeys;
    }

    public Object getLastRow() {
        return lastRow;
    }

    /**
     * Resets the remembered results together with the base state, so values from an earlier
     * request do not show through.
     */
    public void clearState() {
        super.clearState();
        lastPrimaryKeys = null;
        lastRow = null;
    }

    /**
     * The mapped property of a field: the field's nativeName, else its name; null when the entity
     * has no such property.
     */
    private Property propertyFor(String fieldName) {
        // Works only for fields the DataSource defines, so an entity property that has no field is
        // never reached through criteria, sorting or values.
        DSField field = getField(fieldName);
        if (field == null) return null;
        String name = field.getNativeName() != null ? field.getNativeName() : fieldName;
        Property id = mapping.getIdentifierProperty();
        if (id != null && id.getName().equals(name)) return id;
        try {
            return mapping.getProperty(name);
        } catch (MappingException e) {
            return null;
        }
    }

    /**
     * Every criterion, sort and value assignment passes this test, so associations, collections
     * and components are never read, compared or written.
     */
    private static boolean isBasic(Property property) {
        Type type = property.getType();
        return !(type.isAssociationType() || type.isCollectionType() || type.isComponentType());
    }

    // sessions and transactions //////////////////////////////////////////////

    /** Work done in a Session; its result is returned once the work's transaction commits. */
    private interface SessionWork {
        Object run(Session session) throws Exception;
    }

    /**
     * Runs the work in the queue's shared Session when the request takes part in the queue's
     * transaction, otherwise in a Session and Transaction of its own, committed when the work
     * succeeds and rolled back when it throws.
     */
    private Object doInSession(DSRequest req, SessionWork work) throws Exception {
        // In a shared Session the work is neither committed nor rolled back here; onSuccess or
        // onFailure finishes the queue's transaction.
        Session shared = getTransactionalSession(req);
        if (shared != null) return work.run(shared);

        // A Session of its own is always handed back in the finally block, whether the commit
        // succeeds or the work throws.
        Session session = HB.getSession(hbConfigName);
        Transaction tx = null;
        try {
            tx = HB.getTransaction(hbConfigName, session);
            Object result = work.run(session);
            HB.commitTransaction(hbConfigName, tx);
            return result;
        } catch (Exception e) {
            // The exception is rethrown after the rollback, so the caller sees the original
            // failure.
            HB.rollbackTransaction(hbConfigName, tx);
            throw e;
        } finally {
            HB.returnSession(hbConfigName, session);
        }
    }

    /**
     * The key joins a fixed attribute name with the configuration name, so DataSources on the same
     * configuration share one Session per queue, while each other configuration gets its own.
     */
    public String getTransactionObjectKey() throws Exception {
        return HB.TRANSACTION_ATTR + hbConfigName;
    }

    /**
     * The Session of the transaction of the request's queue for this configuration; one is opened
     * (and its transaction begun) when the request joins its queue's transaction and should start
     * one.  Null when the request is not transactional.
     */
    public Session getTransactionalSession(DSRequest req) throws Exception {
        // A request with no RPCManager is not part of a queue, so it always runs in its own
        // transaction.
        if (req == null || req.getRPCManager() == null) return null;
        RPCManager rpc = req.getRPCManager();
        Session session = (Session) rpc.getAttribute(getTransactionObjectKey());
        // An existing shared Session is reused only by requests that auto-join; a request that
        // does not join gets null and so runs in its own transaction.
        if (session != null) {
            if (!shouldAutoJoinTransaction(req)) return null;
            req.setPartOfTransaction(true);
            return session;
        }
        // A new shared Session is opened only when the request both joins and is allowed to start
        // the queue's transaction.
        if (!shouldAutoJoinTransaction(req) || !shouldAutoStartTransaction(req, true)) return null;

        session = HB.getSession(hbConfigName);
        // The returned Transaction is not kept, because onSuccess and onFailure get it back later
        // through session.getTransaction().
        HB.getTransaction(hbConfigName, session);
        // Storing the Session under the key lets later requests of the queue find it, and
        // registering the callback makes the queue's end commit or roll it back.
        rpc.setAttribute(getTransactionObjectKey(), session);
        rpc.registerCallback(this);
        req.setPartOfTransaction(true);
        return session;
    }

    /**
     * The queue succeeded: commit the shared transaction and close its Session.
     */
    public void onSuccess(RPCManager rpc) throws Exception {
        // Nothing is done when no shared Session was opened. The finally block removes the
        // attribute and returns the Session even when the commit throws, so a failed Session is
        // never reused.
        Session session = (Session) rpc.getAttribute(getTransactionObjectKey());
        if (session == null) return;
        try {
            HB.commitTransaction(hbConfigName, session.getTransaction());
        } finally {
            rpc.removeAttribute(getTransactionObjectKey());
            HB.returnSession(hbConfigName, session);
        }
    }

    /**
     * The queue failed: roll back the shared transaction and close its Session.
     */
    public void onFailure(RPCManager rpc, boolean transactionFailed) throws Exception {
        // Mirrors onSuccess with a rollback; the transactionFailed flag does not change what
        // happens.
        Session session = (Session) rpc.getAttribute(getTransactionObjectKey());
        if (session == null) return;
        try {
            HB.rollbackTransaction(hbConfigName, session.getTransaction());
        } finally {
            rpc.removeAttribute(getTransactionObjectKey());
            HB.returnSession(hbConfigName, session);
        }
    }

    /**
     * The EntityPersister reads and writes identifiers and property values by index, without going
     * through the entity's class, so Map-mode entities and mapped classes are handled the same
     * way.
     */
    private EntityPersister persister(Session session) {
        SessionImplementor impl = session.unwrap(SessionImplementor.class);
        return impl.getFactory().getMappingMetamodel().getEntityDescriptor(entityName);
    }

    // fetch //////////////////////////////////////////////////////////////////

    public DSResponse executeFetch(final DSRequest req) throws Exception {
        // The customHQL of the operation binding is read before a Session is opened; when it is
        // present, it replaces the generated query completely.
        Map opBinding = getOperationBinding(req.getOperationType(), req.getOperationId());
        final String customHQL = opBinding == null ? null : (String) opBinding.get("customHQL");
        return (DSResponse) doInSession(req, new SessionWork() {
            public Object run(Session session) throws Exception {
                return customHQL != null ? fetchCustom(session, req, customHQL) : fetch(session, req);
            }
        });
    }

    /**
     * The FROM text starts with a space so that it can follow "select count(*)", and substring(1)
     * strips that space for the row query. For example, " from Item e where (e.name = :p0)" serves
     * both queries, with the parameters bound to each.
     */
    private DSResponse fetch(Session session, DSRequest req) throws Exception {
        HQLWhere where = new HQLWhere(req.getTextMatchStyle());
        String condition = where.toHQL(req.getRawCriteria());
        String from = " from " + entityName + " " + ALIAS + (condition != null ? " where " + condition : "");

        long startRow = req.getStartRow();
        long endRow = req.getEndRow();
        // A negative endRow means no paging: every matching row is returned and no count query
        // runs.
        boolean paged = endRow >= 0;
        DSResponse resp = new DSResponse(this);
        // An empty window, for example startRow 20 with endRow 20, still runs the count so that
        // totalRows is reported, but it loads no rows.
        if (paged && endRow <= startRow) {
            resp.setStartRow(startRow);
            resp.setEndRow(startRow);
            Query<Long> count = session.createQuery("select count(*)" + from, Long.class);
            where.bind(count);
            resp.setTotalRows(count.getSingleResult().longValue());
            resp.setData(new ArrayList());
            resp.setSuccess();
            return resp;
        }

        Long total = null;
        if (paged) {
            Query<Long> count = session.createQuery("select count(*)" + from, Long.class);
            where.bind(count);
            total = count.getSingleResult();
        }
        // The ORDER BY is added only to the row query; the count query does not need it.
        Query<Object> query = session.createQuery(from.substring(1) + orderBy(req.getSortByFields()), Object.class);
        where.bind(query);
        if (paged) {
            // Paging uses int offsets, so startRow 0 and endRow 75 ask for 75 rows from offset 0.
            query.setFirstResult((int) startRow);
            query.setMaxResults((int) (endRow - startRow));
        }
        List rows = new ArrayList();
        EntityPersister persister = persister(session);
        for (Iterator i = query.list().iterator(); i.hasNext();) {
            rows.add(toRecord(i.next(), persister, session));
        }
        // Without paging, the response covers rows 0 to n, and totalRows is n.
        resp.setStartRow(paged ? startRow : 0);
        resp.setEndRow((paged ? startRow : 0) + rows.size());
        resp.setTotalRows(paged ? total.longValue() : rows.size());
        resp.setData(rows);
        resp.setSuccess();
        return resp;
    }

    /**
     * Runs the binding's HQL; its named parameters take the criteria (else the values) of the same
     * name.  Entities become records; rows of selected values become records keyed by the select
     * aliases.
     */
    private DSResponse fetchCustom(Session session, DSRequest req, String hql) throws Exception {
        // Every named parameter of the HQL is bound; a name found in neither the criteria nor the
        // values is bound to null.
        Query<Object> query = session.createQuery(hql, Object.class);
        Map criteria = req.getCriteria(false);
        Map values = req.getValues();
        for (Iterator i = query.getParameterMetadata().getNamedParameterNames().iterator(); i.hasNext();) {
            String name = (String) i.next();
            // containsKey lets an explicit null criterion win over a value of the same name.
            Object value = criteria != null && criteria.containsKey(name) ? criteria.get(name)
                    : (values != null ? values.get(name) : null);
            // A value is converted to the property's Java type only when a DataSource field of
            // that name maps a property; otherwise it is bound as it was sent.
            Property property = getField(name) != null ? propertyFor(name) : null;
            query.setParameter(name, property != null ? coerce(value, property.getType().getReturnedClass()) : value);
        }
        long startRow = req.getStartRow();
        long endRow = req.getEndRow();
        int pageSize = -1;
        // One extra row is requested to detect more data. For example, with startRow 0 and endRow
        // 50, maxResults is 51; if 51 rows arrive, the list is cut to 50 and totalRows becomes 51,
        // which tells the client another page exists.
        if (endRow >= 0) {
            pageSize = (int) Math.max(0, endRow - startRow);
            query.setFirstResult((int) startRow);
            query.setMaxResults(pageSize + 1);
        } else {
            // Without paging, the response always starts at row 0.
            startRow = 0;
        }
        String[] aliases = HB.getHQLQueryAliases(hbConfigName, session, hql);
        EntityPersister persister = persister(session);
        List rows = new ArrayList();
        List results = query.list();
        boolean more = pageSize >= 0 && results.size() > pageSize;
        if (more) results = results.subList(0, pageSize);
        for (Iterator i = results.iterator(); i.hasNext();) {
            Object row = i.next();
            // Rows of several selected values become records keyed by the select aliases, or
            // "column" plus the index when there are fewer aliases than cells.
            if (row instanceof Object[]) {
                Object[] cells = (Object[]) row;
                Map record = new LinkedHashMap();
                for (int c = 0; c < cells.length; c++) {
                    record.put(aliases != null && c < aliases.length ? aliases[c] : "column" + c, cells[c]);
                }
                rows.add(record);
            } else if (row != null && (row instanceof Map || session.contains(row))) {
                rows.add(toRecord(row, persister, session));
            } else {
                Map record = new LinkedHashMap();
                record.put(aliases != null && aliases.length > 0 ? aliases[0] : "column0", row);
                rows.add(record);
            }
        }
        DSResponse resp = new DSResponse(this);
        resp.setStartRow(startRow);
        resp.setEndRow(startRow + rows.size());
        // totalRows is exact only when no extra row came back; otherwise it is one more than the
        // rows seen so far.
        resp.setTotalRows(startRow + rows.size() + (more ? 1 : 0));
        resp.setData(rows);
        resp.setSuccess();
        return resp;
    }

    /**
     * The ORDER BY clause of the sortBy fields ("-name" sorts descending); fields that are no
     * basic property of the entity are left out.
     */
    private String orderBy(List sortBy) {
        // For example, sortBy ["-price", "name"] gives " order by e.price desc, e.name asc". The
        // leading space lets this be appended straight to the FROM text, and an empty list gives
        // "".
        if (sortBy == null) return "";
        StringBuffer order = new StringBuffer();
        for (Iterator i = sortBy.iterator(); i.hasNext();) {
            Object item = i.next();
            if (item == null) continue;
            String name = item.toString().trim();
            boolean descending = name.startsWith("-");
            if (descending) name = name.substring(1);
            Property property = propertyFor(name);
            if (property == null || !isBasic(property)) {
                log.debug("Ignoring sort on '" + name + "', which is no property of entity " + entityName);
                continue;
            }
            order.append(order.length() == 0 ? " order by " : ", ");
            order.append(ALIAS).append('.').append(property.getName()).append(descending ? " desc" : " asc");
        }
        return order.toString();
    }

    /**
     * The record of an entity: its identifier and basic properties under the names of the fields
     * that map them.
     */
    private Map toRecord(Object entity, EntityPersister persister, Session session) {
        // The record is built over the DataSource's fields, not the entity's properties, so its
        // keys are field names even where a nativeName maps a differently named property. Fields
        // with no property, or with a non-basic type, are left out.
        Map record = new LinkedHashMap();
        if (entity == null) return record;
        SessionImplementor impl = session.unwrap(SessionImplementor.class);
        String idName = persister.getIdentifierPropertyName();
        String[] names = persister.getPropertyNames();
        Type[] types = persister.getPropertyTypes();
        for (Iterator i = getFieldNames().iterator(); i.hasNext();) {
            String fieldName = (String) i.next();
            Property property = propertyFor(fieldName);
            if (property == null) continue;
            if (property.getName().equals(idName)) {
                // The identifier is not among the persister's property names, so it is read
                // separately.
                record.put(fieldName, persister.getIdentifier(entity, impl));
                continue;
            }
            for (int p = 0; p < names.length; p++) {
                if (!names[p].equals(property.getName())) continue;
                Type type = types[p];
                if (!type.isAssociationType() && !type.isCollectionType() && !type.isComponentType()) {
                    record.put(fieldName, persister.getPropertyValue(entity, p));
                }
                break;
            }
        }
        return record;
    }

    // add ////////////////////////////////////////////////////////////////////

    public DSResponse executeAdd(final DSRequest req) throws Exception {
        // A request that has only single values is treated as a batch of one.
        List valueSets = req.getValueSets();
        if (valueSets == null || valueSets.isEmpty()) valueSets = DataTools.makeList(req.getValues());
        final List sets = valueSets;
        List added = (List) doInSession(req, new SessionWork() {
            public Object run(Session session) throws Exception {
                EntityPersister persister = persister(session);
                List result = new ArrayList();
                for (Iterator i = sets.iterator(); i.hasNext();) {
                    Map values = (Map) i.next();
                    // Each entity is built, filled and persisted in turn, and flush sends its
                    // insert within the transaction, so a constraint failure surfaces before that
                    // record is built.
                    Object entity = newEntity();
                    applyValues(entity, values == null ? new HashMap() : values, persister, session, true);
                    HB.sessionPersist(hbConfigName, session, entityName, entity);
                    session.flush();
                    result.add(toRecord(entity, persister, session));
                }
                return result;
            }
        });
        // lastRow holds the last record added, and its keys become lastPrimaryKeys.
        if (!added.isEmpty()) {
            lastRow = added.get(added.size() - 1);
            lastPrimaryKeys = primaryKeysOf((Map) lastRow);
        }
        DSResponse resp = new DSResponse(this);
        resp.setAffectedRows(added.size());
        // A single added record is returned as a Map, and several as a List.
        resp.setData(added.size() == 1 ? added.get(0) : added);
        resp.setSuccess();
        return resp;
    }

    /**
     * A new, empty instance of the entity: a Map for a Map-mode entity, else the mapped class.
     */
    private Object newEntity() throws Exception {
        // With no mapped class, or a class that is a Map, the entity is created in Map mode; the
        // "$type$" entry tells Hibernate which entity the Map belongs to.
        Class cls = mapping.getMappedClass();
        if (cls == null || Map.class.isAssignableFrom(cls)) {
            Map entity = new HashMap();
            entity.put(DYNAMIC_TYPE_KEY, entityName);
            return entity;
        }
        // setAccessible lets mapped classes whose no-argument constructor is not public still be
        // created.
        Constructor constructor = cls.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /**
     * Sets the entity's properties from the values of the fields that map them, converted to the
     * properties' types.  The identifier is set only on new entities.
     */
    private void applyValues(Object entity, Map values, EntityPersister persister, Session session, boolean isNew) {
        // Keys that map no basic property are skipped without error. Values are converted to the
        // property's type first, so the string "5" reaches a Long property as 5L.
        SessionImplementor impl = session.unwrap(SessionImplementor.class);
        String idName = persister.getIdentifierPropertyName();
        String[] names = persister.getPropertyNames();
        for (Iterator i = values.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            if (!(key instanceof String)) continue;
            Property property = propertyFor((String) key);
            if (property == null || !isBasic(property)) continue;
            Object value = coerce(values.get(key), property.getType().getReturnedClass());
            if (property.getName().equals(idName)) {
                // The identifier is set only on new entities, and only when a value was sent, so
                // that a generator can assign one otherwise; an update never changes an entity's
                // identity.
                if (isNew && value != null) persister.setIdentifier(entity, value, impl);
                continue;
            }
            for (int p = 0; p < names.length; p++) {
                if (names[p].equals(property.getName())) {
                    persister.setPropertyValue(entity, p, value);
                    break;
                }
            }
        }
    }

    /**
     * A key missing from the record is still added, with a null value.
     */
    private Map primaryKeysOf(Map record) {
        Map keys = new LinkedHashMap();
        for (Iterator i = getPrimaryKeys().iterator(); i.hasNext();) {
            Object pk = i.next();
            keys.put(pk, record.get(pk));
        }
        return keys;
    }

    // update and remove //////////////////////////////////////////////////////

    /**
     * The primary key values of the record an update or remove addresses: from the criteria, then
     * the values, then the old values.  Null when any key is missing.
     */
    private Map primaryKeyValues(DSRequest req) {
        // The first non-null source wins for each key. A Collection or Map value means several
        // records rather than one, so for example criteria {id: [1, 2]} return null and the update
        // or remove takes the multi-record path.
        List pks = getPrimaryKeys();
        if (pks.isEmpty()) return null;
        Map criteria = req.getCriteria(false);
        Map values = req.getValues();
        Map oldValues = req.getOldValues();
        Map result = new LinkedHashMap();
        for (Iterator i = pks.iterator(); i.hasNext();) {
            String pk = (String) i.next();
            Object value = null;
            if (criteria != null && criteria.get(pk) != null) value = criteria.get(pk);
            else if (values != null && values.get(pk) != null) value = values.get(pk);
            else if (oldValues != null && oldValues.get(pk) != null) value = oldValues.get(pk);
            if (value == null || value instanceof Collection || value instanceof Map) return null;
            result.put(pk, value);
        }
        return result;
    }

    /**
     * The criteria that select the entities an update or remove changes: the primary key, else
     * (when allowed) the request's criteria.
     */
    private Object modificationCriteria(DSRequest req, Map pkValues) throws Exception {
        // When all primary keys are present, only they select the record, and any other criteria
        // are ignored.
        if (pkValues != null) return pkValues;
        Map opBinding = getOperationBinding(req.getOperationType(), req.getOperationId());
        // Multiple records may be changed if either the request or its operation binding allows
        // it.
        boolean allowMultiUpdate = req.getAllowMultiUpdate()
                || (opBinding != null && DataTools.asBoolean(opBinding.get("allowMultiUpdate"), false));
        if (!allowMultiUpdate) {
            throw new UpdateWithoutPKException("Criteria received from the client for a "
                    + req.getOperationType() + " on " + getName() + " do not include values for all primary keys "
                    + getPrimaryKeys() + ", and the operation does not allow updating several records");
        }
        // Emptiness is checked on the simple form of the criteria, but the raw criteria are
        // returned, so AdvancedCriteria reach findEntities unchanged.
        Map criteria = req.getCriteria(false);
        if (criteria == null || criteria.isEmpty()) {
            throw new Exception("A " + req.getOperationType() + " on " + getName() + " without criteria would affect every record");
        }
        return req.getRawCriteria();
    }

    /**
     * The managed entities matching the criteria (primary key values are matched exactly).
     */
    private List findEntities(Session session, Object criteria, String textMatchStyle) throws Exception {
        // The entities are loaded into the Session, so changes that applyValues makes to them are
        // written on the next flush.
        HQLWhere where = new HQLWhere(textMatchStyle);
        String condition = where.toHQL(criteria);
        Query<Object> query = session.createQuery("from " + entityName + " " + ALIAS
                + (condition != null ? " where " + condition : ""), Object.class);
        where.bind(query);
        return query.list();
    }

    public DSResponse executeUpdate(final DSRequest req) throws Exception {
        final Map pkValues = primaryKeyValues(req);
        final Object criteria = modificationCriteria(req, pkValues);
        // An update that sends no values still loads and flushes the matching entities, and then
        // returns their records.
        final Map values = req.getValues() == null ? new HashMap() : req.getValues();
        List updated = (List) doInSession(req, new SessionWork() {
            public Object run(Session session) throws Exception {
                EntityPersister persister = persister(session);
                List result = new ArrayList();
                // A primary-key lookup is forced to "exact", so a text key is never matched as a
                // substring.
                List entities = findEntities(session, criteria, pkValues != null ? "exact" : req.getTextMatchStyle());
                for (Iterator i = entities.iterator(); i.hasNext();) {
                    Object entity = i.next();
                    applyValues(entity, values, persister, session, false);
                }
                // A single flush writes every changed entity, and the records are built only after
                // it, so they show the stored state.
                session.flush();
                for (Iterator i = entities.iterator(); i.hasNext();) {
                    result.add(toRecord(i.next(), persister, session));
                }
                return result;
            }
        });
        if (!updated.isEmpty()) {
            // Unlike add, which keeps the last record, an update keeps the first one it changed.
            lastRow = updated.get(0);
            lastPrimaryKeys = primaryKeysOf((Map) lastRow);
        }
        DSResponse resp = new DSResponse(this);
        resp.setAffectedRows(updated.size());
        resp.setData(updated.size() == 1 ? updated.get(0) : updated);
        resp.setSuccess();
        return resp;
    }

    /**
     * Returns the primary keys of each removed entity; they are read before sessionRemove, while
     * the entity is still managed.
     */
    public DSResponse executeRemove(final DSRequest req) throws Exception {
        final Map pkValues = primaryKeyValues(req);
        final Object criteria = modificationCriteria(req, pkValues);
        List removed = (List) doInSession(req, new SessionWork() {
            public Object run(Session session) throws Exception {
                EntityPersister persister = persister(session);
                List result = new ArrayList();
                List entities = findEntities(session, criteria, pkValues != null ? "exact" : req.getTextMatchStyle());
                for (Iterator i = entities.iterator(); i.hasNext();) {
                    Object entity = i.next();
                    result.add(primaryKeysOf(toRecord(entity, persister, session)));
                    HB.sessionRemove(hbConfigName, session, entity);
                }
                session.flush();
                return result;
            }
        });
        if (!removed.isEmpty()) lastPrimaryKeys = (Map) removed.get(0);
        DSResponse resp = new DSResponse(this);
        resp.setAffectedRows(removed.size());
        resp.setData(removed);
        resp.setSuccess();
        return resp;
    }

    // values /////////////////////////////////////////////////////////////////

    /**
     * The value converted to the Java type of a property (numbers, booleans, dates and text from
     * one another); values that can't be converted are returned as they are.
     */
    static Object coerce(Object value, Class type) {
        // A null value or a null type returns the value unchanged. Primitives are boxed first,
        // because int.class.isInstance is false for every object.
        if (value == null || type == null) return value;
        if (type.isPrimitive()) type = boxed(type);
        if (type.isInstance(value)) return value;
        try {
            if (Number.class.isAssignableFrom(type)) {
                BigDecimal number;
                // Numbers pass through BigDecimal, so "12.7" converted to Integer gives 12. NaN or
                // infinite doubles fail to parse; the RuntimeException is caught below and the
                // value is returned as it was.
                if (value instanceof Number) number = new BigDecimal(value.toString());
                else {
                    String text = value.toString().trim();
                    // Blank text converts to null rather than failing, so an empty form value
                    // clears a numeric property.
                    if (text.length() == 0) return null;
                    number = new BigDecimal(text);
                }
                // Narrowing keeps only the low-order bits, as BigDecimal.intValue does, so
                // 3000000000 converted to Integer becomes -1294967296.
                if (type == Long.class) return Long.valueOf(number.longValue());
                if (type == Integer.class) return Integer.valueOf(number.intValue());
                if (type == Short.class) return Short.valueOf(number.shortValue());
                if (type == Byte.class) return Byte.valueOf(number.byteValue());
                if (type == Double.class) return Double.valueOf(number.doubleValue());
                if (type == Float.class) return Float.valueOf(number.floatValue());
                if (type == BigDecimal.class) return number;
                if (type == BigInteger.class) return number.toBigInteger();
                // Any other Number subclass gets the original value back.
                return value;
            }
            if (type == Boolean.class) return Boolean.valueOf(DataTools.asBoolean(value));
            if (type == String.class) return value.toString();
            // Only the first character of the text is kept, and empty text becomes null.
            if (type == Character.class) {
                String text = value.toString();
                return text.length() == 0 ? null : Character.valueOf(text.charAt(0));
            }
            // asDate throws DateTimeParseException for text that is not an ISO date, so a string
            // such as "ACTIVE" for a non-date type is caught below and passed through unchanged.
            Date date = asDate(value);
            if (date != null) {
                if (type == Timestamp.class) return new Timestamp(date.getTime());
                if (type == java.sql.Date.class) return new java.sql.Date(date.getTime());
                if (type == Time.class) return new Time(date.getTime());
                if (type == Date.class) return date;
                // java.time types are derived in the server's default time zone.
                ZoneId zone = ZoneId.systemDefault();
                if (type == LocalDate.class) return Instant.ofEpochMilli(date.getTime()).atZone(zone).toLocalDate();
                if (type == LocalDateTime.class) return Instant.ofEpochMilli(date.getTime()).atZone(zone).toLocalDateTime();
                if (type == LocalTime.class) return Instant.ofEpochMilli(date.getTime()).atZone(zone).toLocalTime();
                if (type == Instant.class) return Instant.ofEpochMilli(date.getTime());
            }
        } catch (RuntimeException e) {
            // A failed conversion is only logged at debug level, and the query or persister then
            // receives the original value.
            log.debug("Could not convert " + value + " to " + type.getName() + ": " + e);
        }
        return value;
    }

    private static Class boxed(Class primitive) {
        if (primitive == long.class) return Long.class;
        if (primitive == int.class) return Integer.class;
        if (primitive == short.class) return Short.class;
        if (primitive == byte.class) return Byte.class;
        if (primitive == double.class) return Double.class;
        if (primitive == float.class) return Float.class;
        if (primitive == boolean.class) return Boolean.class;
        if (primitive == char.class) return Character.class;
        return primitive;
    }

    /**
     * A date value as a java.util.Date: dates, java.time values, epoch milliseconds and ISO text
     * (yyyy-MM-dd, optionally with THH:mm[:ss]).  Null for anything else.
     */
    private static Date asDate(Object value) {
        // Dates and Instants keep their exact moment. LocalDate and LocalDateTime are placed in
        // the server's default zone, and a LocalDate is taken at the start of that day.
        if (value instanceof Date) return (Date) value;
        ZoneId zone = ZoneId.systemDefault();
        if (value instanceof LocalDate) return Date.from(((LocalDate) value).atStartOfDay(zone).toInstant());
        if (value instanceof LocalDateTime) return Date.from(((LocalDateTime) value).atZone(zone).toInstant());
        if (value instanceof Instant) return Date.from((Instant) value);
        // Any number is read as milliseconds since the epoch.
        if (value instanceof Number) return new Date(((Number) value).longValue());
        if (value instanceof String) {
            // A space between date and time becomes 'T', so "yyyy-MM-dd HH:mm" parses like
            // "yyyy-MM-ddTHH:mm".
            String text = ((String) value).trim().replace(' ', 'T');
            if (text.length() == 0) return null;
            // Text without a time parses as a date at midnight in the default zone. Text ending in
            // Z is read as a UTC instant, and other text as a local date-time; an offset such as
            // +02:00 fails to parse and throws.
            if (text.indexOf('T') < 0) return Date.from(LocalDate.parse(text).atStartOfDay(zone).toInstant());
            if (text.endsWith("Z")) return Date.from(Instant.parse(text));
            return Date.from(LocalDateTime.parse(text).atZone(zone).toInstant());
        }
        return null;
    }

    // criteria ///////////////////////////////////////////////////////////////

    /**
     * Turns criteria into an HQL condition over the entity's properties (alias "e"), with the
     * values as named parameters: simple criteria (field to value, compared per the text match
     * style; a list of values matches any of them) or AdvancedCriteria.  Criteria on names that are
     * no property of the entity are ignored.
     */
    private class HQLWhere {

        private String textMatchStyle;
        /**
         * Parameters are named p0, p1, and so on, in the order the condition asks for them;
         * insertion order keeps each name tied to its value.
         */
        private Map params = new LinkedHashMap();

        HQLWhere(String textMatchStyle) {
            // Null means "exact", so simple criteria compare with "=" unless a style asks
            // otherwise.
            this.textMatchStyle = textMatchStyle == null ? "exact" : textMatchStyle;
        }

        /** The condition, or null when the criteria restrict nothing. */
        String toHQL(Object crit) throws Exception {
            // Clearing the parameters restarts the numbering at p0, so bind sets only the
            // parameters of the latest condition; bind must come after toHQL.
            params.clear();
            return criteriaToHQL(crit);
        }

        /**
         * The same parameters can be bound to several queries, as fetch does for its count query
         * and its row query.
         */
        void bind(Query query) {
            for (Iterator i = params.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                query.setParameter((String) entry.getKey(), entry.getValue());
            }
        }

        private String criteriaToHQL(Object crit) throws Exception {
            // A list of criteria sets is ORed together. A set that restricts nothing makes the
            // whole list restrict nothing, because that set alone already matches every record.
            if (crit instanceof List) {
                List parts = new ArrayList();
                for (Iterator i = ((List) crit).iterator(); i.hasNext();) {
                    String part = criteriaToHQL(i.next());
                    // one criteria set without conditions matches everything
                    if (part == null) return null;
                    parts.add(part);
                }
                return parts.isEmpty() ? null : "(" + join(parts, " or ") + ")";
            }
            // Anything that is neither a List nor a Map adds no restriction.
            if (!(crit instanceof Map)) return null;
            Map map = (Map) crit;
            // Since && binds tighter than ||, criteria count as advanced when they carry the
            // AdvancedCriteria constructor, or when they carry an operator together with either
            // criteria or a fieldName.
            if ("AdvancedCriteria".equals(map.get("_constructor")) || map.get("operator") != null
                    && (map.get("criteria") != null || map.get("fieldName") != null)) {
                return advancedToHQL(map);
            }
            return simpleToHQL(map);
        }

        private String simpleToHQL(Map map) throws Exception {
            List parts = new ArrayList();
            for (Iterator i = map.keySet().iterator(); i.hasNext();) {
                Object key = i.next();
                // Keys starting with "_", such as _constructor, are metadata rather than criteria
                // on a field.
                if (!(key instanceof String) || ((String) key).startsWith("_")) continue;
                Property property = propertyFor((String) key);
                if (property == null || !isBasic(property)) {
                    log.debug("Ignoring criterion on '" + key + "', which is no property of entity " + entityName);
                    continue;
                }
                Object value = map.get(key);
                String part;
                // A collection value matches any of its values. For example, {status: ["a", "b"]}
                // becomes "((e.status = :p0 or e.status = :p1))", while an empty collection adds
                // no restriction for that key.
                if (value instanceof Collection) {
                    List ors = new ArrayList();
                    for (Iterator v = ((Collection) value).iterator(); v.hasNext();) {
                        ors.add(simpleCondition((String) key, property, v.next()));
                    }
                    part = ors.isEmpty() ? null : "(" + join(ors, " or ") + ")";
                } else {
                    part = simpleCondition((String) key, property, value);
                }
                if (part != null) parts.add(part);
            }
            return parts.isEmpty() ? null : "(" + join(parts, " and ") + ")";
        }

        /**
         * A null value matches only null properties.
         */
        private String simpleCondition(String fieldName, Property property, Object value) {
            String path = path(property);
            if (value == null) return path + " is null";
            String style = textMatchStyle;
            DSField field = getField(fieldName);
            // The field is never null here, because propertyFor found it. Non-text properties, and
            // fields that ignore the text match style, are always compared exactly.
            if (Boolean.TRUE.equals(field.shouldIgnoreTextMatchStyle()) || !isText(property)) style = "exact";
            // Both "substring" and "startsWith" match case-insensitively. Every other style,
            // "exact" included, uses a case-sensitive "=".
            if ("substring".equals(style)) return like(property, value, true, true, true, false);
            if ("startsWith".equals(style)) return like(property, value, false, true, true, false);
            return compare(property, "=", value, false);
        }

        private String advancedToHQL(Map crit) throws Exception {
            String operator = (String) crit.get("operator");
            // A criterion without an operator is treated as "and".
            if (operator == null) operator = "and";
            if ("and".equals(operator) || "or".equals(operator) || "not".equals(operator)) {
                List parts = new ArrayList();
                List subCriteria = (List) crit.get("criteria");
                if (subCriteria != null) {
                    for (Iterator i = subCriteria.iterator(); i.hasNext();) {
                        Object sub = i.next();
                        // Sub-criteria that are not Maps, or that restrict nothing, are dropped;
                        // if none is left, the whole group restricts nothing.
                        String part = sub instanceof Map ? advancedToHQL((Map) sub) : null;
                        if (part != null) parts.add(part);
                    }
                }
                if (parts.isEmpty()) return null;
                // "not" negates the OR of its parts, so "not" over [A, B] matches records where
                // neither A nor B holds.
                if ("not".equals(operator)) return "not (" + join(parts, " or ") + ")";
                return "(" + join(parts, "and".equals(operator) ? " and " : " or ") + ")";
            }

            String fieldName = (String) crit.get("fieldName");
            // An unknown field or a non-basic property is logged and ignored, not rejected.
            Property property = fieldName == null ? null : propertyFor(fieldName);
            if (property == null || !isBasic(property)) {
                log.debug("Ignoring criterion on '" + fieldName + "', which is no property of entity " + entityName);
                return null;
            }
            String path = path(property);
            Object value = crit.get("value");
            Object start = crit.get("start");
            Object end = crit.get("end");

            // comparisons with another field of the record
            if (operator.endsWith("Field")) {
                Property other = value == null ? null : propertyFor(value.toString());
                if (other == null || !isBasic(other)) {
                    throw new Exception("Operator " + operator + ": '" + value + "' is no property of entity " + entityName);
                }
                String otherPath = path(other);
                if ("equalsField".equals(operator)) return path + " = " + otherPath;
                if ("notEqualField".equals(operator)) return path + " <> " + otherPath;
                if ("greaterThanField".equals(operator)) return path + " > " + otherPath;
                if ("lessThanField".equals(operator)) return path + " < " + otherPath;
                if ("greaterOrEqualField".equals(operator)) return path + " >= " + otherPath;
                if ("lessOrEqualField".equals(operator)) return path + " <= " + otherPath;
                throw new Exception("Operator '" + operator + "' is not supported by Hibernate DataSources");
            }

            if ("isNull".equals(operator)) return path + " is null";
            if ("notNull".equals(operator)) return path + " is not null";
            if ("isBlank".equals(operator)) return "(" + path + " is null or " + path + " = '')";
            if ("notBlank".equals(operator)) return "(" + path + " is not null and " + path + " <> '')";
            if ("equals".equals(operator)) return value == null ? path + " is null" : compare(property, "=", value, false);
            // In SQL, "<>" is not true when the column is null, so "or is null" keeps rows with no
            // value. For example, notEqual "x" becomes "(e.status <> :p0 or e.status is null)".
            if ("notEqual".equals(operator)) return value == null ? path + " is not null"
                    : "(" + compare(property, "<>", value, false) + " or " + path + " is null)";
            if ("iEquals".equals(operator)) return value == null ? path + " is null" : compare(property, "=", value, true);
            if ("iNotEqual".equals(operator)) return value == null ? path + " is not null"
                    : "(" + compare(property, "<>", value, true) + " or " + path + " is null)";
            if ("greaterThan".equals(operator)) return compare(property, ">", value, false);
            if ("lessThan".equals(operator)) return compare(property, "<", value, false);
            if ("greaterOrEqual".equals(operator)) return compare(property, ">=", value, false);
            if ("lessOrEqual".equals(operator)) return compare(property, "<=", value, false);
            // The "i" prefix makes the comparison case-insensitive, and only the Inclusive forms
            // include their bounds. A missing start or end gives a one-sided range, and if both
            // are missing nothing is restricted.
            if ("between".equals(operator) || "iBetween".equals(operator)
                    || "betweenInclusive".equals(operator) || "iBetweenInclusive".equals(operator)) {
                boolean ci = operator.startsWith("i");
                boolean inclusive = operator.endsWith("Inclusive");
                List parts = new ArrayList();
                if (start != null) parts.add(compare(property, inclusive ? ">=" : ">", start, ci));
                if (end != null) parts.add(compare(property, inclusive ? "<=" : "<", end, ci));
                return parts.isEmpty() ? null : "(" + join(parts, " and ") + ")";
            }
            if ("inSet".equals(operator) || "notInSet".equals(operator)) {
                // A single value is wrapped as a set of one.
                List values = value instanceof Collection ? new ArrayList((Collection) value) : new ArrayList();
                if (!(value instanceof Collection) && value != null) values.add(value);
                boolean negate = "notInSet".equals(operator);
                // An empty set makes inSet match nothing ("1 = 0") and makes notInSet restrict
                // nothing.
                if (values.isEmpty()) return negate ? null : "(1 = 0)";
                List items = new ArrayList();
                for (Iterator i = values.iterator(); i.hasNext();) {
                    Object item = i.next();
                    if (item != null) items.add(parameter(property, item));
                }
                String hql = items.isEmpty() ? null : path + (negate ? " not in (" : " in (") + join(items, ", ") + ")";
                // Nulls cannot go into an HQL IN list, so they become an "is null" test. For
                // example, inSet [1, null] gives "(e.id in (:p0) or e.id is null)". notInSet
                // without a null keeps null rows, for the same reason as notEqual.
                if (values.contains(null)) {
                    String nullPart = path + (negate ? " is not null" : " is null");
                    hql = hql == null ? nullPart : "(" + hql + (negate ? " and " : " or ") + nullPart + ")";
                } else if (negate && hql != null) {
                    hql = "(" + hql + " or " + path + " is null)";
                }
                return hql;
            }

            // pattern operators
            boolean caseInsensitive = operator.startsWith("i");
            String op = caseInsensitive ? Character.toLowerCase(operator.charAt(1)) + operator.substring(2) : operator;
            boolean negate = false;
            if (op.startsWith("not")) {
                negate = true;
                op = Character.toLowerCase(op.charAt(3)) + op.substring(4);
            }
            if ("contains".equals(op) || "startsWith".equals(op) || "endsWith".equals(op)) {
                // A pattern operator with no value adds no restriction.
                if (value == null) return null;
                // "contains" pads both ends with %, "startsWith" pads only the end, and "endsWith"
                // pads only the start.
                return like(property, value, !"startsWith".equals(op), !"endsWith".equals(op), caseInsensitive, negate);
            }
            throw new Exception("Operator '" + operator + "' is not supported by Hibernate DataSources");
        }

        private String path(Property property) {
            return ALIAS + "." + property.getName();
        }

        /**
         * The case-insensitive form applies only to text properties; for other types the flag is
         * ignored. The value is already lowercase text, so its parameter is not converted to the
         * property's type.
         */
        private String compare(Property property, String op, Object value, boolean caseInsensitive) {
            if (caseInsensitive && isText(property)) {
                return "lower(" + path(property) + ") " + op + " "
                        + parameter(null, value == null ? null : value.toString().toLowerCase());
            }
            return path(property) + " " + op + " " + parameter(property, value);
        }

        /**
         * Non-text properties are cast to String so that patterns work on numbers too. %, _ and
         * the escape character itself are escaped with '!', so "50%_off" as a substring becomes
         * "%50!%!_off%".
         */
        private String like(Property property, Object value, boolean leading, boolean trailing,
                            boolean caseInsensitive, boolean negate) {
            String text = value.toString();
            String target = path(property);
            if (!isText(property)) target = "cast(" + target + " as String)";
            if (caseInsensitive) {
                target = "lower(" + target + ")";
                text = text.toLowerCase();
            }
            StringBuffer pattern = new StringBuffer();
            if (leading) pattern.append('%');
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '%' || c == '_' || c == LIKE_ESCAPE) pattern.append(LIKE_ESCAPE);
                pattern.append(c);
            }
            if (trailing) pattern.append('%');
            String hql = target + (negate ? " not" : "") + " like " + parameter(null, pattern.toString())
                         + " escape '" + LIKE_ESCAPE + "'";
            // A negated pattern also keeps rows whose property is null, which NOT LIKE alone would
            // drop.
            if (negate) hql = "(" + hql + " or " + path(property) + " is null)";
            return hql;
        }

        /**
         * A named parameter holding the value, converted to the property's type when one is given.
         */
        private String parameter(Property property, Object value) {
            // The params map only grows between clears, so the name taken from its size is always
            // new.
            String name = "p" + params.size();
            params.put(name, property == null ? value : coerce(value, property.getType().getReturnedClass()));
            return ":" + name;
        }

        private boolean isText(Property property) {
            Class cls = property.getType().getReturnedClass();
            return cls == String.class || cls == Character.class || cls == char.class;
        }
    }

    private static String join(List parts, String separator) {
        StringBuffer buf = new StringBuffer();
        for (Iterator i = parts.iterator(); i.hasNext();) {
            if (buf.length() > 0) buf.append(separator);
            buf.append(i.next());
        }
        return buf.toString();
    }

    // IHibernateDataSource ///////////////////////////////////////////////////

    /**
     * A JDBC connection from the connection provider of this DataSource's Hibernate configuration
     * (the default one for the instance InterfaceProvider hands out), in auto-commit mode.  Closing
     * it, or freeStaticConnection, hands it back to Hibernate.
     */
    public Connection getStaticConnection() throws Exception {
        // The connection comes from the connection provider of this DataSource's own configuration
        // and is wrapped in a proxy that only implements Connection; every other call is forwarded
        // to the real connection.
        SessionFactoryImplementor factory = HB.get(hbConfigName).unwrap(SessionFactoryImplementor.class);
        ConnectionProvider provider = factory.getServiceRegistry().requireService(ConnectionProvider.class);
        Connection conn = provider.getConnection();
        HibernateConnection handler = new HibernateConnection(conn, provider);
        return (Connection) Proxy.newProxyInstance(HibernateDataSource.class.getClassLoader(),
                new Class[] {Connection.class}, handler);
    }

    /**
     * Recognises only proxies whose handler is a HibernateConnection, so connections from other
     * pools are left untouched.
     */
    public boolean isStaticHibernateConnection(Connection conn) throws Exception {
        return conn != null && Proxy.isProxyClass(conn.getClass())
               && Proxy.getInvocationHandler(conn) instanceof HibernateConnection;
    }

    public void freeStaticConnection(Connection conn) throws Exception {
        if (!isStaticHibernateConnection(conn)) return;
        ((HibernateConnection) Proxy.getInvocationHandler(conn)).release();
    }

    /**
     * The SQL driver registry's type name ("hsqldb", "postgresql", "mysql", ...) of the dialect of
     * this DataSource's Hibernate configuration; null when the dialect matches no known type.
     */
    public String getHibernateDialectAsDbType() throws Exception {
        Dialect dialect = HB.getDialect(hbConfigName);
        String typeName = HB.getSmartClientDBTypeName(hbConfigName, dialect);
        // The type name is lowercased to match the driver registry's names.
        return typeName == null ? null : typeName.toLowerCase();
    }

    /**
     * A connection borrowed from Hibernate's connection provider: released once, on close() or
     * freeStaticConnection, after committing open work and restoring its auto-commit mode.
     */
    private static class HibernateConnection implements InvocationHandler {

        private final Connection target;
        private final ConnectionProvider provider;
        /**
         * The connection's auto-commit mode when it was borrowed; release restores it before
         * handing the connection back.
         */
        private final boolean originalAutoCommit;
        /**
         * Guarded by the handler's lock, so release runs only once even when close() and
         * freeStaticConnection are both called.
         */
        private boolean released = false;

        HibernateConnection(Connection target, ConnectionProvider provider) throws SQLException {
            this.target = target;
            this.provider = provider;
            this.originalAutoCommit = target.getAutoCommit();
            // Auto-commit is forced on, so each statement commits by itself unless the caller
            // turns it off.
            if (!originalAutoCommit) target.setAutoCommit(true);
        }

        /**
         * Work left open by a caller who turned auto-commit off is committed before the original
         * mode is restored. closeConnection runs even if the commit or restore throws.
         */
        synchronized void release() throws SQLException {
            if (released) return;
            released = true;
            try {
                if (!target.isClosed()) {
                    if (!target.getAutoCommit()) target.commit();
                    target.setAutoCommit(originalAutoCommit);
                }
            } finally {
                provider.closeConnection(target);
            }
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            // close() releases the connection instead of closing it, and isClosed reports true
            // once released, even though the real connection lives on in the pool.
            if ("close".equals(name) && method.getParameterCount() == 0) {
                release();
                return null;
            }
            if ("isClosed".equals(name) && method.getParameterCount() == 0) {
                synchronized (this) {
                    return Boolean.valueOf(released || target.isClosed());
                }
            }
            // Equality and hashing follow the proxy's identity, so two proxies over the same
            // pooled connection stay distinct.
            if ("equals".equals(name) && method.getParameterCount() == 1) return Boolean.valueOf(proxy == args[0]);
            if ("hashCode".equals(name) && method.getParameterCount() == 0) return Integer.valueOf(System.identityHashCode(proxy));
            if ("toString".equals(name) && method.getParameterCount() == 0) return "Hibernate connection " + target;
            // Any other call after release fails with an SQLException rather than touching a
            // connection Hibernate may have handed out again.
            synchronized (this) {
                if (released) throw new SQLException("The connection has been handed back to Hibernate");
            }
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                // The exception thrown by the real connection is unwrapped, so callers see the
                // driver's SQLException and not the reflection wrapper.
                throw e.getCause();
            }
        }
    }
}
