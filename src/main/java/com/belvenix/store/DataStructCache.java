package com.belvenix.store;

import com.belvenix.base.Base;
import com.belvenix.base.Config;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.datasource.DSFileSpec;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.io.ISCFile;
import com.belvenix.io.file.ISCFileSourceFile;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.xml.XML;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.keyvalue.MultiKey;

public class DataStructCache extends Base {

    private static Logger log = new Logger(DataStructCache.class.getName());
    static private JSTranslater jsTrans = JSTranslater.instance();

    /**
     * Read once at class load from "datasources.enableUpToDateCheck". It picks the staleness and
     * size arguments for the path caches of lookups that are not forComponentXML.
     */
    private static boolean enableUpToDateCheck = false;
    static {
        enableUpToDateCheck = config.getBoolean("datasources.enableUpToDateCheck", false);
    }

    /**
     * Falls back to enableUpToDateCheck unless "datasources.enableUpToDateCheckForComponentSchema"
     * is itself set. The null test on the config value tells "unset" apart from an explicit false.
     */
    private static boolean enableUpToDateCheckForComponentSchema = enableUpToDateCheck;
    static {
        boolean setExplicitly = config.getBoolean("datasources.enableUpToDateCheckForComponentSchema") != null;
        if (!setExplicitly) enableUpToDateCheckForComponentSchema = enableUpToDateCheck;
        else enableUpToDateCheckForComponentSchema = config.getBoolean("datasources.enableUpToDateCheckForComponentSchema");
    }

    /**
     * File cache whose loaded objects are maps of JS variable names to parsed values. The same
     * inherited cache map can also hold entries stored directly under a type name, with no file
     * behind them.
     */
    public static class StructCache extends ProcessedFileCache {

        /****
         * Parses a JS file into a map of variable names to values, ignoring errors on stream close
         * and logging the parse time.
         * @param file  file to load
         * @return Map of the JS variables defined in the file
         */
        @Override
        public Object loadObjectFromFile(ISCFile file) throws Exception {
            // Only the parse and stream handling are timed. The result goes to the timing logger
            // at debug level.
            long start = System.currentTimeMillis();
            java.io.InputStream inStream = null;
            Map result = null;
            try {
                inStream = file.getInputStream();
                result = (Map) jsTrans.fromJSMap(inStream);
            } finally {
                try {
                    if (inStream != null) inStream.close();
                } catch (Exception e) {}
            }
            long end = System.currentTimeMillis();
            Logger.timing.debug("Parsed JS file '" + file.getCanonicalPath() + "': " + (end - start) + "ms");
            return result;
        }

        /**
         * Makes the name absolute before the inherited cache lookup, so a relative name and its
         * absolute form resolve to the same file.
         */
        public Map getDataMap(String filename) throws Exception {
            return (Map) this.getObjectFromFile(DataTools.makePathAbsolute(filename));
        }

        /**
         * Reads whatever setDataMapForTypeName stored under the name, or null if nothing was
         * stored.
         */
        public Object getDataMapForTypeName(String typeName) {
            return cache.get(typeName);
        }

        public synchronized void setDataMapForTypeName(String typeName, Object dataMap) {
            cache.put(typeName, dataMap);
        }

        public synchronized void removeDataMapForTypeName(String typeName) {
            cache.remove(typeName);
        }
    }
    
  // cache the contents of parsed files
    public static StructCache cache = new StructCache();

    public static Map getDataMap(String filename) throws Exception {
        return cache.getDataMap(filename);
    }

    /**
     * Combines the cached parse with singleList, so the file is parsed at most once per cache
     * entry.
     */
    public static List getSingleList(String filename) throws Exception {
        Map myMap = getDataMap(filename);
        return singleList(myMap, filename);
    }

    /**
     * An empty map throws an IOException. With several variables, a warning is logged and the
     * first key in the map's iteration order wins. The value is cast to List, so a non-list
     * variable raises ClassCastException.
     */
    public static List singleList(Map myMap, String name) throws Exception {
        if (myMap.size() > 1)
            log.warn("getSingleList: Found multiple js variables in file "+name+", returning the first one");
        else if (myMap.size() == 0)
            throw new IOException("No js variable definitions found in file " + name);
            
        return (List) myMap.get(myMap.keySet().iterator().next());
    }

    /**
     * Returns null when the file defines no variable of that name, because Map.get finds nothing.
     */
    public static Object getJSVariableFromFile(String filename, String variableName) throws Exception {
        return getDataMap(filename).get(variableName);
    }

