/*
 * Gives static access to Hibernate providers, one for each configuration name. Most methods simply
 * forward to the provider for their name. An empty or null name means the default configuration,
 * whose settings sit directly under the hibernate subtree of the global config, while any other
 * name reads a child subtree of it. On the first use of a name, initializeProvider picks a
 * provider class and creates it by reflection with the settings as Properties. The class comes
 * from the explicit provider setting or, when that is absent, from the lookup style and the
 * Hibernate version found on the classpath. The new provider is cached in a map for all later
 * calls.
 */
package com.belvenix.hibernate;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.log.Logger;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.boot.Metadata;
import org.hibernate.dialect.Dialect;
import org.hibernate.mapping.Collection;
import org.hibernate.mapping.PersistentClass;

public class HB {
	
	private static final String CLASS_NAME = HB.class.getName();
	private static final Logger log = new Logger(CLASS_NAME);


    /**
     * Root config subtree for these settings. Together with PROVIDER it forms the key HB_PROVIDER.
     */
    public static final String HB_PREFIX = "hibernate";

    public static final String PROVIDER = "provider";

    /**
     * When no provider is set, a lookup style of "spring" selects a Spring provider class, and any
     * other non-null style is rejected.
     */
    public static final String CONFIG_LOOKUP_STYLE = "config.lookupStyle";
    public static final String LOOKUP_STYLE_SPRING = "spring";

    public static final String DEFAULT_HB6_PROVIDER = "com.belvenix.hibernate.HB6Provider";
    public static final String DEFAULT_HB7_PROVIDER = "com.belvenix.hibernate.HB7Provider";
    public static final String DEFAULT_SPRING_HB6_PROVIDER = "com.belvenix.hibernate.SpringHB6Provider";
    public static final String DEFAULT_SPRING_HB7_PROVIDER = "com.belvenix.hibernate.SpringHB7Provider";
    /**
     * Null until isHibernate7 first runs; afterwards it holds the cached result of the probe.
     */
    private static Boolean isHibernate7 = null;
    
    /**
     * Probes once for a class that Hibernate 7 brought in, then caches the answer for later calls.
     */
    private static boolean isHibernate7() {
    	// The probe is a single class lookup: if the class is found the result is 7.x, and if
    	// ClassNotFoundException is thrown the result is 6.x. Only the first call logs.
    	if (isHibernate7 == null) {
	    	try {
	            Class.forName("org.hibernate.query.restriction.Restriction");
	            isHibernate7 = true;
	            log.warn("Detected Hibernate 7.x (org.hibernate.query.restriction.Restriction found)");
	        } catch (ClassNotFoundException e) {
	            isHibernate7 = false;
	            log.warn("Detected Hibernate 6.x (org.hibernate.query.restriction.Restriction not found)");
	        }
    	}
    	return isHibernate7;
    }

    public static final String DEFAULT_HB_PROVIDER = DEFAULT_HB6_PROVIDER;
    /**
     * Resolves to "hibernate.provider".
     */
    public static final String HB_PROVIDER = HB_PREFIX+"."+PROVIDER;

    public static final String TRANSACTION_ATTR = "_isc_hibernate_transaction_";
    public static final String SHORT_TRANSACTION_ATTR = "hibernate";



    /**
     * Each overload without a name passes the empty string, which selects the default
     * configuration.
     */
    public static SessionFactory get() {
        return get("");
    }

    public static SessionFactory get(String configName) {
        return getProvider(configName).get();
    }

    public static Session getSession() throws HibernateException {
        return getSession("");
    }

    public static Session getSession(String configName) throws HibernateException {
        return getProvider(configName).getSession();
    }

    public static void returnSession(Session session) {
        returnSession("", session);
    }

    public static void returnSession(String configName, Session session) {
        getProvider(configName).returnSession(session);
    }

    public static Transaction getTransaction(Session session) throws HibernateException {
        return getTransaction("", session);
    }

    public static Transaction getTransaction(String configName, Session session) throws HibernateException {
        return getProvider(configName).getTransaction(session);
    }

    public static void commitTransaction(Transaction tx) throws HibernateException {
        commitTransaction("", tx);
    }

    public static void commitTransaction(String configName, Transaction tx) throws HibernateException {
        getProvider(configName).commitTransaction(tx);
    }

    public static void rollbackTransaction(Transaction tx) {
        rollbackTransaction("", tx);
    }

    public static void rollbackTransaction(String configName, Transaction tx) {
        getProvider(configName).rollbackTransaction(tx);
    }

    public static Dialect getDialect() {
        return getDialect("");
    }

    public static Dialect getDialect(String configName) {
        return getProvider(configName).getDialect();
    }

