/*
 * Lends objects per key from a lazily built source: a pool wrapping a factory, or the bare factory
 * itself when pooling is disabled. getObjectSource caches sources, keeping one shared source when
 * the configured factory is keyed and one per key otherwise, and makeSource builds them from
 * merged pooling config. Borrow, return and invalidate dispatch on the source's type, so pooled
 * objects go back to their pool while objects from a bare factory are destroyed on return. For a
 * PoolableDataSourceFactory the DSRequest is set on the factory before an object is made, and the
 * three-argument borrow methods clear it again afterwards.
 */
package com.belvenix.pool;

import com.belvenix.base.Base;
import com.belvenix.base.Config;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.PoolableDataSourceFactory;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.util.HashMap;
import java.util.Map;

public class PoolManager extends Base {
	private Logger log = new Logger(PoolManager.class.getName());
	
	/**
	 * Prefix of the config paths read by makeSource, such as name + ".pool".
	 */
	protected String name;
	protected String symbolicName;
	/**
	 * Prototype whose newInstance(key) yields the factory for each new source; its type also
	 * decides between one shared source and one source per key.
	 */
	protected IPoolableObjectFactory factory; 
	/**
	 * Shared source for a keyed factory, filled lazily by getObjectSource; makeSource also assigns
	 * it on every call.
	 */
	protected Object source;

	/**
	 * Per-key sources for non-keyed factories, read and written only inside the synchronized
	 * getObjectSource and clearPool.
	 */
	protected Map sources = new HashMap();
	
	public PoolManager(String name, IPoolableObjectFactory factory) {
		this.name = name;
		this.factory = factory;
		this.symbolicName = this.getClass().getName();
	}
	
	/**
	 * Pools lend an idle or newly made object, while bare factories make a fresh one on every
	 * call. A DSRequest set here on a PoolableDataSourceFactory stays on the factory until
	 * something clears it.
	 */
	public Object borrowObject(Object key, DSRequest DSrequest) throws Exception {
		Object objectSource = getObjectSource(key);
		if (objectSource instanceof ISCKeyedObjectPool) {
			// The pool's factory makes the object when no idle one is left, so it gets the request too.
			ISCKeyedPoolableObjectFactory poolFactory = ((ISCKeyedObjectPool)objectSource).getObjectFactory();
			if(poolFactory instanceof PoolableDataSourceFactory)
				((PoolableDataSourceFactory)poolFactory).setDSRequest(DSrequest);
			return ((ISCKeyedObjectPool)objectSource).borrowObject(key);
		} else if (objectSource instanceof ISCObjectPool) {
			return ((ISCObjectPool)objectSource).borrowObject();
		} else if (objectSource instanceof ISCPoolableObjectFactory) {
			return ((ISCPoolableObjectFactory)objectSource).makeObject();
		} else if (objectSource instanceof ISCKeyedPoolableObjectFactory) {
			ISCKeyedPoolableObjectFactory factory = 
				(ISCKeyedPoolableObjectFactory)objectSource;
			if(factory instanceof PoolableDataSourceFactory)
				((PoolableDataSourceFactory)factory).setDSRequest(DSrequest);
			Object obj = factory.makeObject(key);
			return obj;
		}
		throw new Exception("Invalid objectSource type: " + objectSource.getClass().getName());
	}
	
	/**
	 * Borrows for a request; a schemaless object is always made outside the pool, so that it is
	 * never handed to a borrower expecting the full one, and never goes back into it. The request
	 * stays with the factory only for this call.
	 */
	public Object borrowObject(Object key, DSRequest dsRequest, boolean isSchemaless) throws Exception {
		if (isSchemaless) return borrowUnpooledObject(key, dsRequest, true);
		try {
			return borrowObject(key, dsRequest);
		} finally {
			// Runs in finally so the request is taken off the factory after both success and
			// failure; objectFactory looks through a pool to reach its factory.
			Object sourceFactory = objectFactory(key);
			if (sourceFactory instanceof PoolableDataSourceFactory) ((PoolableDataSourceFactory)sourceFactory).setDSRequest(null);
		}
	}