    /**
     * Return the contents of a js data file as a DataMap.
     */
    public static Map getSingleDataMap(String filename) throws Exception {
        // Same rules as singleList, except the chosen variable must be a Map.
        Map myMap = getDataMap(filename);

        if (myMap.size() > 1)
            log.warn("getSingleDataMap: Found multiple js variables in file "+filename+", returning the first one");
        else if (myMap.size() == 0) 
            throw new IOException("No js variable definitions found in file " + filename);

        return (Map) myMap.get(myMap.keySet().iterator().next());
    }

    /**
     * Lets code register a configuration object under a type name when no file exists for it. It
     * is read back by getCachedObjectWithNoConfigFile and removed by
     * removeCachedObjectWithNoConfigFile.
     */
    public static void addCachedObjectWithNoConfigFile(String typeName, Object config) {
        cache.setDataMapForTypeName(typeName, config);
    }
    public static void removeCachedObjectWithNoConfigFile(String typeName) {
        cache.removeDataMapForTypeName(typeName);
    }
    public static Object getCachedObjectWithNoConfigFile(String typeName) {
        return cache.getDataMapForTypeName(typeName);
    }

    /**
     * Returns null when no instance file is found. The suffix is passed unchanged to loadInstance,
     * although getInstanceFile lowercases its own copy. With ID "orders" and suffix "DS", the
     * lookup probes "orders.ds.xml", while a .js file is read for the variable "ordersDS".
     */
    public static Object getInstance(String ID, String typeName, String suffix) throws Exception {
        String filename = getInstanceFile(ID, typeName, suffix);
        if (filename == null) return null;
        return loadInstance(filename, ID, suffix);
    }

    public static Object loadInstance(String filename, String ID, String suffix) throws Exception {
        return loadInstance(filename, ID, suffix, null);
    }

    public static Object loadInstance(String filename, String ID, String suffix, Map flags) throws Exception {
        return loadInstance(filename, ID, suffix, flags, null);
    }

    public static Object loadInstance(String filename, String ID, String suffix, Map flags, Map fileConfig) throws Exception {
        return loadInstance(filename, ID, suffix, flags, fileConfig, null);
    }

    /**
     * A .js file is answered from the parsed-file cache by looking up variable ID+suffix. Any
     * other name is loaded as XML records. A supplied reusable ISCFile is used instead of building
     * a new one from filename and fileConfig.
     */
    public static Object loadInstance(String filename, String ID, String suffix, Map flags, 
                Map fileConfig, ISCFile reusableFileInstance) throws Exception {
        if (filename.endsWith(".js")) {
            return getJSVariableFromFile(filename, ID+suffix);
        } else {
            ISCFile iscFileInstance = reusableFileInstance != null ?
                                reusableFileInstance : newISCFileInstance(filename, fileConfig);

            return XML.loadCacheableDSRecords(iscFileInstance, flags);

        }
    }

    // per-thread counter: while non-zero, ds:// paths are skipped during instance lookup
    public static ThreadLocal<int[]> disableDsPaths = new ThreadLocal<int[]>() {
        // Each thread gets its own one-element array, so the counter is changed in place and the
        // ThreadLocal is never set again.
        @Override
        protected int[] initialValue() { return new int[] { 0 }; }
    };
    public static void disableDsPaths() {
        int[] count = (int[]) disableDsPaths.get();
        count[0]++;
    }
    public static void enableDsPaths() {
        int[] count = (int[]) disableDsPaths.get();
        count[0]--;
    }

    /**
     * Keyed by "ID.suffix" only. It is filled only by forSCServerXML lookups and never expires,
     * and clearInstanceFileCaches leaves it untouched.
     */
    private static Map<String, String> permanentInstanceFileCache = Collections.synchronizedMap(new HashMap()); // SYNC CACHE
    /**
     * One expiring path cache per combination of the "project.datasources" setting and the
     * forComponentXML flag. A key is the setting's string followed by "true" or "false".
     */
    private static Map<String, ExpiringCache<MultiKey,String>> instanceFileCaches = Collections.synchronizedMap(new HashMap()); // SYNC CACHE
    public static int instanceFileCacheHits = 0;
    public static int instanceFileCacheMisses = 0;
    public static int getInstanceFileCalls = 0;
    public static int getInstanceFileTime = 0;

