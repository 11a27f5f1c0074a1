package com.belvenix.hibernate;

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

import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.boot.MappingNotFoundException;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.jaxb.spi.Binding;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.jdbc.spi.JdbcServices;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.generator.Generator;
import org.hibernate.id.Assigned;
import org.hibernate.mapping.Collection;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.query.Query;
import org.hibernate.query.spi.QueryEngine;
import org.hibernate.query.sqm.tree.SqmStatement;
import org.hibernate.query.sqm.tree.from.SqmRoot;
import org.hibernate.query.sqm.tree.select.SqmQuerySpec;
import org.hibernate.query.sqm.tree.select.SqmSelectStatement;
import org.hibernate.query.sqm.tree.select.SqmSelection;
import org.hibernate.relational.SchemaManager;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.transform.Transformers;

/**
 * Base class for Hibernate 7 providers.
 */
public abstract class AbstractHBProvider implements HBProviderInterface {

	private final static String CLASS_NAME = AbstractHBProvider.class.getName();
	private final static Logger log = new Logger(CLASS_NAME);

	public final static String CONFIG="config";

    protected Configuration configuration;
    protected SessionFactory factory;
	protected ServiceRegistry serviceRegistry;
	protected MetadataSources metadataSources;
	protected Metadata metadata;
	private final List<Object> addedBindings = new ArrayList<Object>();

	/**
	 * Returns the current factory, which buildFactory() replaces on each added mapping, so callers
	 * should not cache it across addMapping() calls.
	 */
	public synchronized SessionFactory get() {
    	return this.factory;
    }

	@Override
	public synchronized Session getSession() throws HibernateException {
		// Each call opens a new session; the caller owns it and must hand it back through
		// returnSession().
		return this.factory.openSession();
	}

	public void returnSession(Session session) {
		try {
			// Null and already-closed sessions are ignored, so calling this twice for one session
			// is harmless; a close failure is logged, not thrown.
			if (session != null && session.isOpen()) session.close();
		} catch(HibernateException ex) {
			log.warn("Failed to close session.", ex);
		}
	}

	public Transaction getTransaction(Session session) throws HibernateException {
		if (session != null) {
			Transaction tx = session.getTransaction();
			// An already active transaction is reused rather than begun again, since beginning an
			// active transaction would throw.
			if (tx.isActive() == false) {
				tx.begin();
			}
			return tx;
		} else throw new HibernateException("Session manager not provided.");
	}

	public void commitTransaction(Transaction tx) throws HibernateException {
		// Only an active transaction is committed; a null or finished one is a no-op.
		if (tx != null && tx.isActive()) tx.commit();
	}

	public void rollbackTransaction(Transaction tx) {
			// Rollback failures are logged and swallowed so that the exception which triggered the
			// rollback is the one that reaches the caller.
			if (tx != null && tx.isActive()) {
				try {
					tx.rollback();
				} catch(Exception ex) {
					log.warn("Unexpected exception while rolling back transaction", ex);
				}
			}
	}

	/**
	 * Acquire the Hibernate dialect instance from the active session factory.
     */
	public synchronized Dialect getDialect() {
		try {
			// Any failure here, including a null factory, yields null instead of an exception;
			// callers must handle a null dialect.
			ServiceRegistry registry = this.factory.getSessionFactoryOptions().getServiceRegistry();
			return registry.getService(JdbcServices.class).getDialect();
		} catch(Exception ex) {
			log.warn("Failed to acquire Hibernate dialect", ex);
		}

		return null;
	}

	
	public synchronized Metadata getMetadata() {
		return metadata;
	}

	public synchronized Iterator<PersistentClass> getMappings() {
		// Reads the metadata from the last buildFactory(), so mappings added since then appear
		// only after that rebuild.
		return this.metadata.getEntityBindings().iterator();
	}

	public synchronized PersistentClass getMapping(String entityName) {
		return this.metadata.getEntityBinding(entityName);
	}

	public synchronized Collection getCollectionMapping(String role) {
		return this.metadata.getCollectionBinding(role);
	}

	public void applyAliasToEntityMapTransformer(Object query) {
		Query q = (Query) query;
		q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
	}