    public static Metadata getMetadata() {
        return getMetadata("");
    }

    public static Metadata getMetadata(String configName) {
        return getProvider(configName).getMetadata();
    }

    public static Iterator<PersistentClass> getMappings() {
        return getMappings("");
    }

    public static Iterator<PersistentClass> getMappings(String configName) {
        return getProvider(configName).getMappings();
    }

    public static PersistentClass getMapping(String entityName) {
        return getMapping("", entityName);
    }

    public static PersistentClass getMapping(String configName, String entityName) {
        return getProvider(configName).getMapping(entityName);
    }

    public static Collection getCollectionMapping(String role) {
        return getCollectionMapping("", role);
    }

    public static Collection getCollectionMapping(String configName, String role) {
        return getProvider(configName).getCollectionMapping(role);
    }

    public static void addMapping(String mapping) {
        addMapping("", mapping);
    }

    public static void addMapping(String configName, String mapping) {
        getProvider(configName).addMapping(mapping);
    }

    public static void addMapping(Class mapping) {
        addMapping("", mapping);
    }

    public static void addMapping(String configName, Class mapping) {
        getProvider(configName).addMapping(mapping);
    }

    public static Object getSchemaUpdate() {
        return getSchemaUpdate("");
    }

    public static Object getSchemaUpdate(String configName) {
        return getProvider(configName).getSchemaUpdate();
    }

    public static Object getSchemaExport() {
        return getSchemaExport("");
    }

    public static Object getSchemaExport(String configName) {
        return getProvider(configName).getSchemaExport();
    }


    /**
     * Keyed by configuration name, with the default stored under the empty string. Entries are
     * only ever added, so each provider is kept from its creation onward.
     */
    private static final HashMap<String, HBProviderInterface> providers = new HashMap<>();
    /**
     * A null name is treated as the default configuration. The cache is read under the class lock;
     * creation is synchronized on the same lock.
     */
    protected static HBProviderInterface getProvider(String configName) {

        // For example, getProvider(null) and getProvider("") return the same cached provider.
        if (configName == null)
            configName = "";

        HBProviderInterface hbProvider;
        // The lock is held only for the map read, so cache hits are short. A miss falls through to
        // initializeProvider, which takes the class lock again.
        synchronized (HB.class) {
            hbProvider = providers.get(configName);
        }
        if (hbProvider == null) {
            hbProvider = initializeProvider(configName);
        }

        return hbProvider;
    }

    private static synchronized HBProviderInterface initializeProvider(String configName) {

        // Another thread may have created the provider between the unlocked miss and this lock, so
        // that provider is returned instead of a second one being made.
        HBProviderInterface existing = providers.get(configName);
        if (existing != null)
            return existing;

        // The default configuration uses the hibernate subtree itself. A name such as "reports"
        // uses the "reports" child of that subtree.
        Config hbConfig = Config.getGlobal().getSubtree(HB_PREFIX);
        if (hbConfig != null && !"".equals(configName))
            hbConfig = hbConfig.getSubtree(configName);
        // no settings at all: the provider rejects the missing configuration file
        if (hbConfig == null)
            hbConfig = new Config();

        // An explicit provider setting wins over both the lookup style and version detection.
        String hbProviderClassName = hbConfig.getString(PROVIDER);
        if (hbProviderClassName == null) {

            String lookupStyle = hbConfig.getString(CONFIG_LOOKUP_STYLE);
            if (lookupStyle != null) {
                if (LOOKUP_STYLE_SPRING.equals(lookupStyle)) {
                	if (isHibernate7())
                		hbProviderClassName = DEFAULT_SPRING_HB7_PROVIDER;
                	else
                		hbProviderClassName = DEFAULT_SPRING_HB6_PROVIDER;
                }
                else
                    throw new HibernateException("Lookup style '"+lookupStyle+"' is not supported by Hibernate data source");

            } else {
            	// Without a lookup style, the plain provider for the detected version is used. For
            	// example, with Hibernate 7 on the classpath this is HB7Provider.
            	if (isHibernate7())
            		hbProviderClassName = DEFAULT_HB7_PROVIDER;
            	else
            		hbProviderClassName = DEFAULT_HB6_PROVIDER;
            }
            // The chosen class name is written back into the settings before they are turned into
            // Properties below.
            hbConfig.put(PROVIDER, hbProviderClassName);
        }

        log.info("Instantiating HB provider: "
                 + hbProviderClassName + " for "
                 + ("".equals(configName) ? "default " : "")
                 + "configuration"
                 + ("".equals(configName) ? "" : " '"+configName+"'"));

        // The cache is checked again under the lock above, so racing first calls share one
        // provider.
        HBProviderInterface hbProvider = instantiateProvider(hbProviderClassName, hbConfig.asProperties());

        // The provider is cached only after it was built. If instantiateProvider throws, nothing
        // is stored and the next call for this name tries again.
        providers.put(configName, hbProvider);

        return hbProvider;
    }