    /**
     * Empties every expiring path cache but keeps the cache objects. Iterating a synchronizedMap's
     * key set requires holding the map's lock, hence the synchronized block.
     */
    public static void clearInstanceFileCaches() {
        synchronized (instanceFileCaches) {
            for (Iterator<String> i = instanceFileCaches.keySet().iterator(); i.hasNext(); ) 
            {
                instanceFileCaches.get(i.next()).clear();
            }
        }
    }

    public static String getInstanceFile(String ID, String typeName, String suffix) throws Exception {
        return getInstanceFile(ID, typeName, suffix, null);
    }
    /**
     * Passes null fileConfig and context, so the six-argument form falls back to
     * DataSource.getLoadFlags() when flags is null.
     */
    public static String getInstanceFile(String ID, String typeName, String suffix, DataTypeMap flags) throws Exception {
        return getInstanceFile(ID, typeName, suffix, flags, null, null);
    }
    /**
     * As the six-argument form; files in ds:// locations are then read for the given request.
     */
    public static String getInstanceFile(String ID, String typeName, String suffix, DataTypeMap flags,
                                         Map fileConfig, Map additionalContext, DSRequest dsRequest) throws Exception {
        if (additionalContext == null) additionalContext = new HashMap();
        if (dsRequest != null) additionalContext.put("dsRequest", dsRequest);
        return getInstanceFile(ID, typeName, suffix, flags, fileConfig, additionalContext);
    }
    /**
     * Returns the canonical path of the first matching instance file, or null. Results, including
     * null, are cached unless "_resultIsCacheable" turns false during the search.
     */
    public static String getInstanceFile(String ID, String typeName, String suffix, DataTypeMap flags, 
                                         Map fileConfig, Map additionalContext) throws Exception 
    {
        long start = System.currentTimeMillis();

        if (flags == null) flags = DataSource.getLoadFlags();
        // Lowercasing makes suffixes "DS" and "ds" share cache entries and probe the same file
        // name.
        suffix = suffix.toLowerCase();
        String entryName = ID + "." + suffix;
        boolean forSCServerXML = flags.getBoolean("forSCServerXML", false);
        //if we're generating server XML fold up and return whatever's in the permanentInstanceFileCache
        if (forSCServerXML) {
            if (permanentInstanceFileCache.containsKey(entryName)) {
                log.debug("Found entry for " + entryName + " in the forSCServerXML cache");
                return permanentInstanceFileCache.get(ID + "." + suffix);
            }
            log.debug("Did not find entry for " + entryName + " in the forSCServerXML cache, looking it up");
        }
        // check the cache for this file
        String frameworkSchemaOnlyKey = "frameworkSchemaOnly" + flags.getBoolean("frameworkSchemaOnly", Boolean.FALSE).toString();
        String forComponentXMLKey = "forComponentXML" + flags.getBoolean("forComponentXML", Boolean.FALSE).toString();
        MultiKey cacheKey = new MultiKey(ID, typeName, suffix, frameworkSchemaOnlyKey, forComponentXMLKey);
        ExpiringCache<MultiKey,String> instanceFileCache =
                    (ExpiringCache<MultiKey,String>) instanceFileCaches.get(config.getString("project.datasources") + flags.getBoolean("forComponentXML", false));
        // forComponentXML lookups use their own up-to-date check setting
        boolean upToDateCheck = flags.getBoolean("forComponentXML", false) ? enableUpToDateCheckForComponentSchema : enableUpToDateCheck;
        // The constructor receives "file.stalenessCheckInterval" (default 500 with the up-to-date
        // check, else -1) and a second value of 1024 or 16384 depending on the same setting.
        if (instanceFileCache == null){
            log.debug("Creating instanceFileCache for project.datasources path '" + config.getString("project.datasources") + "' and forComponentXML:" + flags.getBoolean("forComponentXML", false));
            instanceFileCache =
                    new ExpiringCache<MultiKey,String>(config.getLong("file.stalenessCheckInterval", (upToDateCheck ? 500L : -1L)),
                                                       (upToDateCheck ? 1024L : 16384L));            
        	// Two threads may both build a cache. The one whose putIfAbsent loses adopts the
        	// stored cache, so all threads share a single cache per key.
        	ExpiringCache<MultiKey,String> existingCache = instanceFileCaches.putIfAbsent(config.getString("project.datasources") + flags.getBoolean("forComponentXML", false), instanceFileCache);
        	if (existingCache != null) instanceFileCache = existingCache;
        }
        // A non-null holder means the key was cached even if the path inside is null, so a cached
        // miss returns null without searching again.
        ExpiringValue<String> value = instanceFileCache.get(cacheKey);
        String result;
        // not in the cache: perform the search and store the results
        if (value == null) {
            log.debug(entryName + " is not in the cache, looking it up (forComponentXML is " + flags.getBoolean("forComponentXML", false) + ")");
            // count and nanosecs record only searches actually performed, not cache hits.
            count++;
            long startNano = System.nanoTime();
            if (additionalContext == null) additionalContext = new HashMap();
            result = _getInstanceFile(ID, typeName, suffix, flags, fileConfig, additionalContext);
            nanosecs += System.nanoTime() - startNano;
            boolean resultIsCacheable = flags.getBoolean("_resultIsCacheable", true);  // true unless stipulated otherwise
            if (resultIsCacheable && result == null) {
                // a null result from a sandbox-eligible parent DS is not cached
                ISCFile iscFile = (ISCFile) additionalContext.get("iscFileInstance");
                if (iscFile != null && iscFile instanceof ISCFileSourceFile) {
                    if (DataSource.isSandboxEligible(DataSource.parentDataSourceId(iscFile.getCanonicalPath()))) {
                        log.debug("Got a null response from a sandbox-eligible parent DS - declining to cache");
                        resultIsCacheable = false;
                    }
                }
            }
            if (resultIsCacheable) {
                instanceFileCache.put(cacheKey, result);
                instanceFileCacheMisses += 1;
                log.debug(entryName + " is now cached - value is " + result);
                if (forSCServerXML) {
                    // add to the permanent cache if we're producing server XML
                    log.debug("Adding " + entryName + " to the forSCServerXML cache");
                    permanentInstanceFileCache.put(entryName, result);
                }
            } else {
                log.debug(entryName + " is NOT cached - _resultIsCacheable is " + flags.getBoolean("_resultIsCacheable", true));
                // failSet records uncached lookups as "ID.typeName.suffix". Duplicates collapse
                // because it is a set.
                failCount++; failSet.add(ID+"."+typeName+"."+suffix);
            }
            // don't let the per-lookup cacheability flag remain in the flags
            flags.remove("_resultIsCacheable");
        } else {
            // the value is in the cache, so simply return it
            result = (String) value.get();
            log.debug("instanceFile for " + entryName + " was found [" + result + "]. forComponentXML is " + flags.getBoolean("forComponentXML", false));
            instanceFileCacheHits += 1;
        }

        // Timing and call counts cover cache hits and misses, but not the early forSCServerXML
        // return.
        long end = System.currentTimeMillis();
        getInstanceFileCalls++;
        getInstanceFileTime += (end - start);
        return result;
    }

