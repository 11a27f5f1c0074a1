package com.belvenix.scripting;

import com.belvenix.base.Config;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.store.ProcessedFileCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Manages pools of pre-initialized GraalJS contexts.
 * Each unique combination of module files, init script and context options gets its own context pool.
 * Contexts are initialized once and reused across requests.
 */
public class GraalContextPoolManager {
    
    private static final Logger log = new Logger(GraalContextPoolManager.class.getName());
    
    private static GraalContextPoolManager instance;
    private static JavaScriptFileCache jsFileCache = new JavaScriptFileCache();
    
    /**
     * Loads JavaScript file content (both SC framework and user scripts).
     */
    private static class JavaScriptFileCache extends ProcessedFileCache {
        private static final Logger log = new Logger(JavaScriptFileCache.class.getName());
        
        @Override
        public Object loadObjectFromFile(ISCFile file) throws Exception {
            // Check if file exists before reading
            if (!file.exists()) {
                throw new FileNotFoundException("JavaScript file not found: " + file.getPath());
            }
            
            // Read JavaScript files as String
            StringBuilder content = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(file.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine() strips \r\n or \r, and every line gets "\n" appended. The result
                    // always ends with a newline, even when the file itself did not.
                    content.append(line).append("\n");
                }
            }
            
            log.debug("Loaded JavaScript file from disk: " + file.getPath() + " (" + content.length() + " chars)");
            return content.toString();
        }
        
        /**
         * Get JavaScript file content.
         * Uses FileAssembler for ISC_*.js SmartClient modules, falling back to a direct read.
         * @param filePath Path to JavaScript file (resolved via ISCFile or absolute path)
         * @return JavaScript file content as String
         */
        public String getJavaScriptContent(String filePath) throws Exception {
            // Determine if this is a webroot-relative path or an absolute filesystem path
            // - Webroot-relative paths: /isomorphic/system/..., /shared/...
            // - True absolute paths: /home/..., /usr/..., /var/..., /tmp/...
            boolean isWebrootRelative = filePath.startsWith("/isomorphic/") || 
                                        filePath.startsWith("/shared/") ||
                                        (!filePath.startsWith("/") && !filePath.contains(":"));
            // && binds tighter than ||, so this reads as (leading "/" and not webroot-relative) or
            // a drive-letter path like "C:\\...". A path under "/isomorphic/" or "/shared/" is
            // therefore never read as an absolute filesystem path.
            boolean isAbsoluteFilesystem = filePath.startsWith("/") && !isWebrootRelative ||
                                          (filePath.length() > 2 && filePath.charAt(1) == ':'); // Windows C:\...
            
            // Check if this is an ISC_*.js module - if so, use FileAssembler
            boolean isISCModule = filePath.contains("/ISC_") && filePath.endsWith(".js");
            
            if (isISCModule) {
                // Extract webroot-relative path for FileAssembler
                String virtualPath = filePath;
                // The path is cut to its webroot-relative tail. For example,
                // "/opt/app/isomorphic/system/modules/ISC_Core.js" becomes
                // "/isomorphic/system/modules/ISC_Core.js". The lastIndexOf fallback keeps the
                // innermost "/isomorphic/" segment of a nested path.
                int systemIdx = filePath.indexOf("/isomorphic/system/");
                if (systemIdx >= 0) {
                    virtualPath = filePath.substring(systemIdx);
                } else {
                    int lastIscIdx = filePath.lastIndexOf("/isomorphic/");
                    if (lastIscIdx >= 0) {
                        virtualPath = filePath.substring(lastIscIdx);
                    }
                }
                
                log.info("Using FileAssembler for ISC module: " + virtualPath);
                try {
                    // Use reflection to access FileAssembler
                    Class<?> assemblerClass = Class.forName("com.belvenix.assembly.FileAssembler");
                    Object assembler = assemblerClass.getDeclaredConstructor().newInstance();
                    Method assembleMethod = assemblerClass.getMethod("assembleFile", String.class);
                    
                    String assembledFilePath = (String) assembleMethod.invoke(assembler, virtualPath);
                    if (assembledFilePath == null) {
                        log.warn("FileAssembler returned null for " + virtualPath + ", falling back to direct file read");
                    } else {
                        log.info("FileAssembler cached to: " + assembledFilePath);
                        
                        // Read the assembled file
                        File cachedFile = new File(assembledFilePath);
                        if (cachedFile.exists()) {
                            StringBuilder content = new StringBuilder();
                            try (BufferedReader reader = new BufferedReader(
                                    new InputStreamReader(new FileInputStream(cachedFile), "UTF-8"))) {
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    content.append(line).append("\n");
                                }
                            }
                            log.info("Loaded assembled ISC module: " + virtualPath + " (" + content.length() + " chars)");
                            return content.toString();
                        } else {
                            log.warn("FileAssembler cache file doesn't exist: " + assembledFilePath);
                        }
                    }
                } catch (Exception e) {
                    log.warn("FileAssembler failed for " + virtualPath + ": " + e.getMessage() + ", falling back to direct file read");
                }
            }
            