	/**
	 * Returns select aliases and FROM-root entity aliases from an HQL query string,
	 * or null if the query has none.
	 * <p>
	 * For {@code "SELECT e.id AS pk FROM EmployeeHB e"} returns {@code ["pk", "e"]}.
	 * For {@code "FROM EmployeeHB"} (no explicit alias) returns {@code null}.
	 * <p>
	 * The query is translated with the session factory's HQL translator and the
	 * aliases are read from the resulting SQM tree. Any failure is logged and
	 * null is returned rather than throwing.
	 */
	public String[] getHQLQueryAliases(Object sessionObj, String queryString) {
		Session session = (Session) sessionObj;
		try {
			QueryEngine queryEngine =
					((SessionFactoryImplementor) session.getSessionFactory()).getQueryEngine();
			// Translating against the live factory means an entity name unknown to the current
			// mappings fails here, which ends up as a null result.
			SqmStatement<?> statement = queryEngine.getHqlTranslator().translate(queryString, null);
			List<String> aliases = new ArrayList<String>();
			if (statement instanceof SqmSelectStatement) {
				SqmSelectStatement<?> selectStatement = (SqmSelectStatement<?>) statement;
				for (SqmSelection<?> sel : selectStatement.getQuerySpec().getSelectClause().getSelections()) {
					String alias = sel.getAlias();
					// Unaliased selections are skipped, so the array may hold fewer names than the
					// select clause has items.
					if (alias != null) aliases.add(alias);
				}
				SqmQuerySpec<?> querySpec = selectStatement.getQuerySpec();
				if (querySpec.getFromClause() != null) {
					for (SqmRoot<?> root : querySpec.getFromClause().getRoots()) {
						String alias = root.getAlias();
						// Roots without an explicit alias are left out, which is why "FROM
						// EmployeeHB" gives no entries and hence null.
						if (alias != null && !alias.isEmpty()) {
							aliases.add(alias);
						}
					}
				}
			}
			// An empty list becomes null rather than an empty array.
			return aliases.size() > 0 ? aliases.toArray(new String[aliases.size()]) : null;
		} catch (Exception e) {
			log.warn("Failed to extract HQL query aliases", e);
			return null;
		}
	}

	/**
	 * Map a Hibernate dialect instance to a SmartClient DB type name string,
	 * e.g., "MySQL", "Oracle", "PostgreSQL", etc.
	 */
	public String getSmartClientDBTypeName(Object dialectObj) {
		if (dialectObj == null) return null;
		String className = dialectObj.getClass().getName();
		// Matches on substrings of the dialect class name in this order, so the first check that
		// matches wins; unknown dialects give null.
		if (className.contains("DB2")) return "DB2";
		if (className.contains("HSQL")) return "HSQLDB";
		if (className.contains("MySQL") || className.contains("MariaDB")) return "MySQL";
		if (className.contains("Oracle")) return "Oracle";
		if (className.contains("PostgreSQL")) return "PostgreSQL";
		if (className.contains("SQLServer")) return "SQLServer";
		return null;
	}

    protected void initFromConfig(String configFileName) {
    	if (configFileName == null) {
    		throw new HibernateException("Configuration file is not specified.");
    	} else try {
    		// this is actually a webapp-absolute path
    		configFileName = ISCFile.canonicalizePath(configFileName);

    		log.debug("Instantiating Hibernate config and session factory from file " + configFileName);

    		ISCFile configFile = ISCFile.newInstance(configFileName);

    		// copy the config contents to a temp file, which the registry builder is configured from
    		final Path tempFilePath = Files.createTempFile("hibernate_config_", ".xml");
    		try (InputStream inputStream = configFile.getInputStream();
    				OutputStream outputStream = Files.newOutputStream(tempFilePath)) {
    			// Both the source stream and the temp file stream are closed by the try block.
    			inputStream.transferTo(outputStream);
    		}
    		// delete the temp file when the JVM exits
    		File tempFile = tempFilePath.toFile();
    		tempFile.deleteOnExit();

    		// Builds the registry from the temp copy of the file, so the file is read through
    		// ISCFile rather than from a plain file system path.
    		serviceRegistry = new StandardServiceRegistryBuilder().configure(tempFile).build();
    		metadataSources = new MetadataSources(serviceRegistry);
			this.configuration = new Configuration(metadataSources);

			// create session factory
			buildFactory();
			
    	} catch (Exception ex) {
    		throw new HibernateException("Failed to initialize HB Provider", ex);
    	}
    }

	/**
     * Synchronized method allowing caller to programmatically add a mapping for
     * another class through an XML string.
     */
	public synchronized void addMapping(String mapping) {
		log.info("Adding mapping: " + mapping);
		try {
			InputStream xmlMappingStream = new ByteArrayInputStream(mapping.getBytes(StandardCharsets.UTF_8));
			// Only the sources are extended here; the new mapping takes effect in the factory
			// rebuilt below.
			metadataSources.addInputStream(xmlMappingStream);
		} catch(MappingException ex) {
			log.warn("Failed to add XML mapping to Hibernate configuration.", ex);
		} catch (Exception ex) {
			log.warn("Failed to parse provided XML mapping string.", ex);
		}
		// build a session factory from these augmented mappings
		buildFactory();
	}