    @SuppressWarnings("unchecked")
    private static synchronized HBProviderInterface instantiateProvider(String clazz, Properties providerProperties) {
        try {
            // asSubclass throws ClassCastException if the class does not implement
            // HBProviderInterface, and that exception is wrapped below.
            Class<? extends HBProviderInterface> hbProviderClass = Reflection.classForName(clazz).asSubclass(HBProviderInterface.class);
            // Null Properties select the no-arg constructor. Otherwise the class needs a public
            // constructor that takes a single Properties argument.
            if (providerProperties == null) {
                return hbProviderClass.newInstance();

            } else {
                Constructor<? extends HBProviderInterface> hbProviderConstructor = hbProviderClass.getConstructor(Properties.class);
                return hbProviderConstructor.newInstance(providerProperties);
            }
        } catch (Exception ex) {
            // Every failure, including a missing class or constructor, becomes a
            // HibernateException that names the class.
            throw new HibernateException("Unable to initialize HB provider: "+clazz, ex);
        }
    }


    private static String BASIC_FORMATTER_IMPL_CLASSNAME = "org.hibernate.engine.jdbc.internal.BasicFormatterImpl";
    public static String formatSQL(String sql) throws Exception {
        // Hibernate's internal SQL formatter is loaded by name and a new instance is made on each
        // call. Its format method is then called with the SQL string.
        Object formatter = Reflection.instantiateClass(BASIC_FORMATTER_IMPL_CLASSNAME);
        return (String) Reflection.invokeMethod(formatter, "format", new Object[]{sql});
    }

    public static void applyAliasToEntityMapTransformer(Object query) {
        getProvider("").applyAliasToEntityMapTransformer(query);
    }

    public static void applyAliasToEntityMapTransformer(String configName, Object query) {
        getProvider(configName).applyAliasToEntityMapTransformer(query);
    }

    public static String[] getHQLQueryAliases(Object session, String queryString) {
        return getProvider("").getHQLQueryAliases(session, queryString);
    }

    public static String[] getHQLQueryAliases(String configName, Object session, String queryString) {
        return getProvider(configName).getHQLQueryAliases(session, queryString);
    }

    public static String getSmartClientDBTypeName(Object dialect) {
        return getProvider("").getSmartClientDBTypeName(dialect);
    }

    public static String getSmartClientDBTypeName(String configName, Object dialect) {
        return getProvider(configName).getSmartClientDBTypeName(dialect);
    }

    public static void sessionRemove(Session session, Object entity) {
        getProvider("").sessionRemove(session, entity);
    }
    public static void sessionRemove(String configName, Session session, Object entity) {
        getProvider(configName).sessionRemove(session, entity);
    }

    public static void sessionPersist(Session session, String entityName, Object entity) {
        getProvider("").sessionPersist(session, entityName, entity);
    }
    public static void sessionPersist(String configName, Session session, String entityName, Object entity) {
        getProvider(configName).sessionPersist(session, entityName, entity);
    }

    public static void sessionPersist(Session session, Object entity) {
        getProvider("").sessionPersist(session, entity);
    }
    public static void sessionPersist(String configName, Session session, Object entity) {
        getProvider(configName).sessionPersist(session, entity);
    }

    public static void sessionSaveOrUpdate(Session session, String entityName, Object entity) {
        getProvider("").sessionSaveOrUpdate(session, entityName, entity);
    }
    public static void sessionSaveOrUpdate(String configName, Session session, String entityName, Object entity) {
        getProvider(configName).sessionSaveOrUpdate(session, entityName, entity);
    }

    /**
     * These helpers, and the schema helpers below them, always use the default configuration's
     * provider; none of them takes a configuration name.
     */
    public static Iterator<?> getComponentProperties(Object component) {
        return getProvider("").getComponentProperties(component);
    }

    public static boolean hasAutoGeneratedId(Object simpleValue) {
        return getProvider("").hasAutoGeneratedId(simpleValue);
    }

    public static int getSqlTypeCode(Object type, Metadata metadata) {
        return getProvider("").getSqlTypeCode(type, metadata);
    }

    /**
     * With HB7Provider, the metadata is passed along, but the schema is taken from that provider's
     * current factory.
     */
    public static void schemaDropAndCreate(Metadata metadata) {
        getProvider("").schemaDropAndCreate(metadata);
    }

    public static void schemaUpdate(Metadata metadata) {
        getProvider("").schemaUpdate(metadata);
    }
}
