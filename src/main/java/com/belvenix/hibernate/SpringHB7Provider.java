package com.belvenix.hibernate;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.rpc.ServerObject;
import com.belvenix.servlet.RequestContext;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.mapping.Component;
import org.hibernate.mapping.SimpleValue;
import org.hibernate.relational.SchemaManager;
import org.hibernate.type.BasicType;

/**
 * This provider looks up a Hibernate config from a Spring LocalSessionFactoryBean.
 */
public class SpringHB7Provider extends AbstractHBProvider {

	private final static String CLASS_NAME = SpringHB7Provider.class.getName();
	private final static Logger log = new Logger(CLASS_NAME);

    public final static String CONFIG_BEAN="config.bean";

    protected String configBean;

	/**
     * This constructor reads the "hibernate" settings from com.belvenix.base.Config
     */
    public SpringHB7Provider() {
        this(Config.getGlobal().getSubtree("hibernate").asProperties());
    }

    /**
     * Honor all hibernate configuration properties passed to constructor; this constructor
     * does not go back to the master Config object.  This is desirable for consistent
     * compartmentalization of custom data sources.
     * @param config properties holding the Spring bean name under "config.bean"
     */
    public SpringHB7Provider(Properties config) {
    	this(config.getProperty(CONFIG_BEAN));
    }

    /**
     * Take the Configuration, SessionFactory and metadata from the Spring factory bean
     * with the given name; a null bean name is rejected.
     * @param configBean The name of the Spring bean that provides the LocalSessionFactory
     */
    @SuppressWarnings("rawtypes")
	public SpringHB7Provider(String configBean) {
    	if (configBean == null) {
    		throw new HibernateException("Configuration file is not specified.");
    	}
    	this.configBean = configBean;
        // Create a ServerObject around the factory bean itself (the '&' prefix), looked up from Spring.
        Map serverObjectConfig = new HashMap();
        // The '&' prefix makes Spring return the factory bean itself instead of the SessionFactory
        // it produces, which is needed to reach getConfiguration() and getMetadataSources().
        serverObjectConfig.put("bean", "&"+configBean);
        serverObjectConfig.put("lookupStyle", "spring");
        RequestContext context = new RequestContext();
        // The lookup runs outside any request, so the context carries only the servlet context
        // needed for the Spring lookup.
        context.servletContext = ISCFile.servletContext;
        Class factoryBeanClass = null;
        try {
            ServerObject serverObject = new ServerObject(serverObjectConfig, context,
                                                             "Initializing Spring/HB7 HibernateDataSource config");

            Object factoryBean = serverObject.getInstance();

            if (factoryBean == null) {
                throw new Exception("Attempted lookup of Hibernate config at Spring bean '" + this.configBean + "' failed; the returned object was null.");
            }

            // Spring 7 moved LocalSessionFactoryBean from org.springframework.orm.hibernate5
            // to org.springframework.orm.jpa.hibernate. Try the new location first then the
            // old one for Spring 6 compatibility.
            try {
                factoryBeanClass = Reflection.classForName("org.springframework.orm.jpa.hibernate.LocalSessionFactoryBean");
                log.info("Found Spring 7 LocalSessionFactoryBean (orm.jpa.hibernate)");
            } catch (ClassNotFoundException ignore) {}
            if (factoryBeanClass == null) {
                try {
                    factoryBeanClass = Reflection.classForName("org.springframework.orm.hibernate5.LocalSessionFactoryBean");
                    log.info("Found Spring 6 LocalSessionFactoryBean (orm.hibernate5)");
                } catch (ClassNotFoundException ignore) {}
            }
            if (factoryBeanClass == null) {
                throw new Exception("Could not find LocalSessionFactoryBean in either "
                        + "org.springframework.orm.jpa.hibernate (Spring 7) or "
                        + "org.springframework.orm.hibernate5 (Spring 6) -- "
                        + "is Spring ORM correctly installed?");
            }

            // Checks against whichever class was found first, so a bean of the other Spring line
            // fails here with this message.
            if (!factoryBeanClass.isAssignableFrom(factoryBean.getClass())) {
                throw new Exception("Factory bean is not an instance of " + factoryBeanClass.getName()
                        + " -- is Spring correctly installed and configured?");
            }

            Method method = Reflection.findMethod(factoryBean, "getConfiguration");

            // Methods are looked up by name through reflection because the bean class is only
            // known at runtime.
            this.configuration = (Configuration)method.invoke(factoryBean, new Object[]{});

            method = Reflection.findMethod(factoryBean, "getObject");

            // The session factory is the one Spring built; this provider never rebuilds it, which
            // is why addMapping() is refused below.
            this.factory = (SessionFactory)method.invoke(factoryBean, new Object[]{});

            // Build the metadata from the factory bean's MetadataSources.
            MetadataSources sources;

			method = Reflection.findMethod(factoryBean, "getMetadataSources");
			sources = (MetadataSources) method.invoke(factoryBean, new Object[]{});

			// This metadata is built anew from the bean's sources, separate from the one behind
			// the Spring factory, so both must come from the same sources.
			this.metadata = sources.buildMetadata();

        } catch (Exception ex) {
            throw new HibernateException("Failed to initialize Spring HB7 Provider", ex);
        }

     // if a Hibernate dialect was not provided, push the autodetected one into the
     // config environment properties.
     if (configuration.getProperties().get("hibernate.dialect") == null) {
         // getDialect() reads from the Spring-provided factory, so a dialect autodetected by
         // Hibernate is pushed into the configuration properties.
         Dialect dialect = getDialect();
         if (dialect != null) {
             log.info("Hibernate dialect autodetection did not propagate "
                      + " to hibernate env properties - pushing it manually (dialect: "
                      + dialect.toString() + ")");
             configuration.getProperties().put("hibernate.dialect", dialect.toString());            
         }
     }
    }

