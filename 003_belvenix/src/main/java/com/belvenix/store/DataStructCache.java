package com.belvenix.store;

import com.belvenix.base.Base;
import com.belvenix.base.Config;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.datasource.DSFileSpec;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.io.ISCFile;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.xml.XML;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.keyvalue.MultiKey;

/**
 * Parses JS definition files into maps via a static cache, and locates instance
 * definition files (XML or JS) for a given ID and type.  Parsing is timed when the
 * timing Log category is turned on at debug level.
 */
public class DataStructCache extends Base {

    // build singleton to parse the javascript files for us.
    private static Logger log = new Logger(DataStructCache.class.getName());
    private static JSTranslater jsTrans = JSTranslater.instance();

    public static StructCache cache = new StructCache();

    /**
     * Holds parsed JS files, plus objects stored under a type name with no file behind them.
     */
    public static class StructCache  extends ProcessedFileCache{

        /**
         * Parses a JS file into a map of variable names to values. The stream is closed in finally
         * and close errors are swallowed, so they cannot hide the parse result or its exception.
         * Timing is logged only on success.
         */
        @Override
        public Object loadObjectFromFile(ISCFile f) throws Exception {
            long start = System.currentTimeMillis();
            InputStream inStream = null;
            // the parsed file is a map of JS variable names to their values
            Map result = null;
            try {
                inStream = f.getInputStream();
                result = (Map) jsTrans.fromJSMap(inStream);
            } finally {
                if (inStream != null) try {inStream.close();} catch (Exception e) {};
            }
            long end = System.currentTimeMillis();
            Logger.timing.debug("Parsed JS file '" + f.getCanonicalPath()
                           + "': " +  (end-start)  + "ms");
            return result;
        }

        public Map getDataMap(String filename) throws Exception {
            return (Map) getObjectFromFile(DataTools.makePathAbsolute(filename));
        }

        public Object getDataMapForTypeName(String typeName) {return cache.get(typeName);}
        public synchronized void setDataMapForTypeName(String typeName, Object dataMap) {
            cache.put(typeName, dataMap);
        }   
        public synchronized void removeDataMapForTypeName(String typeName) {
            cache.remove(typeName);
        }   
    }

    public static Map getDataMap(String filename) throws Exception {
       return cache.getDataMap(filename);
    }

    // get the first (usually only) list in the given filename, using javascript variable
    // name order as parsed.
    public static List getSingleList(String filename) throws Exception {
        Map myMap = getDataMap(filename);
        return singleList(myMap,filename);
    }

    // given a DataMap loaded from an input stream, return the first value in it as a list.
    public static List singleList(Map myMap, String name) throws Exception {
        // With zero variables an IOException is thrown. The value found is cast to List, so a
        // first variable that is not a list throws ClassCastException.
        if (myMap.size() > 1) {
            log.warn("getSingleList: Found multiple js variables in file " + name +
                         ", returning the first one");
        } else if (myMap.size() == 0) {
            throw new IOException("No js variable definitions found in file " + name);
        }
        return (List)myMap.get(myMap.keySet().iterator().next());        
    }

    // get the value of a top level JS variable in the file
    public static Object getJSVariableFromFile(String filename, String variableName) throws Exception {
        return getDataMap(filename).get(variableName);
    }

    // returns the first variable defined in this file as a map
    public static Map getSingleDataMap(String filename) throws Exception {
        Map myMap = getDataMap(filename);
        if (myMap.size() > 1) {
            log.warn("getSingleDataMap: Found multiple js variables in file " + filename +
                         ", returning the first one");
        } else if (myMap.size() == 0) {
            throw new IOException("No js variable definitions found in file " + filename);
        }
        return (Map) myMap.get(myMap.keySet().iterator().next());
    }

    // cached objects that have no config file associated with them, keyed by type name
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
     * used to retrieve the results of dsFile or component config file parsing
     *
     * @return   the object representation of the config file, or null if none is found
     */
    public static Object getInstance(String ID, String typeName, String suffix)
        throws Exception
    {
        String filename = getInstanceFile(ID, typeName, suffix);
        if (filename == null) return null;
        return loadInstance(filename, ID, suffix);
    }

    public static Object loadInstance(String filename, String ID, String suffix) throws Exception {
        return loadInstance(filename, ID, suffix, null);
    }