    /**
     * Statistics fields written only by getInstanceFile.
     */
    private static int count = 0;
    private static int failCount = 0;
    private static long nanosecs = 0;
    private static Set failSet = new HashSet();

    /**
     * With type "datasources", ID "orders" and suffix "ds", the search order is:
     * "datasources.orders.location"; framework paths first when shadowing is off or only framework
     * schema is wanted; then "provided.datasources" and "project.datasources" in list order; then
     * "framework.datasources" when shadowing is on. Each directory is probed as "<dir>/orders.ds"
     * plus ".xml" or ".js".
     */
    public static String _getInstanceFile(String ID, String typeName, String suffix, DataTypeMap flags,
                                            Map fileConfig, Map additionalContext)
                                                                         throws Exception 
    {
        String filename = ID + "." + suffix;
        String instanceDir=null;
        String ds = typeName;
        // lookup for <DS>.<FILENAME>.location setting
        if (config.getBoolean(ds+".enableExplicitLocations", true)) {
            instanceDir = config.getPath(ds+"."+ID+".location");
        }

        String frameworkFilePath = null;

        // if there is an explicit instance location setting, look there; explicit locations can
        // be turned on/off via enableExplicitLocations
        if (instanceDir != null) {
            boolean allowExplicitLocation = true;

            // when restrictExplicitLocationsToSimpleModeList is set, only IDs in the simpleModeList
            // may use the explicit location
            if (config.getBoolean(ds + ".restrictExplicitLocationsToSimpleModeList", false)) {
                List simpleModeList = config.getList(ds + ".simpleModeList", null);
                if (simpleModeList != null && !simpleModeList.contains(ID)) {
                    allowExplicitLocation = false;
                    log.debug("Explicit location for " + ds + " " + ID + 
                              " suppressed by " + ds + ".restrictExplicitLocationsToSimpleModeList: true");
                }
            }
            if (allowExplicitLocation) {
                String filePath = XMLOrJSFile(instanceDir+'/'+filename, fileConfig, additionalContext);
                // if we get one back, return it
                if (filePath != null) return filePath;
                // otherwise fall back to the project-wide area
                if (instanceDir != null) {
                    // The search continues rather than failing, so a missing file at an explicit
                    // location still finds project or framework copies.
                    log.warning("File " + filename + " not found at explicitly specified location " + instanceDir +
                                ", checking project-wide area");
                }
            }
        }

        boolean projectDataSourcesCanShadowFramework = config.getBoolean("datasources.projectDataSourcesCanShadowFramework", true);
        
        boolean frameworkSchemaOnly = flags.getBoolean("frameworkSchemaOnly", false);

        // if project instances may not shadow the framework, or only framework schema is wanted,
        // the framework instance is checked first
        if (!projectDataSourcesCanShadowFramework || frameworkSchemaOnly) {
            frameworkFilePath = _getFrameworkInstanceFile(ds, filename, fileConfig, additionalContext);
            if (frameworkFilePath != null) return frameworkFilePath;
            // only framework schema is wanted, so no other location applies
            if (frameworkSchemaOnly) return null;
        }

        // lookup for <DS>.location setting
        List paths = new ArrayList();
        List providedPaths = config.getCommaSeparatedList("provided."+ds);
        List projectPaths = config.getCommaSeparatedList("project."+ds);
        
        //move provided paths to the top of the list, as if they were in <project>
        if( providedPaths != null ){
        	paths.addAll( providedPaths );
        }
        
        if( projectPaths != null ){
        	paths.addAll( projectPaths );
        }
        
        boolean useDsPaths = disableDsPaths.get()[0] == 0 && DataSource.getBuiltinType(ID) == null;
        if (paths != null) {
            for (Iterator i = paths.iterator(); i.hasNext();) 
            {
                instanceDir = ISCFile.canonicalizePath((String) i.next());

                // if the canonicalized path is a ds:// path, we'll query the DataSource to
                // determine existence at this location.
                boolean isDSPath = instanceDir.startsWith("ds://");
                if (isDSPath) {
                    // ds:// paths are skipped while disabled or for builtin types
                    if (!useDsPaths) continue;
                    boolean allowFileSourceLookup = flags.getBoolean("allowFileSourceLookup", true);
                    if (allowFileSourceLookup && flags.getBoolean("forComponentXML", false)) {
                        DSFileSpec fileSpec = new DSFileSpec(instanceDir);
                        String sourceDSName = fileSpec.getDataSourceName();
                        DataSource sourceDS = null;
                        try {
                            sourceDS = DataSourceManager.get(sourceDSName, null, DataTools.buildMap("allowFileSourceLookup", false));
                            allowFileSourceLookup = sourceDS != null && sourceDS.getConfig().getBoolean("hasComponentSchema", false);
                        } finally {
                            DataSourceManager.free(sourceDS);
                        }
                    }
                    if (allowFileSourceLookup) {
                        // The marker stays in the shared context for the rest of this search,
                        // including later non-ds probes.
                        additionalContext.put("_performingFileSourceLookup", Boolean.TRUE);
                        String filePath = XMLOrJSFile(instanceDir+'/'+filename, fileConfig, additionalContext);
                        if (filePath != null) {
                            if (!projectDataSourcesCanShadowFramework && frameworkFilePath != null) {
                                log.warn("Disallowing " + filePath + " from shadowing framework instance at :" + frameworkFilePath);
                                return frameworkFilePath;
                            }
                            // Don't cache anything from a SandboxDataSource.
                            if (DataSource.isSandboxEligible(DataSource.parentDataSourceId(filePath))) {
                                // Tells getInstanceFile not to cache this path, since it comes
                                // from a sandbox-eligible DataSource.
                                flags.put("_resultIsCacheable", Boolean.FALSE);
                            }
                            return filePath;
                        }
                    }
                } else {
                    // Plain directories are probed without any request-specific checks beyond
                    // those in XMLOrJSFile.
                    String filePath = XMLOrJSFile(instanceDir+'/'+filename, fileConfig, additionalContext);
                    // if we get one back, return it
                    if (filePath != null) {
                        if (!projectDataSourcesCanShadowFramework && frameworkFilePath != null) {
                            log.warn("Disallowing " + filePath + " from shadowing framework instance at :" + frameworkFilePath);
                            return frameworkFilePath;
                        }
                        return filePath;
                    }
                }
            }
        }
        
        // When shadowing is off, the framework was already searched above, so it is not probed a
        // second time.
        String filePath = projectDataSourcesCanShadowFramework ? _getFrameworkInstanceFile(ds, filename, fileConfig, additionalContext) : null;
        // if we get one back, return it
        if (filePath != null) return filePath;

        // no instance found
        return null;
    }