	public Object borrowUnpooledObject(Object key, DSRequest dsRequest, boolean isSchemaless) throws Exception {
		Object sourceFactory = objectFactory(key);
		// Factories that cannot take a request go straight to the plain unpooled borrow.
		if (!(sourceFactory instanceof PoolableDataSourceFactory)) return borrowUnpooledObject(key);
		PoolableDataSourceFactory dsFactory = (PoolableDataSourceFactory)sourceFactory;
		dsFactory.setDSRequest(dsRequest);
		try {
			return borrowUnpooledObject(key);
		} finally {
			dsFactory.setDSRequest(null);
		}
	}

	/**
	 * Gives the pool's factory for either pool type, and otherwise the source itself.
	 */
	private Object objectFactory(Object key) throws Exception {
		Object objectSource = getObjectSource(key);
		if (objectSource instanceof ISCKeyedObjectPool) return ((ISCKeyedObjectPool)objectSource).getObjectFactory();
		if (objectSource instanceof ISCObjectPool) return ((ISCObjectPool)objectSource).getObjectFactory();
		return objectSource;
	}

	/**
	 * Uses makeUnpooledObject even when a pool exists, so the pool's borrow is bypassed.
	 */
	public Object borrowUnpooledObject(Object key) throws Exception {
		Object objectSource = getObjectSource(key);
		if (objectSource instanceof ISCKeyedObjectPool) {
			ISCKeyedObjectPool pool = (ISCKeyedObjectPool)objectSource;
			return pool.getObjectFactory().makeUnpooledObject(key);
		} else if (objectSource instanceof ISCObjectPool) {
			ISCObjectPool pool = (ISCObjectPool)objectSource;
			ISCPoolableObjectFactory factory = pool.getObjectFactory();
			return factory.makeUnpooledObject();
		} else if (objectSource instanceof ISCPoolableObjectFactory) {
			return ((ISCPoolableObjectFactory)objectSource).makeUnpooledObject();
		} else if (objectSource instanceof ISCKeyedPoolableObjectFactory) {
			return ((ISCKeyedPoolableObjectFactory)objectSource).makeUnpooledObject(key);
		}
		throw new Exception("Invalid objectSource type: " + objectSource.getClass().getName());
	}
	
	/**
	 * Calls makeObject on the factory directly, skipping the pool's borrow; unlike borrowObject,
	 * no DSRequest is set.
	 */
	public Object borrowNewObject(Object key) throws Exception {
		Object objectSource = getObjectSource(key);
		if (objectSource instanceof ISCKeyedObjectPool) {
			ISCKeyedObjectPool pool = (ISCKeyedObjectPool)objectSource;
			return pool.getObjectFactory().makeObject(key);
		} else if (objectSource instanceof ISCObjectPool) {
			ISCObjectPool pool = (ISCObjectPool)objectSource;
			ISCPoolableObjectFactory factory = pool.getObjectFactory();
			return factory.makeObject();
		} else if (objectSource instanceof ISCPoolableObjectFactory) {
			return ((ISCPoolableObjectFactory)objectSource).makeObject();
		} else if (objectSource instanceof ISCKeyedPoolableObjectFactory) {
			return ((ISCKeyedPoolableObjectFactory)objectSource).makeObject(key);
		}
		throw new Exception("Invalid objectSource type: " + objectSource.getClass().getName());
	}

	/**
	 * A pool takes the object back for reuse, while a bare-factory source destroys it. Errors,
	 * including those from getObjectSource, are logged and swallowed so the caller's cleanup
	 * carries on.
	 */
	public void returnObject(Object key, Object obj) {
		try {
			Object objectSource = getObjectSource(key);
			if (objectSource instanceof ISCObjectPool) {
				((ISCObjectPool)objectSource).returnObject(obj);
			} else if (objectSource instanceof ISCKeyedObjectPool) {
				((ISCKeyedObjectPool)objectSource).returnObject(key, obj);
			} else if (objectSource instanceof ISCPoolableObjectFactory) {
				((ISCPoolableObjectFactory)objectSource).destroyObject(obj);
			} else if (objectSource instanceof ISCKeyedPoolableObjectFactory) {
				((ISCKeyedPoolableObjectFactory)objectSource).destroyObject(key, obj);
			}
		} catch (Exception e) {
			log.error("Error while freeing object - ignored.", e);
		}
	}

