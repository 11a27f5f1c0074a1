/*
 * Tracks the DataSource instances one thread borrows and caches during a nested unit of work, and
 * hands back leftovers to the pool captured when the work began. The first scope on a thread, or
 * an isolated one, owns fresh tracking sets and becomes the active scope through
 * DataSourceManager. Later scopes share the owner's sets and register with it as inner scopes.
 * Each instance is single-use: it is started once and stopped once, on the thread that started it.
 * An isolated scope can yield early to the scope it suspended, handing its pending cleanup to that
 * scope.
 */
package com.belvenix.datasource;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;
import com.belvenix.pool.KeyedObjectPoolManager;
import com.belvenix.util.ExceptionUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
* Actual data flows handled by this implementation:
*
* Inner scope (same pool as outer):
* - startCapturingResources(): sets ownsCache=false, shares the borrowed/cached sets and pool with the owning scope,
*   stores owningScope, registers in owner's openInnerScopes
* - stopCapturingResources(): sets stopped=true, removes from owner's openInnerScopes
*
* Outermost scope:
* - startCapturingResources(): sets ownsCache=true, owningScope=this, creates new sets, captures the current pool,
*   sets ACTIVE_RCS ThreadLocal
* - stopCapturingResources(): sets stopped=true, then:
*     1. Runs deferred cleanups and owner-stop callbacks, returns all unfree'd borrowed instances via _freeToPool (safety net)
*     2. Marks still-open inner scopes as stopped
*     3. Clears borrowedInstances and cachedInstances, releases the captured pool reference
*     4. Executes deferred hot swap if requested and cleanup completed, otherwise clears the request
*     5. Restores the suspended outer scope or clears ACTIVE_RCS
*
* Key asymmetry: borrowedInstances is returned to the pool (safety net), cachedInstances is OBLITERATED (clear)
*/
public class DataSourceResourceCaptureScope implements ResourceCaptureScope {

    private static Logger log =
            new Logger(DataSourceResourceCaptureScope.class.getName());


	/**
	 * Identity-based set, so instances are matched by reference; inner scopes hold the same set
	 * object, so their tracking lands in the owner's set.
	 */
	private Set<DataSource> borrowedInstances;
	/**
	 * Keyed by CacheKey, so one name can have separate entries under different thread-local
	 * overrides or sandbox contexts; entries are only dropped at owner stop, never returned to the
	 * pool.
	 */
	private Map<CacheKey, DataSource> cachedInstances;
	/**
	 * Set at start and copied by reference into inner scopes; every safety-net return at owner
	 * stop goes to this pool.
	 */
	private KeyedObjectPoolManager<DataSource> capturedPoolManager;
	private boolean ownsCache;            // true for outermost, false for inner scopes
	/**
	 * Counts trackBorrowedInstance calls on this instance only, even though the set it adds to may
	 * be shared; it only appears in the owner's stop log.
	 */
	private int poolBorrows;
	private volatile boolean stopped;
	/**
	 * Set at start and cleared after stop or a failed start; checkOwnerThread compares against it,
	 * so once cleared every guarded call fails.
	 */
	private volatile Thread ownerThread;
	private DataSourceResourceCaptureScope owningScope;    // outermost scope; this for outermost scopes
	private Set<DataSourceResourceCaptureScope> openInnerScopes;   // non-null for outermost scopes
	/**
	 * Makes decrementScopeDepthOnce idempotent, so the depth counter drops once even when the
	 * owner force-stops an inner scope or a start fails.
	 */
	private boolean depthCounted;
	/**
	 * Ensures decrementPoolRefCount runs at most once per captureCurrentPool, whether cleanup
	 * happens in the failed-start path or in stop.
	 */
	private boolean capturedPoolReferenceHeld;
	/**
	 * Written on whichever scope records it, but read through the owning scope by
	 * getActiveRCSActivationStackTrace.
	 */
	private volatile StackTraceElement[] activeRCSActivationStackTrace;

