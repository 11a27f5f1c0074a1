/*
 * Builds a Hibernate 7 session factory from an XML configuration file and builds it again each
 * time a mapping is added. The constructor copies the configuration into a temporary file, creates
 * the service registry, metadata sources and configuration from it, and calls buildFactory.
 * addMapping then feeds XML or class mappings into the metadata sources and calls buildFactory
 * again. Each rebuild copies the kept bindings and all annotated classes into fresh metadata
 * sources before new metadata and a new factory are built. Schema operations go through the
 * factory's SchemaManager, and the session helpers call the matching Session methods.
 */
package com.belvenix.hibernate;

import com.belvenix.base.Config;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.Session;
import org.hibernate.boot.MappingNotFoundException;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.jaxb.spi.Binding;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.mapping.Component;
import org.hibernate.mapping.SimpleValue;
import org.hibernate.relational.SchemaManager;
import org.hibernate.type.BasicType;

/**
 * Implementation of HBProviderInterface for Hibernate 7.x.
 */
public class HB7Provider extends AbstractHBProvider {

    private static final String CLASS_NAME = HB7Provider.class.getName();

    private static final Logger log = new Logger(CLASS_NAME);

    /**
     * Key in the Properties under which the constructor looks up the configuration file name.
     */
    public static final String CONFIG = "config";

    // resource bindings added through addMapping(Class), kept on every rebuild
    private final List<Object> addedBindings = new ArrayList<Object>();


    /**
     * Settings come from the subtree of the global config named by HB.HB_PREFIX.
     */
    public HB7Provider() {
        this(Config.getGlobal().getSubtree(HB.HB_PREFIX).asProperties());
    }
    public HB7Provider(Properties config) {
        this(config.getProperty(CONFIG));
    }

    /**
     * A null name fails at once. Any error while reading the file or building the first factory is
     * rethrown wrapped in a HibernateException.
     */
    public HB7Provider(String configFileName) {
        if (configFileName == null)
            throw new HibernateException("Configuration file is not specified.");

        configFileName = ISCFile.canonicalizePath(configFileName);

        log.debug("Instantiating HB7 config and session factory from file " + configFileName);

        try {
            ISCFile configFile = ISCFile.newInstance(configFileName);
            InputStream inputStream = configFile.getInputStream();

            // Copy the configuration into a temporary file for the service registry builder
            Path tempFilePath = Files.createTempFile("hibernate_config_", ".xml");
            // Both streams are closed as soon as the copy ends, before the registry builder reads
            // the temporary file.
            try (inputStream; OutputStream outputStream = Files.newOutputStream(tempFilePath)) {
                inputStream.transferTo(outputStream);
            }
            
            File tempFile = tempFilePath.toFile();
            // The temporary copy stays on disk until the JVM exits.
            tempFile.deleteOnExit();

            // The registry, sources and configuration must all exist before buildFactory runs,
            // because it reads all three.
            serviceRegistry = new StandardServiceRegistryBuilder().configure(tempFile).build();
            metadataSources = new MetadataSources(serviceRegistry);
            configuration = new Configuration(metadataSources);
            buildFactory();
            
        } catch (Exception ex) {
            throw new HibernateException("Failed to initialize HB7 Provider", ex);
        }
    }
    
    @Override
    public synchronized void addMapping(String mapping) {
        log.info("Adding mapping: " + mapping);
        try {
             // The mapping string is taken as XML and fed to the metadata sources as UTF-8 bytes.
             InputStream xmlMappingStream = new ByteArrayInputStream(mapping.getBytes(StandardCharsets.UTF_8));
             metadataSources.addInputStream(xmlMappingStream);
        } catch (MappingException ex) {
            log.warn("Failed to add XML mapping to Hibernate configuration.", ex);
        } catch (Exception ex) {
            log.warn("Failed to parse provided XML mapping string.", ex);
        }
        // The factory is rebuilt even if the mapping was rejected above. An error thrown by the
        // rebuild itself reaches the caller.
        buildFactory();
    }
    
    @Override
    public synchronized void addMapping(Class mapping) {
        log.info("Adding mapping: " + mapping.getName());
        try {
        	try {
            // The binding count is recorded first so the bindings that addClass appends can be
            // taken as the tail sublist. For example, 3 bindings before and 4 after keeps only the
            // one at index 3.
            int bindingCount = metadataSources.getXmlBindings().size();
            this.configuration.addClass(mapping);
            List<?> bindings = metadataSources.getXmlBindings();
            addedBindings.addAll(bindings.subList(bindingCount, bindings.size()));
        	} catch (MappingNotFoundException mnfe) {
        		// When addClass finds no XML mapping resource for the class, the class is
        		// registered as an annotated class instead.
        		this.configuration.addAnnotatedClass(mapping);
        	}
        } catch (MappingException ex) {
            log.warn("Failed to add \"" + mapping.getName() + "\" mapping to Hibernate configuration.", ex);
        }
        buildFactory();
    }