    /**
     * Synchronized method allowing caller to programmatically add a mapping for
     * another class.
     */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public synchronized void addMapping(Class mapping) {
		log.info("Adding mapping: " + mapping.getName());
		try {
			try {
				// Tries an XML mapping resource for the class first and falls back to annotations
				// only when no such resource exists.
				int bindingCount = metadataSources.getXmlBindings().size();
				this.configuration.addClass(mapping);
				List<?> bindings = metadataSources.getXmlBindings();
				addedBindings.addAll(bindings.subList(bindingCount, bindings.size()));
			} catch (MappingNotFoundException mnfe) {
				this.configuration.addAnnotatedClass(mapping);
			}
		} catch(MappingException ex) {
			log.warn("Failed to add \"" + mapping.getName()
					+ "\" mapping to Hibernate configuration.", ex);
		}
		// build a session factory from these augmented mappings
		buildFactory();
	}

	/**
	 * Before an add, clears a supplied value for a generated identifier of the entity
	 * when Hibernate does not treat that value as unsaved, so that Hibernate assigns
	 * the key itself. Assigned identifiers and generators that allow assigned
	 * identifiers are left alone.
	 * <p>
	 * Any runtime exception is caught and logged at debug level and the entity is
	 * left unchanged.
	 */
	protected void clearSuppliedGeneratedId(Session session, String entityName,
											Object entity) {
		if (entity == null) return;
		String name = entityName != null ? entityName : entity.getClass().getName();
		try {
			SessionImplementor sessionImpl = (SessionImplementor) session
				.unwrap(SessionImplementor.class);
			EntityPersister persister = sessionImpl.getFactory().getMappingMetamodel().findEntityDescriptor(name);
			if (persister == null) return;

			Generator generator = persister.getGenerator();
			// Assigned identifiers, and generators that accept an assigned value, keep the
			// supplied value.
			if (generator == null || generator instanceof Assigned
				|| generator.allowAssignedIdentifiers()) return;

			Object supplied = persister.getIdentifier(entity, sessionImpl);
			if (supplied == null) return;

			Boolean unsaved = persister.getIdentifierMapping().getUnsavedStrategy().isUnsaved(supplied);
			// Proceeds only when the strategy says definitely saved; a null (undecided) or true
			// result leaves the id as supplied.
			if (Boolean.FALSE.equals(unsaved) == false) return;

			// Clearing the id lets persist() treat the entity as new and have the generator assign
			// the key.
			persister.setIdentifier(entity, null, sessionImpl);
			log.info("Ignoring supplied value " + supplied + " for generated identifier "
				+ persister.getIdentifierPropertyName() + " of entity " + name
				+ " on add; Hibernate assigns it");
		} catch (RuntimeException e) {
			// leave the entity unchanged if any of the calls fails
			log.debug("Could not clear a supplied identifier of entity " + name, e);
		}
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
			// Drops and re-exports the objects of the live factory; the metadata argument is not
			// used.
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

	protected void buildFactory() {
		// On rebuild, the sources are rebuilt from only the XML bindings without a named origin,
		// which are the ones added as strings, the resource bindings added through
		// addMapping(Class), plus the annotated classes, so file-based mappings from the
		// configuration are not registered twice.
		if (factory != null) {
			MetadataSources newMetaDS = new MetadataSources(serviceRegistry);

			for (Binding b : metadataSources.getXmlBindings()) {
				if (b.getOrigin() == null || b.getOrigin().getName() == null || addedBindings.contains(b)) {
					newMetaDS.addXmlBinding(b);
				}
			}
			for (Class cl : metadataSources.getAnnotatedClasses()) {
				newMetaDS.addAnnotatedClass(cl);
			}
			metadataSources = newMetaDS;
			this.configuration = new Configuration(metadataSources);
		}

		// Metadata and factory are replaced together so that getMappings() and getSession() see
		// the same mappings.
		metadata = metadataSources.getMetadataBuilder().build();
		this.factory = metadata.buildSessionFactory();

		// register the isc_cast_to_binary function in the running session factory,
		// so that it resolves even if the user's configuration file doesn't explicitly provide the registration.
		((SessionFactoryImplementor) this.factory).getQueryEngine().getSqmFunctionRegistry()
				.registerPattern("isc_cast_to_binary", "cast(?1 as binary)");

		// if a Hibernate dialect was not provided, push the autodetected one into the
		// config environment properties.
		if (configuration.getProperties().get("hibernate.dialect") == null) {
			Dialect dialect = getDialect();
			if (dialect != null) {
				log.info("Hibernate dialect autodetection did not propagate to hibernate env properties"
						+ " - pushing it manually (dialect: " + dialect.toString() + ")");
				// Stores the dialect's toString() value under "hibernate.dialect" only when the
				// configuration gave none.
				configuration.getProperties().put("hibernate.dialect", dialect.toString());
			}
		}
	}
}