    /**
     * Get a file path to the framework instance, if available.
     */
    protected static String _getFrameworkInstanceFile(String ds, String filename, Map fileConfig, Map additionalContext) throws Exception{
        // Returns the first match in the "framework.<ds>" list order, or null when the setting is
        // absent or nothing matches.
        String instanceDir;
        String filePath;
        List paths = config.getCommaSeparatedList("framework."+ds);

        if (paths != null) {
            for (Iterator i = paths.iterator(); i.hasNext();) {
                instanceDir = ISCFile.canonicalizePath((String) i.next());
                filePath = XMLOrJSFile(instanceDir+'/'+filename, fileConfig, additionalContext);
                if (filePath != null) {
                    return filePath;
                }
            }
        }        
        return null;
    }
    

    public static String getInstanceDir(String ID, String typeName, String fileSuffix) throws Exception {
        String instanceFilename = getInstanceFile(ID, typeName, fileSuffix);
        if (instanceFilename == null) return null;
        if (instanceFilename.startsWith("ds://")) {
            String path = instanceFilename.substring("ds://".length());
            File f = new File(path);
            String parent = f.getParent();
            return "ds://" + parent;
        } else {
            return new File(instanceFilename).getParent();
        }
    }

    // === location logic 
    public static String XMLOrJSFile(String baseName, Map fileConfig) throws java.io.IOException {
        return XMLOrJSFile(baseName, fileConfig, null);
    }
    // looks for <baseName>.xml; if it doesn't exist and allowJSDataSource is set, falls back
    // to <baseName>.js
    public static String XMLOrJSFile(String baseName, Map fileConfig, Map additionalContext) throws java.io.IOException {
        boolean allowJS = config.getBoolean("allowJSDataSource", false);
        if (baseName == null) return null;
        String xmlName = baseName+".xml";
        String jsName = baseName+".js";
        ISCFile iscFile = newISCFileInstance(xmlName, fileConfig,
                additionalContext == null ? null : (DSRequest) additionalContext.get("dsRequest"));
        if (additionalContext != null) additionalContext.put("iscFileInstance", iscFile);
        if (iscFile.exists()) {
            String path = iscFile.getCanonicalPath();
            // The global logging setting is read lazily, on the first existing file, and then
            // kept.
            if (logLoadLocations == null) logLoadLocations = Config.getGlobal().getBoolean("datasource.logLoadLocations", false);
            if (logLoadLocations) System.out.println("file exists at: " + xmlName + "\r\n" + "will load from: " + path);

            return path;
        } else if (allowJS) {
            iscFile = ISCFile.newInstance(jsName);
            if (iscFile.exists()) return iscFile.getCanonicalPath();
        }
        return null;
    }
    
    static Boolean logLoadLocations = null;

    public static ISCFile newISCFileInstance(String filename, Map fileConfig) throws java.io.IOException {
        return newISCFileInstance(filename, fileConfig, null);
    }

    /**
     * With a request, a ds:// file is read for that request (its cached DataSources, its tenant).
     */
    public static ISCFile newISCFileInstance(String filename, Map fileConfig, DSRequest dsRequest) throws java.io.IOException {
        ISCFile iscFile = dsRequest != null && filename.startsWith("ds:/") ?
                new ISCFileSourceFile(filename, dsRequest) : ISCFile.newInstance(filename);
        if (fileConfig != null && iscFile instanceof ISCFileSourceFile) {
            String textMatchStyle = (String) fileConfig.get("textMatchStyle");
            DSFileSpec fileSpec = (DSFileSpec) iscFile.getNativeHandler();
            if (textMatchStyle != null) fileSpec.setTextMatchStyle(textMatchStyle);
            fileSpec.setExistsShouldFetchContents(true);
        }
        return iscFile;
    }
}