	/**
	 * Takes the object out of use for good: pools drop it instead of keeping it for reuse, bare
	 * factories destroy it. Failures are logged and swallowed like in returnObject.
	 */
	public void invalidateObject(Object key, Object obj) {
		try {
			Object objectSource = getObjectSource(key);
			if (objectSource instanceof ISCObjectPool) {
				((ISCObjectPool)objectSource).invalidateObject(obj);
			} else if (objectSource instanceof ISCKeyedObjectPool) {
				((ISCKeyedObjectPool)objectSource).invalidateObject(key, obj);
			} else if (objectSource instanceof ISCPoolableObjectFactory) {
				((ISCPoolableObjectFactory)objectSource).destroyObject(obj);
			} else if (objectSource instanceof ISCKeyedPoolableObjectFactory) {
				((ISCKeyedPoolableObjectFactory)objectSource).destroyObject(key, obj);
			}
		} catch (Exception e) {
			log.error("Error while invalidating object - ignored.", e);
		}
	}

	/**
	 * Destroys the idle pooled objects of the key, so the next borrow makes a fresh one; objects
	 * lent out are unaffected. Nothing happens when no pool was built for the key.
	 */
	public synchronized void clearPool(Object key) throws Exception {
		// Reads the cached sources directly rather than through getObjectSource, so no source is
		// built only to be cleared; a bare factory matches neither branch.
		Object objectSource = factory instanceof ISCKeyedPoolableObjectFactory ? source : sources.get(key);
		if (objectSource instanceof ISCKeyedObjectPool) {
			((ISCKeyedObjectPool)objectSource).clear(key);
		} else if (objectSource instanceof ISCObjectPool) {
			((ISCObjectPool)objectSource).clear();
		}
	}

	/**
	 * Synchronized so that concurrent first borrows for a key build only one source. Example: with
	 * a non-keyed factory, keys "a" and "b" get separate pools; with a keyed factory the source is
	 * built once for the first key seen, taking that key's pool config, and is reused for every
	 * key.
	 */
	public synchronized Object getObjectSource(Object key) throws Exception {
		// keyed factories share a single source; others get one source per key
		if (factory instanceof ISCKeyedPoolableObjectFactory) {
			if (source == null) {
				source = makeSource(key);
			}
			return source;
		}
		Object source = sources.get(key);
		if(source == null) {
			source = makeSource(key);
			sources.put(key, source);
		}
		return source;			
	}
	
	/**
	 * Merges the config subtrees pooling.default, then <name>.pool, then <name>.<key>.pool, in
	 * that order, into an empty Config.
	 */
	public Object makeSource(Object key) throws Exception {
		// Get the config data.
		Config defaultPool = config.getSubtree("pooling.default");
		Config symbolicPool = config.getSubtree(name + ".pool");
		Config keyedPool = config.getSubtree(name + "." + key.toString() + ".pool");
		Config poolConfig = new Config();
		DataTools.mapMerge(defaultPool, poolConfig);
		DataTools.mapMerge(symbolicPool, poolConfig);
		DataTools.mapMerge(keyedPool, poolConfig);
		// Get or instantiate the factory.
		IPoolableObjectFactory factory = (IPoolableObjectFactory)this.factory.newInstance(key);
		// Make the pool
		ISCPoolableObjectFactory ISCfactory = null;
		if (factory instanceof ISCPoolableObjectFactory) ISCfactory = (ISCPoolableObjectFactory)factory;
		// Pooling stays off unless the merged config sets enabled to true, and a factory flagged
		// poolDisabled opts out even then; the bare factory then becomes the source.
		if (!poolConfig.getBoolean("enabled", false) || (ISCfactory != null && ISCfactory.poolDisabled)) {
			log.info("SmartClient pooling disabled for '" + key.toString() + "' objects");
			source = factory;
		} else {
			poolConfig.remove("enabled");
			// Construct the pool object.  
			Object pool = null;
			if (factory instanceof ISCKeyedPoolableObjectFactory) {
				pool = new ISCKeyedObjectPool((ISCKeyedPoolableObjectFactory)factory, poolConfig);
			} else {
				// Any factory that is not keyed is cast here, so a factory of neither ISC type
				// fails with ClassCastException.
				pool = new ISCObjectPool((ISCPoolableObjectFactory)factory, poolConfig);
			}
			// Set the pool properties of the factory.
			factory.setPool(pool);
			source = pool;
		}
		if (source == null) {
			throw new Exception("Unable to bind objectSource for key: " + key.toString());
		}
		
		return source;
	}
	
}