    /**
     * For ".js" files the value is read from the variable named ID + suffix, e.g. ID "orders" with
     * suffix "ds" reads variable "ordersds". Any other name is loaded as XML with the given flags,
     * which may be null.
     */
    public static Object loadInstance(String filename, String ID, String suffix, Map flags) throws Exception {
        if (filename.endsWith(".js")) {
            // JS definitions are returned as the value of the variable named ID + suffix
            return getJSVariableFromFile(filename, ID+suffix);
        } else {
            return XML.loadCacheableDSRecords(ISCFile.newInstance(filename), flags);
        }
        
    }


    public static ThreadLocal<int[]> disableDsPaths = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
             return new int[] {0};
         }
    };

    public static void disableDsPaths() {
        int[] count = disableDsPaths.get();
        count[0]++;
    }

    public static void enableDsPaths() {
        int[] count = disableDsPaths.get();
        count[0]--;
    }

    /**
     * The interval comes from file.stalenessCheckInterval, 500 when unset, and is read once at
     * class load.
     */
    private static ExpiringCache<MultiKey, String> instanceFileCache =
            new ExpiringCache<MultiKey, String>(Config.getGlobal().getLong("file.stalenessCheckInterval", 500l), 1024);

    /**
     * Misses are counted only when a result is stored; null results count as neither a hit nor a
     * miss. getInstanceFileTime sums milliseconds in an int.
     */
    public static int instanceFileCacheHits = 0, instanceFileCacheMisses = 0;

    public static int getInstanceFileCalls = 0, getInstanceFileTime = 0;

    public static String getInstanceFile(String ID, String typeName, String suffix) throws Exception {
        return getInstanceFile(ID, typeName, suffix, null);
    }
    /**
     * Used to get the path (or url if going to be loaded from ds://) of instance files
     * for methods like getInstance().
     *
     * @return   the path to the instance file, or null if none is found
     */
    public static String getInstanceFile(String ID, String typeName, String suffix, DataTypeMap flags)
            throws Exception {
        long start = System.currentTimeMillis();

        // A null flags is replaced by DataSource.getLoadFlags(), and the "_resultIsCacheable"
        // marker is later removed from that same map.
        if (flags == null) {
            flags = DataSource.getLoadFlags();
        }
        // Lowercased so "DS" and "ds" share one cache key and one file name.
        suffix = suffix.toLowerCase();

        // Only frameworkSchemaOnly and forComponentXML vary the key, e.g. ("orders", typeName,
        // "ds", "frameworkSchemaOnlyfalse", "forComponentXMLfalse"). Other flags such as
        // allowFileSourceLookup are not part of it, so a cached result is returned whatever their
        // values.
        MultiKey cacheKey = new MultiKey(ID, typeName, suffix,
                "frameworkSchemaOnly" + flags.getBoolean("frameworkSchemaOnly", Boolean.FALSE).toString(),
                "forComponentXML" + flags.getBoolean("forComponentXML", Boolean.FALSE).toString());
        ExpiringValue<String> value = instanceFileCache.get(cacheKey);
        String result;
        if (value == null) {
            result = _getInstanceFile(ID, typeName, suffix, flags);
            // Null results are never cached, so a missing file is searched for again on every
            // call.
            if (result != null && flags.getBoolean("_resultIsCacheable", true)) {
                instanceFileCache.put(cacheKey, result);
                instanceFileCacheMisses ++;
            }
            // The marker is cleared so it does not carry into a later lookup that reuses the same
            // flags map.
            flags.remove("_resultIsCacheable");
        } else {
            result = value.get();
            instanceFileCacheHits ++;
        }
        long end = System.currentTimeMillis();
        if (log.isDebugEnabled()) log.debug("getInstanceFile (" + (result!=null ? "success" : "failure") + "): '" +
                       ID + "' instance of " + typeName + ": " + (end-start) + "ms");
        getInstanceFileCalls++;
        getInstanceFileTime += (end-start);
        return result;
    }


    /**
     * Search order is: an explicit location directory; the framework paths first when shadowing is
     * off or frameworkSchemaOnly is set; project paths in listed order; then framework paths. In
     * each directory an .xml file wins over a .js file.
     */
    public static String _getInstanceFile(String ID, String typeName, String suffix, DataTypeMap flags) throws Exception {

        // filename with suffix
        String filename = ID + "." + suffix;

        // Iterate through the directories checking for existence of the file, preferring
        // the xml file over the js file.
        String instanceDir = null;
        // For typeName "T" and ID "x" the location key is "T.x.location".
        if (config.getBoolean(typeName + ".enableExplicitLocations", true)) {
            instanceDir = config.getPath(typeName + "." + ID + ".location");
        }
        String frameworkFilePath = null;
        if (instanceDir != null) {
            // if an explicit location for the simple DS exists, and the root config option
            // to limit these is set - check that we are indeed a simple ds.
            boolean allowExplicitLocl = true;
            // The restriction applies only when simpleModeList is configured; without that list
            // the explicit location is still used.
            if (config.getBoolean(typeName + ".restrictExplicitLocationsToSimpleModeList",
                    false)) {
                List simpleModeList = config.getList(typeName + ".simpleModeList", null);
                if (simpleModeList != null) {
                    if (!simpleModeList.contains(ID)) {
                        allowExplicitLocl = false;
                        log.debug("Explicit location for " + typeName + " " + ID +
                                " suppressed by " + typeName + ".restrictExplicitLocationsToSimpleModeList: true");
                    }
                }
            }
            if (allowExplicitLocl) {
                // A missing file at an explicit location is not an error, and the normal search
                // continues.
                String filePath = XMLOrJSFile(instanceDir + '/' + filename);
                if (filePath != null) return filePath;
                // otherwise - path specified but no file was found at that path.  Warn 
                if (instanceDir != null) log.warning("File " + filename + " not found at explicitly " +
                    "specified location " + instanceDir + ", checking project-wide area");
            }
        }

        // option to stop project datasources from shadowing framework datasources
        boolean projectDataSourcesCanShadowFramework = config.getBoolean(
                "datasources.projectDataSourcesCanShadowFramework", true);

        boolean frameworkSchemaOnly = flags.getBoolean("frameworkSchemaOnly", false);
        // With shadowing off the framework path is found first, so a later project hit can be
        // refused in its favour.
        if (!projectDataSourcesCanShadowFramework || frameworkSchemaOnly) {
            // _getFrameworkInstanceFile() returns null if there is no framework definition.
            frameworkFilePath = _getFrameworkInstanceFile(typeName, filename);
            // short-circuit if we just want to check framework paths
            if (frameworkFilePath != null) return frameworkFilePath;
            if (frameworkSchemaOnly) return null;
        }

        // Otherwise - look at the project-specified locations for a matching ds definition.
        List projectPaths = config.getCommaSeparatedList("project." + typeName);
        boolean useDsPaths = (disableDsPaths.get()[0] == 0);
        if (projectPaths != null) {
            Iterator i = projectPaths.iterator();
            while (i.hasNext()) {
                instanceDir = ISCFile.canonicalizePath((String)i.next());
                boolean isDSPath  = instanceDir.startsWith("ds://");
                if (!isDSPath) {
                    String filePath = XMLOrJSFile(instanceDir + '/' + filename);
                    if (filePath != null) {

                        // a project file was found, but may not be allowed to shadow
                        // a framework dataSource
                        if (!projectDataSourcesCanShadowFramework && frameworkFilePath!=null) {
                            log.warn("Disallowing " + filePath + " from " +
                                "shadowing framework instance at :" + frameworkFilePath);
                            // return the framework file path
                            return frameworkFilePath;
                        }
                        return filePath;
                    }
                }  else if (useDsPaths) {
                
                    boolean allowFileSourceLookup = flags.getBoolean("allowFileSourceLookup", true);
                    if (allowFileSourceLookup && flags.getBoolean("forComponentXML", false)) {
                        DSFileSpec dsFileSpec = new DSFileSpec(instanceDir);
                        String sourceDSName = dsFileSpec.getDataSourceName();
                        // fileSource lookup is only allowed when the source DS exists and
                        // has a componentSchema.
                        DataSource sourceDS = null;
                        try {
                            sourceDS = DataSourceManager.get(sourceDSName, null, DataTools.buildMap("allowFileSourceLookup", false));
                            allowFileSourceLookup = sourceDS != null && sourceDS.getConfig().getBoolean("hasComponentSchema", false);
                        } finally {
                            DataSourceManager.free(sourceDS);
                        }
                    }
                    if (!allowFileSourceLookup) {
                        continue;
                    }
                    // The new Exception records the call stack of this lookup in the debug log.
                    if (log.isDebugEnabled())
                      log.debug("allowed fileSource lookup for: " + ID + " with flags: " + flags.toString(),
                 new Exception());
                    String filePath = XMLOrJSFile(instanceDir + '/' + filename);
                    if (filePath != null) {

                        // a project file was found, but may not be allowed to shadow
                        // a framework dataSource
                        if (!projectDataSourcesCanShadowFramework && frameworkFilePath!=null) {
                            log.warn("Disallowing " + filePath + " from " +
                                "shadowing framework instance at :" + frameworkFilePath);
                            // return the framework file path
                            return frameworkFilePath;
                        }
                        // prevent caching if the parent ds of this file is sandboxed
                        String sandboxRoot = DataSource.parentDataSourceId(filePath);
                        // Files under a sandbox-eligible parent data source set the marker, so
                        // getInstanceFile does not cache them.
                        if (DataSource.isSandboxEligible(sandboxRoot)) {
                            log.debug("Not cacheable: ", filePath);
                            flags.put("_resultIsCacheable", false);
                        }
                        return filePath; 
                    } 
                }
            }
        }
        // Otherwise search for instances in framework paths, unless that was already
        // done above.
        String filePath = projectDataSourcesCanShadowFramework ?
                            _getFrameworkInstanceFile(typeName, filename) : null;
        // Reached only with no project hit. When shadowing is off, the framework search already
        // ran and found nothing, so null is returned.
        return filePath;
    }
                
    /**
     * The first existing file across the listed framework directories wins. Returns null if the
     * list is absent or no file exists.
     */
    protected static String _getFrameworkInstanceFile (String typeName, String filename)
        throws Exception
    {
        String filePath;
        String instanceDir;
        List frameworkPaths = config.getCommaSeparatedList("framework." + typeName);
        if (frameworkPaths != null) {
            Iterator i = frameworkPaths.iterator();
            while (i.hasNext()) {
                instanceDir = ISCFile.canonicalizePath((String)i.next());
                filePath = XMLOrJSFile(instanceDir + '/' + filename);
                if (filePath != null) return filePath;                
            }
        }
        // otherwise - we got nothin !
        return null;
    }


    public static String getInstanceDir (String ID, String typeName, String fileSuffix)
		 throws Exception
    {
		 String instanceFilename = getInstanceFile(ID, typeName, fileSuffix);
         if (instanceFilename == null) return null;
         
         if (instanceFilename.startsWith("ds://")) {
             String path = instanceFilename.substring("ds://".length());
             String parent = new File(path).getParent();
             return "ds://"+parent;
         }
         
		 return new File(instanceFilename).getParent();
    }


    /**
     * Read from global config on first use and never re-read; null means not yet read.
     */
    static Boolean logLoadLocations = null;
	/**
	 * Static helper method that returns the canonical path of a file to be read given a
	 * base name without extension.
	 *
	 * If baseName + ".xml" exists, its path is returned.  Otherwise, if allowJSDataSource
	 * is true and baseName + ".js" exists, that path is returned.  Otherwise null.
	 *
	 * @param  baseName  Potential file base name
	 * @exception IOException if the file lookup fails
	 * @return   path of the file to be loaded, or null if no file is found.
	 */
	public static String XMLOrJSFile (String baseName)
		throws java.io.IOException
	{
        // Read on every call; when false only .xml files are found.
        boolean allowJS = config.getBoolean("allowJSDataSource", false);

	    if (baseName == null) return null;


        // add suffixes.
        String xmlName = baseName + ".xml";
        // For base "dir/x.ds" this tries "dir/x.ds.xml", then "dir/x.ds.js".
        String jsName = baseName + ".js"; 
        
        // use ISCFile for the .exists() method
        ISCFile iscFile = ISCFile.newInstance(xmlName);
		
		// default to xml
        if (iscFile.exists()) {
            
			// If both files exist, the .js file is never returned.
			String path = iscFile.getCanonicalPath();
                    
            if (logLoadLocations == null) {
			    logLoadLocations = Config.getGlobal().getBoolean("datasource.logLoadLocations", false);
            }
			if (logLoadLocations) {
				// Printed to standard output, not the logger.
				System.out.println("file exists at: " + xmlName + "\r\nwill load from: " + path);
			}
			return path; // xml file exists.
        } 
		        
		if (allowJS) {
            iscFile = ISCFile.newInstance(jsName);
            if (iscFile.exists()) {
				// xml file does not exist, js file does
				return iscFile.getCanonicalPath();
			}				
		} 
                
		// neither file was found
        return null;
    }

}