            // Fallback: read file directly (for all other files or if FileAssembler fails)
            if (isAbsoluteFilesystem) {
                File file = new File(filePath);
                
                // Check if file exists before reading
                if (!file.exists()) {
                    throw new FileNotFoundException("JavaScript file not found: " + filePath);
                }
                
                StringBuilder content = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        content.append(line).append("\n");
                    }
                }
                log.debug("Loaded JavaScript file from absolute path: " + filePath + " (" + content.length() + " chars)");
                return content.toString();
            }
            
            // Fall back to ISCFile resolution for shared/ paths and nested webroots
            ISCFile file = ISCFile.newInstance(filePath);
            
            // Check if file exists before reading
            if (!file.exists()) {
                throw new FileNotFoundException("JavaScript file not found: " + filePath + " (resolved to: " + file.getPath() + ")");
            }
            
            // Read the file directly as String
            StringBuilder content = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(file.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    content.append(line).append("\n");
                }
            }
            log.debug("Loaded JavaScript file via ISCFile: " + filePath + " (resolved: " + file.getPath() + ", " + content.length() + " chars)");
            return content.toString();
        }
        
        /**
         * Check if a file has changed since it was last cached.
         * Note: paths starting with "/" always return false.
         * @param filePath Path to file (resolved via ISCFile)
         * @return true if file has changed since last cache
         */
        public boolean hasFileChanged(String filePath) throws Exception {
            // Skip change detection for paths that can't be resolved by ISCFile
            if (filePath.startsWith("/")) {
                return false; // Absolute filesystem paths don't use ISCFile, so assume they don't change
            }
            
            ISCFile file = ISCFile.newInstance(filePath);
            java.util.Map<String, Object> flags = new java.util.HashMap<>();
            // The loaded content is discarded. Only the staleness flag that getObjectFromFile()
            // records in the map is used.
            getObjectFromFile(file, flags); // This will set "objectWasStale" flag if file changed
            return flags.containsKey("objectWasStale") && (Boolean)flags.get("objectWasStale");
        }
    }
    
    /**
     * Per-context pool storage (contexts created once, reused across requests).
     */
    private final ConcurrentHashMap<String, ContextPool> contextPools = new ConcurrentHashMap<>();
    
    /**
     * Configuration for a context pool
     */
    public static class PoolConfig {
        private List<String> moduleFiles;  // All files (SC modules,  User bootstrap)
        private List<String> operationFiles;  // Per-request data files (actions, datasources)
        private String initScript;
        private int maxPoolSize;
        private Map<String, Object> contextOptions;
        
        public PoolConfig() {
            this.moduleFiles = new ArrayList<>();
            this.operationFiles = new ArrayList<>();
            this.initScript = null;
            this.maxPoolSize = DEFAULT_MAX_POOL_SIZE;
            this.contextOptions = new HashMap<>();
        }
        
        public PoolConfig addModuleFile(String filePath) {
            this.moduleFiles.add(filePath);
            return this;
        }
        
        public PoolConfig setModuleFiles(List<String> files) {
            this.moduleFiles = files;
            return this;
        }
        
        public PoolConfig addOperationFile(String filePath) {
            this.operationFiles.add(filePath);
            return this;
        }
        
        public PoolConfig setOperationFiles(List<String> files) {
            this.operationFiles = files;
            return this;
        }
        
        public PoolConfig setInitScript(String script) {
            this.initScript = script;
            return this;
        }
        
        public PoolConfig setMaxPoolSize(int size) {
            this.maxPoolSize = size;
            return this;
        }
        
        public PoolConfig setContextOption(String key, Object value) {
            this.contextOptions.put(key, value);
            return this;
        }
        
        public List<String> getModuleFiles() { return moduleFiles; }
        public List<String> getOperationFiles() { return operationFiles; }
        public String getInitScript() { return initScript; }
        public int getMaxPoolSize() { return maxPoolSize; }
        public Map<String, Object> getContextOptions() { return contextOptions; }
        
        /**
         * Generate unique pool key based on configuration (MD5 hash).
         */
        public String getPoolKey() {
            StringBuilder sb = new StringBuilder();
            for (String modulePath : moduleFiles) {
                sb.append(modulePath).append(";");
            }
            if (initScript != null) {
                sb.append("init:").append(initScript).append(";");
            }
            // Include context options in key
            for (Map.Entry<String, Object> entry : contextOptions.entrySet()) {
                sb.append(entry.getKey()).append("=").append(entry.getValue()).append(";");
            }
            return DigestUtils.md5Hex(sb.toString());
        }
    }
    
    /**
     * A pool of reusable GraalJS contexts for a specific configuration.
     */
    private static class ContextPool {
        private final PoolConfig config;
        private final String poolKey;
        private final LinkedBlockingQueue<Object> availableContexts;
        private final Set<Object> allContexts;
        private int totalCreated;
        
        public ContextPool(PoolConfig config, String poolKey) {
            this.config = config;
            this.poolKey = poolKey;
            // Capacity equals maxPoolSize, so the queue can never hold more idle contexts than the
            // pool is allowed to create. A maxPoolSize of zero or less makes this constructor
            // throw IllegalArgumentException.
            this.availableContexts = new LinkedBlockingQueue<>(config.getMaxPoolSize());
            this.allContexts = Collections.synchronizedSet(new HashSet<>());
            this.totalCreated = 0;
        }
        
        public PoolConfig getConfig() {
            return config;
        }
        
        /**
         * Borrow a context from the pool (creates new if pool not exhausted).
         */
        public synchronized Object borrowContext() throws Exception {
            // Try to get existing context
            Object context = availableContexts.poll();
            if (context != null) {
                log.debug("Borrowed existing context from pool (poolKey: " + poolKey + ")");
                return context;
            }
            
            // Create new context if under limit
            if (totalCreated < config.getMaxPoolSize()) {
                // The context is built while the pool lock is held, so concurrent first requests
                // for one pool are serialized through module loading. totalCreated is raised only
                // after creation succeeds, so a failed build does not use up a slot.
                context = createInitializedContext();
                totalCreated++;
                allContexts.add(context);
                log.info("Created new context for pool " + poolKey + " (total: " + totalCreated + "/" + config.getMaxPoolSize() + ")");
                return context;
            }
            
            // Pool exhausted - wait for available context
            log.debug("Context pool exhausted, waiting for available context...");
            // Blocks with no timeout until another thread returns a context. This runs inside the
            // synchronized method, so it holds the pool monitor while waiting. Other borrowers
            // stay blocked, and so does shutdown(), until some returnContext() call (which is not
            // synchronized) offers a context.
            context = availableContexts.take(); // Blocking
            log.debug("Acquired context after waiting");
            return context;
        }
        
        /**
         * Return a context to the pool for reuse.
         */
        public void returnContext(Object context) {
            // allContexts is checked to reject contexts that were never borrowed from this pool,
            // including ones from another pool with a different key.
            if (context != null && allContexts.contains(context)) {
                try {
                    // This runs before the offer, so an exception thrown here closes the context
                    // instead of putting it back in the queue. For now it only logs.
                    resetContextBindings(context);
                    boolean added = availableContexts.offer(context);
                    if (!added) {
                        // Pool full - close this context
                        log.warn("Could not return context to pool (pool full) - closing context");
                        closeContext(context);
                        allContexts.remove(context);
                        // This method is not synchronized, so this decrement and the one below can
                        // race with the increment in borrowContext(). The count is lowered so that
                        // a later borrow may create a replacement context.
                        totalCreated--;
                    } else {
                        log.debug("Returned context to pool (poolKey: " + poolKey + ")");
                    }
                } catch (Exception e) {
                    log.warn("Error returning context to pool: " + e.getMessage());
                    closeContext(context);
                    allContexts.remove(context);
                    totalCreated--;
                }
            } else {
                log.warn("Attempted to return context not from this pool");
            }
        }
        
        /**
         * Create and initialize a new GraalJS context with all required modules loaded.
         */
        private Object createInitializedContext() throws Exception {
            long start = System.currentTimeMillis();
            
            // Create context
            Object context = createPolyglotContext();
            // a context that fails to initialize is closed before the exception goes on
            try {
            
                // The setup script runs inside this context where 'this' refers to the global object
                String globalSetup = 
                    "(function() {" +
                    "  var __graaljs_global__ = this;" +   // Real JavaScript global object
                    // Set only if not already defined
                    "  if (typeof window === 'undefined') {" +
                    "    this.window = __graaljs_global__;" +
                    "  }" +
                    "  if (typeof global === 'undefined') {" +
                    "    this.global = __graaljs_global__;" +
                    "  }" +
                    "  if (typeof globalThis === 'undefined') {" +
                    "    this.globalThis = __graaljs_global__;" +
                    "  }" +
                    // Ensure self-references
                    "  __graaljs_global__.window = __graaljs_global__;" +
                    "  __graaljs_global__.global = __graaljs_global__;" +
                    "  __graaljs_global__.globalThis = __graaljs_global__;" +
                    "  if (__graaljs_global__.window) {" +
                    "    __graaljs_global__.window.window = __graaljs_global__.window;" +
                    "  }" +
                    "  if (__graaljs_global__.global) {" +
                    "    __graaljs_global__.global.global = __graaljs_global__.global;" +
                    "  }" +
                    "}).call(this);";
                evalInContextVoid(context, globalSetup);
                log.debug("Initialized global object references (window, global, globalThis)");
            
                // Separate moduleFiles into ISC_* modules and user files
                // ISC_* modules are loaded first to create isc.DataSource
                // Other user files are loaded afterwards, after verification
                List<String> scModules = new ArrayList<>();
                List<String> userFiles = new ArrayList<>();
            
                for (String moduleFile : config.getModuleFiles()) {
                    // Detect ISC_*.js files by filename or path
                    if (moduleFile.contains("ISC_") || moduleFile.contains("isomorphic/system/modules/")) {
                        scModules.add(moduleFile);
                    } else {
                        userFiles.add(moduleFile);
                    }
                }
            
                // Separate ISC_Core_Server.js from other SC modules - it is loaded first to establish base classes
                String coreModule = null;
                List<String> otherModules = new ArrayList<>();
                for (String scModule : scModules) {
                    // If several paths match, only the last one is kept as core. The earlier matches
                    // are dropped and never loaded.
                    if (scModule.contains("ISC_Core_Server.js")) {
                        coreModule = scModule;
                    } else {
                        otherModules.add(scModule);
                    }
                }
            
                // Load ISC_Core_Server.js first
                if (coreModule != null) {
                    log.debug("Loading ISC_Core_Server.js first to establish base classes");
                    loadModuleFile(context, coreModule);
                
                    // After SmartClient loads, call isc._ensureUIClassStubs() to make UI classes available
                    String ensureStubs = "(function() {" +
                        "  if (typeof isc !== 'undefined' && typeof isc._ensureUIClassStubs === 'function') {" +
                        "    isc._ensureUIClassStubs();" +
                        "    return 'UI class stubs initialized';" +
                        "  } else {" +
                        "    return 'isc._ensureUIClassStubs() not available';" +
                        "  }" +
                        "}).call(this);";
                    // A failure here is logged but not fatal. Contexts can come up without stubs, and
                    // later code is expected to cope.
                    try {
                        evalInContextVoid(context, ensureStubs);
                        log.debug("Called isc._ensureUIClassStubs() to set up UI class stubs");
                    } catch (Exception e) {
                        log.warn("Failed to call isc._ensureUIClassStubs(), continuing anyway", e);
                    }
                
                    // Set isc.Browser.isGraalJS = true for GraalDS utility classes
                    // isc.Browser may not be available yet, so make this defensive
                    String ensureGraalFlag = "(function() {" +
                        "  if (typeof isc !== 'undefined' && isc.Browser) {" +
                        "    isc.Browser.isGraalJS = true;" +
                        "    isc.Browser.isServerJS = true;" +
                        "    isc.Browser.isDesktop = true;" +
                        "    return 'isGraalJS flag set';" +
                        "  } else {" +
                        "    return 'isc.Browser not available';" +
                        "  }" +
                        "}).call(this);";
                    try {
                        evalInContextVoid(context, ensureGraalFlag);
                        log.debug("Set isc.Browser.isGraalJS = true for GraalDS utilities");
                    } catch (Exception e) {
                        log.warn("Failed to set isGraalJS flag", e);
                    }
                }
            
                // Load the remaining SmartClient framework modules to create isc.DataSource
                for (String scModule : otherModules) {
                    loadModuleFile(context, scModule);
                }
            
                // Verify isc.DataSource exists BEFORE loading user files
                if (!userFiles.isEmpty()) {
                    log.debug("Verifying SmartClient initialization before loading user files...");
                    String checkSC = "(function() {" + 
                        "  if (typeof window === 'undefined') {" +
                        "    throw new Error('window object not defined after loading SC modules');" +
                        "  }" +
                        "  if (typeof window.isc === 'undefined') {" +
                        "    throw new Error('window.isc not defined after loading SC modules');" +
                        "  }" +
                        "  if (typeof window.isc.DataSource === 'undefined') {" +
                        "    var available = [];" +
                        "    for (var key in window.isc) {" +
                        "      available.push(key);" +
                        "    }" +
                        "    throw new Error('window.isc.DataSource not defined. Available: ' + available.slice(0,20).join(', '));" +
                        "  }" +
                        "  return true;" +
                        "}).call(this);";
                    try {
                        evalInContextVoid(context, checkSC);
                        log.info("SmartClient initialized successfully (isc.DataSource exists), loading user files");
                    } catch (Exception e) {
                        log.error("SmartClient not properly initialized", e);
                        throw e;
                    }
                }
            
                // Load user files now that isc.DataSource exists
                for (String userFile : userFiles) {
                    loadModuleFile(context, userFile);
                }
            
                // Execute init script if provided
                if (config.getInitScript() != null && !config.getInitScript().trim().isEmpty()) {
                    evalInContextVoid(context, config.getInitScript());
                }
            
                long elapsed = System.currentTimeMillis() - start;
                log.info("Initialized context pool in " + elapsed + "ms (modules: " + config.getModuleFiles().size() + ")");
            
                return context;
            } catch (Exception e) {
                closeContext(context);
                throw e;
            }
        }
        
        /**
         * Create a Polyglot context with the configured options.
         */
        private Object createPolyglotContext() throws Exception {
            Class<?> contextClass = Class.forName("org.graalvm.polyglot.Context");
            Class<?> contextBuilderClass = Class.forName("org.graalvm.polyglot.Context$Builder");
            
            Method newBuilderMethod = contextClass.getMethod("newBuilder", String[].class);
            Object builder = newBuilderMethod.invoke(null, (Object) new String[]{"js"});
            
            // allowAllAccess(true) gives scripts full host access. The Packages and Java.type
            // shims below depend on it.
            Method allowAllAccessMethod = contextBuilderClass.getMethod("allowAllAccess", boolean.class);
            builder = allowAllAccessMethod.invoke(builder, true);
            
            // Enable ECMAScript 2022
            Method optionMethod = contextBuilderClass.getMethod("option", String.class, String.class);
            builder = optionMethod.invoke(builder, "js.ecmascript-version", "2022");
            builder = optionMethod.invoke(builder, "js.v8-compat", "true");
            builder = optionMethod.invoke(builder, "js.stack-trace-api", "true");
            builder = optionMethod.invoke(builder, "engine.WarnInterpreterOnly", "true");
            
            // Apply custom options
            for (Map.Entry<String, Object> entry : config.getContextOptions().entrySet()) {
                builder = optionMethod.invoke(builder, entry.getKey(), entry.getValue().toString());
            }
            
            Method buildMethod = contextBuilderClass.getMethod("build");
            Object context = buildMethod.invoke(builder);
            
            // Initialize Nashorn compatibility shims (Packages, load, importClass, importPackage)
            initializeNashornCompatShims(context);
            
            return context;
        }
        
        /**
         * Called when a context is returned to the pool; currently does nothing but log.
         */
        private void resetContextBindings(Object context) throws Exception {
            // Nothing to reset - operationFiles are evaluated per request
            // and new bindings are injected on each execution
            log.debug("Context returned to pool (no reset needed - use operationFiles for per-request logic)");
        }
        
        /**
         * Close a context and release resources.
         */
        private void closeContext(Object context) {
            try {
                Class<?> contextClass = Class.forName("org.graalvm.polyglot.Context");
                Method closeMethod = contextClass.getMethod("close");
                closeMethod.invoke(context);
                log.debug("Closed Polyglot context");
            } catch (Exception e) {
                log.warn("Error closing Polyglot context: " + e.getMessage());
            }
        }
        
        /**
         * Initialize Nashorn compatibility shims in a GraalJS context.
         * Provides: Packages, java, javax, jakarta, com, org globals; load(), importClass()
         * and a no-op importPackage().
         */
        private void initializeNashornCompatShims(Object context) throws Exception {
            // Packages.a.b.c is resolved lazily. Each segment first tries Java.type on the dotted
            // name so far, and falls back to a further package proxy. A misspelled class name
            // therefore gives a proxy instead of an error.
            String shimCode =
                "var Packages = new Proxy({}, {\n" +
                "  get: function(target, prop) {\n" +
                "    return new Proxy({__pkg: prop}, {\n" +
                "      get: function(t, p) {\n" +
                "        if (p === '__pkg') return t.__pkg;\n" +
                "        var fullName = t.__pkg + '.' + p;\n" +
                "        try { return Java.type(fullName); }\n" +
                "        catch(e) { return new Proxy({__pkg: fullName}, this); }\n" +
                "      }\n" +
                "    });\n" +
                "  }\n" +
                "});\n" +
                "var java = Packages.java;\n" +
                "var javax = Packages.javax;\n" +
                "var jakarta = Packages.jakarta;\n" +
                "var com = Packages.com;\n" +
                "var org = Packages.org;\n" +
                "function importClass(cls) {\n" +
                "  if (typeof cls === 'string') cls = Java.type(cls);\n" +
                "  var name = cls.class ? cls.class.getSimpleName() : cls.getName().split('.').pop();\n" +
                "  globalThis[name] = cls;\n" +
                "}\n" +
                "function importPackage(pkg) {}\n" +
                "function load(path) {\n" +
                "  if (path && path.startsWith && path.startsWith('nashorn:')) return;\n" +
                "  throw new Error('load() not supported in GraalJS Polyglot mode: ' + path);\n" +
                "}\n";

            evalInContextVoid(context, shimCode);
            log.debug("Initialized Nashorn compatibility shims");
        }
        
        /**
         * Shutdown this pool and close all contexts.
         */
        public synchronized void shutdown() {
            log.info("Shutting down context pool pool: " + poolKey + " (closing " + allContexts.size() + " contexts)");
            // Iterating a synchronized set without holding its lock is only consistent because
            // this method holds the pool monitor. returnContext() can still remove entries
            // concurrently.
            for (Object context : allContexts) {
                closeContext(context);
            }
            availableContexts.clear();
            allContexts.clear();
            totalCreated = 0;
        }
    }
    
    /**
     * Load a JavaScript module file into a GraalJS context.
     */
    private static void loadModuleFile(Object context, String moduleFilePath) throws Exception {
        log.debug("Loading module file: " + moduleFilePath);
        
        // Read the JavaScript file content
        String moduleCode = jsFileCache.getJavaScriptContent(moduleFilePath);
        
        // Evaluate the JavaScript code in the context
        evalInContextVoid(context, moduleCode);
    }
    
    /**
     * Evaluate JavaScript in a GraalJS context (ignores return value).
     */
    private static void evalInContextVoid(Object context, String script) throws Exception {
        try {
            Class<?> contextClass = Class.forName("org.graalvm.polyglot.Context");
            Method evalMethod = contextClass.getMethod("eval", String.class, CharSequence.class);
            
            // Exceptions thrown by the script arrive wrapped in InvocationTargetException. The
            // cause is unwrapped below so that callers see the polyglot exception itself.
            evalMethod.invoke(context, "js", script);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause != null) {
                log.error("GraalJS eval failed: " + cause.getClass().getName() + ": " + cause.getMessage());
                // Log source location if available via reflection
                try {
                    // getSourceLocation is looked up reflectively on the exception's runtime
                    // class. Any failure is ignored, because it only adds to the log.
                    Method getSourceLocationMethod = cause.getClass().getMethod("getSourceLocation");
                    Object sourceLocation = getSourceLocationMethod.invoke(cause);
                    if (sourceLocation != null) {
                        log.error("Error source location: " + sourceLocation);
                    }
                } catch (Exception ignored) {
                    // getSourceLocation not available on this exception type
                }
                // Only the first 200 characters of the script are logged.
                log.error("Script starts with: " + script.substring(0, Math.min(200, script.length())));
                if (cause instanceof Exception) {
                    throw (Exception) cause;
                } else {
                    throw new Exception(cause);
                }
            }
            throw e;
        }
    }
    
    /**
     * Both values are read once, when the class initializes, so configuration changes need a
     * restart. The PoolConfig constructor reads DEFAULT_MAX_POOL_SIZE, which is declared later in
     * the file. That works because static fields are initialized before any instance is
     * constructed.
     */
    private static final int DEFAULT_MAX_POOL_SIZE = Config.getGlobal().getInteger("scripting.graal.contextPool.maxPoolSize", 5);
    private static final boolean DEFAULT_POOL_ENABLED = Config.getGlobal().getBoolean("scripting.graal.contextPool.enabled", true);
    
    private GraalContextPoolManager() {
        log.info("GraalContextPoolManager initialized (default pool size: " + DEFAULT_MAX_POOL_SIZE + ", enabled: " + DEFAULT_POOL_ENABLED + ")");
    }
    
    /**
     * This is lazy initialization under the class lock. The static jsFileCache is created
     * independently of it.
     */
    public static synchronized GraalContextPoolManager getInstance() {
        if (instance == null) {
            instance = new GraalContextPoolManager();
        }
        return instance;
    }
    
    /**
     * Get or create a context pool for the given configuration and borrow a context from it.
     * @param config Pool configuration
     * @return Borrowed Polyglot Context (must be returned after use)
     * @throws Exception if context creation fails
     */
    public Object getContext(PoolConfig config) throws Exception {
        // With pooling disabled, every call fails instead of falling back to an unpooled context.
        if (!DEFAULT_POOL_ENABLED) {
            throw new Exception("Context pools are disabled (scripting.graal.contextPool.enabled=false)");
        }
        
        String poolKey = config.getPoolKey();
        // computeIfAbsent creates at most one pool per key under concurrent calls. Context
        // creation is deferred to borrowContext(), so this lambda stays cheap.
        ContextPool pool = contextPools.computeIfAbsent(poolKey, k -> {
            log.info("Creating new context pool pool: " + k);
            return new ContextPool(config, k);
        });
        return pool.borrowContext();
    }
    
    /**
     * Return a context to its pool for reuse.
     * @param config Pool configuration (used to find the right pool)
     * @param context Context to return
     */
    public void returnContext(PoolConfig config, Object context) {
        // The key is recomputed from the config. If the caller mutated the config after
        // getContext(), the lookup misses and the context is never closed or reused.
        String poolKey = config.getPoolKey();
        ContextPool pool = contextPools.get(poolKey);
        if (pool != null) {
            pool.returnContext(context);
        } else {
            log.warn("No pool found for pool key: " + poolKey);
        }
    }
    
    /**
     * Convenience method to execute a script using a pooled context.
     * Automatically borrows and returns the context.
     */
    public Object executeScript(PoolConfig config, String script, Map<String, Object> bindings) throws Exception {
        long startTime = System.currentTimeMillis();
        Object context = null;
        try {
            long t0 = System.currentTimeMillis();
            context = getContext(config);
            long t1 = System.currentTimeMillis();
            
            // Add execution start time to bindings for performance tracking
            if (bindings == null) {
                bindings = new HashMap<>();
            }
            bindings.put("__executionStartTime", startTime);
            
            long t2 = System.currentTimeMillis();
            
            // Set bindings for this execution
            setBindings(context, bindings);
            long t3 = System.currentTimeMillis();
            
            // Execute operation files (per-request data)
            if (config.getOperationFiles() != null && !config.getOperationFiles().isEmpty()) {
                // Operation files are re-read and re-evaluated on every request, after bindings
                // are set, so they can read per-request values. Their globals also persist in the
                // pooled context.
                for (String operationFile : config.getOperationFiles()) {
                    loadModuleFile(context, operationFile);
                }
            }
            long t4 = System.currentTimeMillis();
            
            // Execute the script
            Object result = evalInContext(context, script);
            long t5 = System.currentTimeMillis();
            
            // Log profiling data for every request
            long totalTime = t5 - startTime;
            long phase1_contextAcquisition = t1 - t0;
            long phase2_bindingPrep = t2 - t1;
            long phase3_bindingInjection = t3 - t2;
            long phase4_operationFiles = t4 - t3;
            long phase5_scriptExecution = t5 - t4;
            
            log.info("GRAAL_PROFILING: total=" + totalTime + "ms, " +
                    "contextAcq=" + phase1_contextAcquisition + "ms, " +
                    "bindPrep=" + phase2_bindingPrep + "ms, " +
                    "bindInject=" + phase3_bindingInjection + "ms, " +
                    "opFiles=" + phase4_operationFiles + "ms, " +
                    "scriptExec=" + phase5_scriptExecution + "ms");
            
            return result;
            
        } finally {
            if (context != null) {
                returnContext(config, context);
            }
        }
    }
    
    /**
     * Set bindings in the context.
     */
    private void setBindings(Object context, Map<String, Object> bindings) throws Exception {
        Class<?> contextClass = Class.forName("org.graalvm.polyglot.Context");
        Class<?> valueClass = Class.forName("org.graalvm.polyglot.Value");
        
        Method getBindingsMethod = contextClass.getMethod("getBindings", String.class);
        Object jsBindings = getBindingsMethod.invoke(context, "js");
        
        Method putMemberMethod = valueClass.getMethod("putMember", String.class, Object.class);
        for (Map.Entry<String, Object> entry : bindings.entrySet()) {
            putMemberMethod.invoke(jsBindings, entry.getKey(), entry.getValue());
        }
    }
    
    /**
     * Evaluate JavaScript in a context and return result.
     */
    private Object evalInContext(Object context, String script) throws Exception {
        try {
            Class<?> contextClass = Class.forName("org.graalvm.polyglot.Context");
            Class<?> valueClass = Class.forName("org.graalvm.polyglot.Value");
            
            Method evalMethod = contextClass.getMethod("eval", String.class, CharSequence.class);
            Object value = evalMethod.invoke(context, "js", script);
            
            // Convert Value to Java object
            return convertValue(value, valueClass);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause != null) {
                if (cause instanceof Exception) {
                    throw (Exception) cause;
                }
                throw new Exception(cause);
            }
            throw e;
        }
    }
    
    /**
     * Convert a GraalVM Polyglot Value to a Java object.
     */
    private Object convertValue(Object value, Class<?> valueClass) throws Exception {
        // Raw Java objects returned from eval are passed through unchanged, and so are nulls.
        if (value == null || !valueClass.isInstance(value)) {
            return value;
        }
        
        Method isNullMethod = valueClass.getMethod("isNull");
        if ((Boolean) isNullMethod.invoke(value)) {
            return null;
        }
        
        // Check for HostObject (wrapped Java object)
        Method isHostObjectMethod = valueClass.getMethod("isHostObject");
        // Host objects are checked before primitives, so a wrapped Java object is returned as
        // itself rather than converted.
        if ((Boolean) isHostObjectMethod.invoke(value)) {
            Method asHostObjectMethod = valueClass.getMethod("asHostObject");
            return asHostObjectMethod.invoke(value);
        }
        
        Method isStringMethod = valueClass.getMethod("isString");
        if ((Boolean) isStringMethod.invoke(value)) {
            Method asStringMethod = valueClass.getMethod("asString");
            return asStringMethod.invoke(value);
        }
        
        Method isNumberMethod = valueClass.getMethod("isNumber");
        if ((Boolean) isNumberMethod.invoke(value)) {
            Method fitsInLongMethod = valueClass.getMethod("fitsInLong");
            // Integral numbers come back as Long and all others as Double. For example, 3 gives 3L
            // and 3.5 gives 3.5d.
            if ((Boolean) fitsInLongMethod.invoke(value)) {
                Method asLongMethod = valueClass.getMethod("asLong");
                return asLongMethod.invoke(value);
            }
            Method asDoubleMethod = valueClass.getMethod("asDouble");
            return asDoubleMethod.invoke(value);
        }
        
        Method isBooleanMethod = valueClass.getMethod("isBoolean");
        if ((Boolean) isBooleanMethod.invoke(value)) {
            Method asBooleanMethod = valueClass.getMethod("asBoolean");
            return asBooleanMethod.invoke(value);
        }
        
        // Arrays are checked before plain members, because JS arrays also have members. A cyclic
        // object graph recurses with no cycle check.
        Method hasArrayElementsMethod = valueClass.getMethod("hasArrayElements");
        if ((Boolean) hasArrayElementsMethod.invoke(value)) {
            return convertArrayValue(value, valueClass);
        }
        
        Method hasMembersMethod = valueClass.getMethod("hasMembers");
        if ((Boolean) hasMembersMethod.invoke(value)) {
            return convertObjectValue(value, valueClass);
        }
        
        // Functions or other values that match none of the checks above are returned as a raw
        // Value, which stays tied to this pooled context.
        return value;
    }
    
    private List<Object> convertArrayValue(Object value, Class<?> valueClass) throws Exception {
        Method getArraySizeMethod = valueClass.getMethod("getArraySize");
        long size = (Long) getArraySizeMethod.invoke(value);
        
        Method getArrayElementMethod = valueClass.getMethod("getArrayElement", long.class);
        List<Object> result = new ArrayList<>();
        for (long i = 0; i < size; i++) {
            Object element = getArrayElementMethod.invoke(value, i);
            result.add(convertValue(element, valueClass));
        }
        return result;
    }
    
    private Map<String, Object> convertObjectValue(Object value, Class<?> valueClass) throws Exception {
        Method getMemberKeysMethod = valueClass.getMethod("getMemberKeys");
        Object keySet = getMemberKeysMethod.invoke(value);
        
        Method getMemberMethod = valueClass.getMethod("getMember", String.class);
        Map<String, Object> result = new HashMap<>();
        // Member keys become a HashMap, so the order of properties is not kept.
        for (Object key : (Iterable<?>) keySet) {
            String keyStr = key.toString();
            Object memberValue = getMemberMethod.invoke(value, keyStr);
            result.put(keyStr, convertValue(memberValue, valueClass));
        }
        return result;
    }
    
    /**
     * Shutdown all context pools and close contexts.
     */
    public void shutdown() {
        log.info("Shutting down GraalContextPoolManager (" + contextPools.size() + " context pools)");
        for (ContextPool pool : contextPools.values()) {
            pool.shutdown();
        }
        // Pools are cleared after every context is closed. Later getContext() calls build fresh
        // pools.
        contextPools.clear();
    }
    
    /**
     * Get statistics about current pools.
     */
    public Map<String, Object> getStats() {
        Map<String, Object> stats = new HashMap<>();
        stats.put("totalContextPools", contextPools.size());
        // This is a snapshot of keys. Pool sizes and busy counts are not reported.
        stats.put("poolKeys", new ArrayList<>(contextPools.keySet()));
        return stats;
    }
}