	/**
     * Adding mappings is not supported; the mappings come from the Spring bean.
     */
	public synchronized void addMapping(String mapping) {
		// Always throws, since the factory is owned by Spring and cannot be rebuilt here.
		throw new HibernateException("Can not add mapping '" + mapping
				+ "'.  Your Hibernate configuration is being provided by Spring bean '"
				+ configBean + "' - you need to ensure that this bean is configured with all required entity mappings, either in its properties or via a .cfg.xml file referenced by the 'configLocation' attribute.");
	}

    /**
     * Adding mappings is not supported; the mappings come from the Spring bean.
     */
	public synchronized void addMapping(Class mapping) {
		throw new HibernateException("Can not add mapping '" + mapping.getName()
				+ "'.  Your Hibernate configuration is being provided by Spring bean '"
				+ configBean + "' - you need to ensure that this bean is configured with all required entity mappings, either in its properties or via a .cfg.xml file referenced by the 'configLocation' attribute.");
	}

	public synchronized Object getSchemaUpdate() {
		return factory.getSchemaManager();
	}

	public synchronized Object getSchemaExport() {
		return factory.getSchemaManager();
	}

	/** Drops and re-creates the mapped schema objects through the SchemaManager. */
	@Override
	public void schemaDropAndCreate(Metadata metadata) {
		try {
			SchemaManager sm = factory.getSchemaManager();
			// Drops and re-exports the objects of the Spring-provided factory; the metadata
			// argument is not used.
			sm.dropMappedObjects(true);
			sm.exportMappedObjects(true);
		} catch (Exception e) {
			log.error("Error in schemaDropAndCreate", e);
		}
	}

	/** Exports the mapped schema objects through the SchemaManager without dropping anything. */
	@Override
	public void schemaUpdate(Metadata metadata) {
		try {
			SchemaManager sm = factory.getSchemaManager();
			sm.exportMappedObjects(false);
		} catch (Exception e) {
			log.error("Error in schemaUpdate", e);
		}
	}

 	/**
     * Removes the entity through Session.remove()
     */
	public void sessionRemove(Session session, Object obj) {
		session.remove(obj);
	}

 	/**
     * Persists the named entity, clearing a supplied generated identifier first
     */
	public void sessionPersist(Session session, String entityName, Object obj) {
		clearSuppliedGeneratedId(session, entityName, obj);
		session.persist(entityName, obj);
	}

    /**
     * Persists the entity, clearing a supplied generated identifier first
     */
    public void sessionPersist(Session session, Object obj) {
		clearSuppliedGeneratedId(session, null, obj);
    	session.persist(obj);
    }

	/**
	 * Save-or-update is done through Session.merge()
	 */
	public void sessionSaveOrUpdate(Session session, String entityName, Object obj) {
		session.merge(entityName, obj);
	}

	public Iterator<?> getComponentProperties(Object component) {
		return ((Component) component).getProperties().iterator();
	}

	public int getSqlTypeCode(Object type, Metadata metadata) {
		return ((BasicType<?>) type).getJdbcType().getJdbcTypeCode();
	}

	public boolean hasAutoGeneratedId(Object simpleValueObj) {
		SimpleValue simpleValue = (SimpleValue) simpleValueObj;
		return simpleValue.getCustomIdGeneratorCreator() != null;

	}
}