	// Isolation fields
	private boolean isolated;                                          // independent cache even if same pool
	private DataSourceResourceCaptureScope suspendedOuter;             // outer scope suspended while isolated is active
	private boolean yielded;                                           // true while this scope released the active RCS to its suspended outer
	private List<Runnable> deferredCleanups;                           // deferred cleanups, run in registration order at stop time
	private List<Runnable> ownerStopCallbacks;                         // callbacks run at owning scope stop time

	/**
	 * Resolved at most once; if the lookup fails it stays null and the lookup is never retried.
	 */
	private static Method sandboxCacheContextMethod; // lazily resolved DBSandbox context key
	private static boolean sandboxCacheContextLookedUp;


	// Cache key: name + current thread-local overrides + active DBSandbox context.

	/**
	 * Cache key combining a datasource name with the current thread-local overrides
	 * and active DBSandbox context, so that a separate cache slot is used for each
	 * configuration of the same name.
	 */
	private static final class CacheKey {

		private final String name;
		private final List<Map> overrides;
		private final String sandboxes;
		/**
		 * Precomputed once because the key is built on every cache lookup and the fields never
		 * change.
		 */
		private final int hash;

		/**
		 * name must be non-null because equals dereferences it; callers filter null names before
		 * building a key, while sandboxes may be null.
		 */
		CacheKey(String name, List<Map> overrides, String sandboxes) {
			this.name = name;
			this.overrides = overrides;
			this.sandboxes = sandboxes;
			hash = Objects.hash(name, overrides, sandboxes);
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) return true;
			if (!(other instanceof CacheKey)) return false;
			CacheKey k = (CacheKey) other;
			// The hash comparison is a cheap early reject before the list of override maps is
			// compared element by element.
			return hash == k.hash
					&& name.equals(k.name)
					&& overrides.equals(k.overrides)
					&& Objects.equals(sandboxes, k.sandboxes);
		}