    @Override
    public synchronized Object getSchemaUpdate() {
        // The factory's SchemaManager stands in for a schema update tool
        return factory.getSchemaManager();
    }
    
    @Override
    public synchronized Object getSchemaExport() {
        // The factory's SchemaManager stands in for a schema export tool
        return factory.getSchemaManager();
    }

    @Override
    public void schemaDropAndCreate(Metadata metadata) {
        // Works on the objects mapped by the current factory. Errors are logged and never thrown
        // to the caller.
        try {
            SchemaManager sm = factory.getSchemaManager();
            // drop mapped objects, then export them again
            sm.dropMappedObjects(true);
            sm.exportMappedObjects(true);
        } catch (Exception e) {
           log.error("Error in schemaDropAndCreate", e);
        }
    }

    @Override
    public void schemaUpdate(Metadata metadata) {
        try {
            // export mapped objects without dropping first
            SchemaManager sm = factory.getSchemaManager();
            sm.exportMappedObjects(false);
        } catch (Exception e) {
             log.error("Error in schemaUpdate", e);
        }
    }

    @Override
    public void sessionRemove(Session session, Object entity) {
        session.remove(entity);
    }

    @Override
    public void sessionPersist(Session session, String entityName, Object entity) {
        session.persist(entityName, entity);
    }

    @Override
    public void sessionPersist(Session session, Object entity) {
        session.persist(entity);
    }

    @Override
    public void sessionSaveOrUpdate(Session session, String entityName, Object entity) {
        // Uses merge, which copies the state onto a managed instance. The object passed in does
        // not itself become managed, and the managed copy is not returned.
        session.merge(entityName, entity);
    }

    @Override
    public Iterator<?> getComponentProperties(Object component) {
        return ((Component) component).getProperties().iterator();
    }

    @Override
    public int getSqlTypeCode(Object type, Metadata metadata) {
        // The type must be a BasicType. The result is the JDBC type code of its JdbcType.
        return ((BasicType) type).getJdbcType().getJdbcTypeCode();
    }

    @Override
    public boolean hasAutoGeneratedId(Object simpleValueObj) {
        SimpleValue simpleValue = (SimpleValue) simpleValueObj;
        return simpleValue.getCustomIdGeneratorCreator() != null;
    }

    @SuppressWarnings("unchecked")
    private void buildFactory() {

        // On the first build, called from the constructor, the factory is still null and the
        // sources are used as created. Every later build starts from fresh sources.
        if (factory != null) {
            MetadataSources newMetaDS = new MetadataSources(serviceRegistry);

            for (Binding b : metadataSources.getXmlBindings()) {
                // A binding is carried over when its origin or origin name is null, or when
                // addMapping(Class) recorded it.
                if (b.getOrigin() == null || b.getOrigin().getName() == null || addedBindings.contains(b)) {
                    newMetaDS.addXmlBinding(b);
                }
                // other bindings with a named origin (the configuration file's) are skipped
            }
            // All annotated classes are carried over unchanged.
            for (Class cl : metadataSources.getAnnotatedClasses())
                newMetaDS.addAnnotatedClass(cl);

            metadataSources = newMetaDS;
            // A fresh configuration does not have the dialect property pushed by an earlier build,
            // so _buildFactory adds it again.
            configuration = new Configuration(metadataSources);
        }

        _buildFactory();
    }

    private void _buildFactory() {
        // Metadata is built from the current sources first, and the factory is then built from
        // that metadata, so the two fields describe the same mappings.
        metadata = metadataSources.getMetadataBuilder().build();
        factory = metadata.buildSessionFactory();

        // register custom HQL function
        ((SessionFactoryImplementor) factory).getQueryEngine().getSqmFunctionRegistry().registerPattern("isc_cast_to_binary", "cast(?1 as binary)");

        // push an autodetected dialect into the configuration properties if it is missing there
        if (configuration.getProperties().get("hibernate.dialect") == null) {
            // getDialect reads the factory assigned just above, so this step must come after it. A
            // null dialect leaves the property unset.
            Dialect dialect = getDialect();
            if (dialect != null) {
                log.info("Hibernate dialect autodetection did not propagate to hibernate env properties - pushing it manually (dialect: "+dialect.toString()+")");
                configuration.getProperties().put("hibernate.dialect", dialect.toString());
            }
        }
    }
}