		@Override
		public int hashCode() {
			return hash;
		}
	}

	// ---------------------------------------------------------------
	// Constructors / isolation API
	// ---------------------------------------------------------------

	public DataSourceResourceCaptureScope() {
	}

	/**
	 * Creates an RCS with optional isolation. When isolated, the scope gets its own cache even
	 * if the current pool matches the outer scope, and becomes the new ACTIVE_RCS.
	 */
	DataSourceResourceCaptureScope(boolean isolated) {
		this.isolated = isolated;
	}

	@Override
	public void startCapturingResources() {
		// Read once before the checks, so the choice between owner and inner below uses the same
		// scope that was validated.
		DataSourceResourceCaptureScope currentActiveScope = DataSourceManager.getActiveRCS();
		// A scope that is already stopping cannot become the parent of a new one.
		if (currentActiveScope != null && currentActiveScope.isStopped()) {
			throw new IllegalStateException("Cannot start a ResourceCaptureScope "
					+ "while the current scope is stopping or has stopped");
		}
		// ownerThread is non-null only after a start, and stopped is set after stop or a failed
		// start, so either means this instance was already used.
		if (ownerThread != null || stopped) {
			throw new IllegalStateException("A ResourceCaptureScope instance cannot be started twice");
		}

		ownerThread = Thread.currentThread();
		Throwable startupFailure = null;
		try {
			// Incremented first and flagged, so the failure path can undo it exactly once.
			DataSourceManager.incrementScopeDepth();
			depthCounted = true;

			// No active scope, or an explicit isolation request, makes this scope an owner with
			// its own tracking state, even when the pool is unchanged.
			if (currentActiveScope == null || isolated) {
				this.ownsCache = true;
				this.owningScope = this;
				this.openInnerScopes = Collections.newSetFromMap(new IdentityHashMap<DataSourceResourceCaptureScope, Boolean>());
				this.borrowedInstances = Collections.newSetFromMap(new IdentityHashMap<DataSource, Boolean>());
				this.cachedInstances = new HashMap<CacheKey, DataSource>();
				// An isolated scope suspends the currently active scope
				if (isolated && currentActiveScope != null) {
					this.suspendedOuter = currentActiveScope;
				}
				// The flag is set right after capture, so a failure in setActiveRCS or later still
				// gets its pool reference released.
				this.capturedPoolManager = DataSourceManager.captureCurrentPool();
				this.capturedPoolReferenceHeld = true;
				DataSourceManager.setActiveRCS(this);
				if (suspendedOuter != null) {
					log.debug("RCS isolated scope started; outer scope suspended; pool="
							+ System.identityHashCode(suspendedOuter.capturedPoolManager));
				}
				log.debug("RCS outermost scope started; pool="
						+ System.identityHashCode(capturedPoolManager));
			} else {
				// Walk to the owning scope and share its tracking state
				ownsCache = false;
				// An owner's owningScope is itself, so this resolves to the outermost scope for
				// both owner and inner parents; the fallback covers a parent without an owner set.
				owningScope = currentActiveScope.owningScope != null
						? currentActiveScope.owningScope
						: currentActiveScope;
				borrowedInstances = owningScope.borrowedInstances;
				cachedInstances = owningScope.cachedInstances;
				capturedPoolManager = owningScope.capturedPoolManager;
				// Register so the owner can mark this scope stopped when it stops
				owningScope.openInnerScopes.add(this);
				log.debug("RCS inner scope started");
			}
		} catch (Throwable t) {
			// The unwind runs every step even if one throws, collecting all failures into one
			// throwable that is rethrown at the end.
			startupFailure = t;
			try {
				// Only inner scopes were added to an owner's set; an owner has nothing to remove.
				if (!ownsCache && owningScope != null && owningScope.openInnerScopes != null) {
					owningScope.openInnerScopes.remove(this);
				}
			} catch (Throwable t1) {
				startupFailure = ExceptionUtil.addFailure(startupFailure, t1);
			}
			try {
				// The active scope is reset only if this scope got as far as becoming active, and
				// then to the suspended outer scope when there is one.
				if (DataSourceManager.getActiveRCS() == this) {
					if (suspendedOuter != null) {
						DataSourceManager.setActiveRCS(suspendedOuter);
					} else {
						DataSourceManager.clearActiveRCS();
					}
				}
			} catch (Throwable t1) {
				startupFailure = ExceptionUtil.addFailure(startupFailure, t1);
			}
			if (capturedPoolReferenceHeld) {
				capturedPoolReferenceHeld = false;
				try {
					DataSourceManager.decrementPoolRefCount(capturedPoolManager);
				} catch (Throwable t1) {
					startupFailure = ExceptionUtil.addFailure(startupFailure, t1);
				}
			}
			try {
				decrementScopeDepthOnce();
			} catch (Throwable t1) {
				startupFailure = ExceptionUtil.addFailure(startupFailure, t1);
			}
			// Start failure is terminal for this single-use scope instance.
			stopped = true;
			ownerThread = null;
			ExceptionUtil.rethrowUnchecked(startupFailure);
		}
	}

	@Override
	public void stopCapturingResources() {
		// Makes a late stop of an inner scope that its owner already force-stopped a silent no-op,
		// as well as any repeated stop.
		if (stopped) return;
		checkOwnerThread("stop");
		// An owner must be the active scope to stop, unless it yielded, in which case its
		// suspended outer is legitimately active; inner scopes skip this check.
		if (ownsCache && !yielded && DataSourceManager.getActiveRCS() != this) {
			throw makeLifecycleException("Cannot stop ResourceCaptureScope "
					+ System.identityHashCode(this)
					+ " because it is not the active scope on its owning thread");
		}
		// Set before cleanup so that callbacks running during cleanup cannot register further
		// cleanups on this scope, since registerDeferredCleanup rejects stopped scopes.
		stopped = true;
		Throwable cleanupFailure = null;
		boolean ownerCleanupComplete = true;

		if (ownsCache) {
			try {
				// Returns false when any cleanup, callback or pool return failed or was refused,
				// which later blocks the hot swap.
				ownerCleanupComplete = stopOwningScopeResources();
			} catch (Throwable t) {
				cleanupFailure = t;
				ownerCleanupComplete = false;
			}
			try {
				// Mark inner scopes as stopped so their late stop quietly no-ops
				if (openInnerScopes != null) {
					// Each still-open inner scope is stopped here with its depth count released
					// and its owner thread cleared, because those scopes will never run their own
					// cleanup.
					for (DataSourceResourceCaptureScope inner : openInnerScopes) {
						inner.stopped = true;
						inner.decrementScopeDepthOnce();
						inner.ownerThread = null;
					}
					openInnerScopes.clear();
				}
			} catch (Throwable t) {
				cleanupFailure = ExceptionUtil.addFailure(cleanupFailure, t);
			}
			try {
				// Clear tracked and cached instances
				if (borrowedInstances != null) borrowedInstances.clear();
				if (cachedInstances != null) cachedInstances.clear();
			} catch (Throwable t) {
				cleanupFailure = ExceptionUtil.addFailure(cleanupFailure, t);
			}
			if (capturedPoolReferenceHeld) {
				capturedPoolReferenceHeld = false;
				try {
					DataSourceManager.decrementPoolRefCount(capturedPoolManager);
				} catch (Throwable t) {
					cleanupFailure = ExceptionUtil.addFailure(cleanupFailure, t);
				}
			}
			// The hot swap runs only when every instance went back to the old pool; any failure
			// discards the pending request instead of swapping while instances are still out.
			if (cleanupFailure == null && ownerCleanupComplete) {
				try {
					// Execute deferred hot swap now that all DS instances are freed back to the old pool
					if (DataSourceManager.executeDeferredHotSwapIfRequested()) {
						log.info("Deferred pool hot-swap executed at RCS scope close");
					}
				} catch (Throwable t) {
					cleanupFailure = ExceptionUtil.addFailure(cleanupFailure, t);
				}
			} else {
				DataSourceManager.clearDeferredHotSwapRequest();
			}
			// If already yielded, ACTIVE_RCS is already the suspended outer — don't restore again
			if (!yielded) {
				try {
					// Restore ACTIVE_RCS to the suspended outer scope (isolated) or clear it
					if (suspendedOuter != null) {
						DataSourceManager.setActiveRCS(suspendedOuter);
					} else {
						DataSourceManager.clearActiveRCS();
					}
				} catch (Throwable t) {
					cleanupFailure = ExceptionUtil.addFailure(cleanupFailure, t);
				}
			}
		} else {
			// An inner scope owns no resources; it only unregisters itself, and the owner frees
			// whatever it borrowed.
			try {
				// Inner scope: detach from owner's tracking set
				if (owningScope != null && owningScope.openInnerScopes != null) {
					owningScope.openInnerScopes.remove(this);
				}
				log.debug("RCS inner scope stopped");
			} catch (Throwable t) {
				cleanupFailure = ExceptionUtil.addFailure(cleanupFailure, t);
			}
		}

		try {
			// Runs for both owners and inner scopes; the flag keeps it from double-counting a
			// scope already force-stopped.
			decrementScopeDepthOnce();
		} catch (Throwable t) {
			cleanupFailure = ExceptionUtil.addFailure(cleanupFailure, t);
		}
		ownerThread = null;
		// Rethrown only after every step has run, so one failure does not leave the pool reference
		// or the active scope dangling.
		if (cleanupFailure != null) {
			ExceptionUtil.rethrowUnchecked(cleanupFailure);
		}
	} // stopCapturingResources()

	// Safety net for instances a script failed to free(): runs pending cleanups and
	// returns still-borrowed instances to the captured pool.
	private boolean stopOwningScopeResources() {
		boolean ownerCleanupComplete = true;
		// Run deferred cleanups before normal tracked-instance cleanup
		if (deferredCleanups != null) {
			// A failing cleanup is logged and marks the result incomplete, but the remaining
			// cleanups still run.
			for (Runnable cleanup : deferredCleanups) {
				try {
					cleanup.run();
				} catch (Throwable e) {
					ownerCleanupComplete = false;
					log.error("Error during deferred isolated-scope cleanup", e);
				}
			}
			// Nulled after the run so the same cleanups can never execute twice.
			deferredCleanups = null;
		}

		if (ownerStopCallbacks != null) {
			for (Runnable callback : ownerStopCallbacks) {
				try {
					callback.run();
				} catch (Throwable e) {
					ownerCleanupComplete = false;
					log.error("Error during DSRequest cleanup at owning RCS stop", e);
				}
			}
			ownerStopCallbacks = null;
		}

		int returned = 0;
		int refused = 0;
		for (DataSource ds : borrowedInstances) {
			if (ds == null) {
				continue;
			}
			try {
				// A false result means the pool manager declined the instance; it is counted as
				// refused and left untouched.
				if (DataSourceManager._freeToPool(ds, capturedPoolManager, false)) {
					returned++;
				} else {
					refused++;
				}
			} catch (Throwable e) {
				refused++;
				log.error("Error returning DS '" + ds.getName() + "' to pool", e);
			}
		}
		if (refused > 0) {
			log.error("RCS outermost scope stopped; ownership validation refused to return "
					+ refused + " DS instances, which were left untouched");
		}
		if (returned > 0) {
			log.debug("RCS outermost scope stopped; safety-net returned "
					+ returned + " unfree'd DS instances");
		} else if (refused == 0) {
			log.debug("RCS outermost scope stopped; all instances were properly freed (poolBorrows="
					+ poolBorrows + ")");
		}
		// With 3 tracked instances, 2 returned and 1 refused, this returns false, so the caller
		// clears the deferred hot-swap request.
		return ownerCleanupComplete && refused == 0;
	} // stopOwningScopeResources()

	private void checkOwnerThread(String action) {
		Thread currentThread = Thread.currentThread();
		// After stop or a failed start ownerThread is null, so every guarded call then fails and
		// the message reports the owner as "none".
		if (ownerThread != currentThread) {
			String ownerName = ownerThread != null ? ownerThread.getName() : "none";
			throw makeLifecycleException("Cannot " + action + " ResourceCaptureScope "
					+ System.identityHashCode(this) + " from thread '"
					+ currentThread.getName() + "'; its owner thread is '" + ownerName + "'");
		}
	}

	private IllegalStateException makeLifecycleException(String message) {
		IllegalStateException exception = new IllegalStateException(message);
		// The recorded activation trace becomes the cause, so the error shows both the bad call
		// and where the scope last became active.
		Throwable activation = getActivationDiagnostic("ResourceCaptureScope most recently became active here");
		if (activation != null) {
			exception.initCause(activation);
		}
		return exception;
	}

	private void decrementScopeDepthOnce() {
		if (depthCounted) {
			depthCounted = false;
			DataSourceManager.decrementScopeDepth();
		}
	}

	void recordActiveRCSActivation(StackTraceElement[] stackTrace) {
		checkOwnerThread("activate");
		activeRCSActivationStackTrace = stackTrace;
	}

	StackTraceElement[] getActiveRCSActivationStackTrace() {
		// Inner scopes report their owner's trace, since activation is tracked per owning scope.
		DataSourceResourceCaptureScope source = ownsCache ? this : owningScope;
		StackTraceElement[] stackTrace = source != null ? source.activeRCSActivationStackTrace : null;
		// Cloned so callers cannot alter the stored array.
		return stackTrace != null ? stackTrace.clone() : null;
	}

	Throwable getActivationDiagnostic(String message) {
		StackTraceElement[] stackTrace = getActiveRCSActivationStackTrace();
		if (stackTrace == null) {
			return null;
		}
		Exception diagnostic = new Exception(message);
		diagnostic.setStackTrace(stackTrace);
		return diagnostic;
	}

	// Yield from this isolated scope back to its suspended outer scope early.
	// Deactivates this scope, activates the outer scope, and registers the deferred
	// cleanup on the outer scope. Returns the suspended outer scope, or null if
	// this scope is not isolated with a suspended outer.
	DataSourceResourceCaptureScope yieldToOuter(Runnable deferredCleanup) {
		// Only an isolated owner that suspended an outer scope, and is neither stopped nor already
		// yielded, can yield; everything else gets null rather than an error.
		if (!ownsCache || stopped || yielded || suspendedOuter == null) {
			return null;
		}
		checkOwnerThread("yield");
		if (DataSourceManager.getActiveRCS() != this) {
			throw makeLifecycleException("Cannot yield ResourceCaptureScope "
					+ System.identityHashCode(this)
					+ " because another scope is currently active on its owning thread");
		}
		DataSourceResourceCaptureScope outer = suspendedOuter;
		// The cleanup is registered on the outer scope before the switch, so it runs when that
		// outer scope stops, in order after any earlier cleanups.
		outer.registerDeferredCleanup(deferredCleanup);
		try {
			yielded = true;
			DataSourceManager.setActiveRCS(outer);
		} catch (RuntimeException | Error e) {
			// Roll back so the yield can be retried
			yielded = false;
			outer.removeDeferredCleanup(deferredCleanup);
			throw e;
		}
		log.debug("RCS isolated scope yielded to outer");
		return outer;
	}

	// Register a cleanup to run when this scope's resources are freed.
	// Cleanups run in registration order, before normal tracked-instance cleanup.
	void registerDeferredCleanup(Runnable cleanup) {
		// Only the owner thread may register, and nothing is accepted once the scope is stopping,
		// because the cleanup list has already been consumed by then.
		checkOwnerThread("register deferred cleanup on");
		if (stopped) {
			throw makeLifecycleException("Cannot register deferred cleanup on a stopped "
					+ "ResourceCaptureScope");
		}
		if (deferredCleanups == null) {
			deferredCleanups = new ArrayList<Runnable>();
		}
		deferredCleanups.add(cleanup);
	}

	private void removeDeferredCleanup(Runnable cleanup) {
		if (deferredCleanups != null) {
			deferredCleanups.remove(cleanup);
			if (deferredCleanups.isEmpty()) {
				// Reset to null when empty so getDeferredCleanupCount reports 0 and stop skips the
				// loop.
				deferredCleanups = null;
			}
		}
	}

	/** Registers a callback to run when the owning RCS stops. */
	void registerOwnerStopCallback(Runnable callback) {
		checkOwnerThread("register owner-stop cleanup on");
		// Inner scopes redirect to the owning scope, because only an owner runs these callbacks,
		// when it stops.
		DataSourceResourceCaptureScope owner = ownsCache ? this : owningScope;
		if (owner == null || owner.stopped) {
			throw makeLifecycleException("Cannot register owner-stop cleanup without an "
					+ "open owning ResourceCaptureScope");
		}
		if (owner.ownerStopCallbacks == null) {
			owner.ownerStopCallbacks = new ArrayList<Runnable>();
		}
		owner.ownerStopCallbacks.add(callback);
	}

	void checkOwnerThreadForRequestCleanup() {
		DataSourceResourceCaptureScope owner = ownsCache ? this : owningScope;
		// Skipped once the owner has stopped and cleared its thread, so a request cleaned up after
		// scope end is not rejected.
		if (owner != null && owner.ownerThread != null) {
			owner.checkOwnerThread("clean up a DSRequest through");
		}
	}

	boolean isOwningScopeActive() {
		DataSourceResourceCaptureScope owner = ownsCache ? this : owningScope;
		// False for a yielded owner, because its suspended outer is the active scope then.
		return owner != null && !owner.stopped
				&& DataSourceManager.getActiveRCS() == owner;
	}

	boolean owningScopeManages(DataSource ds) {
		DataSourceResourceCaptureScope owner = ownsCache ? this : owningScope;
		return owner != null && owner.borrowedInstances != null
				&& owner.borrowedInstances.contains(ds);
	}

	void trackBorrowedInstance(DataSource ds) {
		checkOwnerThread("track a DataSource in");
		// Adds to the shared owner set, so an instance tracked through an inner scope is still
		// returned by the owner's safety net.
		borrowedInstances.add(ds);
		poolBorrows++;
	}

	void untrackInstance(DataSource ds) {
		checkOwnerThread("untrack a DataSource from");
		borrowedInstances.remove(ds);
	}

	/**
	 * Uses this scope's set, which for an inner scope is the owner's set, so the answer matches
	 * owningScopeManages once started.
	 */
	public boolean manages(DataSource ds) {
		return borrowedInstances.contains(ds);
	}

	public KeyedObjectPoolManager<DataSource> getCapturedPoolManager() {
		return capturedPoolManager;
	}

	private static String getSandboxCacheContext() {
		if (!sandboxCacheContextLookedUp) {
			try {
				// Looked up reflectively so this class still works when the SQL module is absent,
				// in which case every key carries a null sandbox context.
				Class<?> dbSandboxClass = Class.forName("com.belvenix.sql.DBSandbox");
				sandboxCacheContextMethod = dbSandboxClass.getMethod("getCacheContext");
			} catch (Exception | LinkageError e) {
				// SQL support may be absent; no sandbox context is used then.
			}
			sandboxCacheContextLookedUp = true;
		}
		if (sandboxCacheContextMethod == null) return null;
		try {
			return (String) sandboxCacheContextMethod.invoke(null);
		} catch (Exception e) {
			throw new IllegalStateException("Unable to read the DBSandbox context for the DataSource "
					+ "name cache", e);
		}
	}

	private static CacheKey getCacheKey(String name) {
		// Overrides and sandbox context are read from the calling thread at call time, so a lookup
		// only hits an entry cached under the same override state.
		return new CacheKey(name, Config.getGlobal().getThreadLocalOverrides(), getSandboxCacheContext());
	}

	public DataSource getCachedInstance(String name) {
		// Returns null before start, since the cache map is not yet assigned.
		if (cachedInstances == null || name == null) return null;
		return cachedInstances.get(getCacheKey(name));
	}

	public void cacheInstance(String name, DataSource ds) {
		checkOwnerThread("cache a DataSource in");
		if (cachedInstances == null || name == null || ds == null) return;
		cachedInstances.put(getCacheKey(name), ds);
	}

	public void uncacheInstance(String name, DataSource ds) {
		checkOwnerThread("uncache a DataSource from");
		if (cachedInstances == null || name == null || ds == null) return;
		// Only remove the first cache entry that maps the given name to this instance.
		Iterator<Map.Entry<CacheKey, DataSource>> i = cachedInstances.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<CacheKey, DataSource> entry = i.next();
			if (entry.getValue() == ds && name.equals(entry.getKey().name)) {
				i.remove();
				return;
			}
		}
	}

	public int getPoolBorrows() {
		return poolBorrows;
	}

	/**
	 * For an inner scope this is the owner's total, because the set is shared.
	 */
	public int getTrackedCount() {
		return borrowedInstances != null ? borrowedInstances.size() : 0;
	}

	public boolean isOutermostScope() {
		// Also true for isolated scopes, since they own their cache even when another scope is
		// suspended below them.
		return ownsCache;
	}

	public boolean isStopped() {
		return stopped;
	}

	boolean isYielded() {
		return yielded;
	}

	public int getDeferredCleanupCount() {
		return deferredCleanups != null ? deferredCleanups.size() : 0;
	}

} // class DataSourceResourceCaptureScope
