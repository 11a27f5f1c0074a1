/*
 * Loads and caches the top-level variables of JavaScript-literal data files, and resolves named
 * instances to an .xml or .js file on configured search paths before loading them. One static
 * StructCache holds parsed file maps and also objects registered directly under a type name with
 * no file behind them. getDataMap parses a file or reuses its cached map, and the single-variable
 * and named-variable helpers pick entries out of that map. getInstance runs getInstanceFile, which
 * searches and times the lookup, and then loadInstance, which chooses JS or XML loading by file
 * extension.
 */
package com.belvenix.store;

import com.belvenix.base.Base;
import com.belvenix.base.Config;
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

public class DataStructCache extends Base {
    private static Logger log = new Logger(DataStructCache.class.getName());
    private static JSTranslater jsTrans = JSTranslater.instance();


	/**
	 * The loader turns a file of JavaScript variable definitions into a Map from variable name to
	 * value; reuse of loaded objects goes through the inherited getObjectFromFile.
	 */
	public static class StructCache extends ProcessedFileCache {
		public Object loadObjectFromFile(ISCFile file) throws Exception {
			long start = System.currentTimeMillis();
			InputStream inStream = null;
			Map result = null;
			try {
				inStream = file.getInputStream();
				result = (Map) jsTrans.fromJSMap(inStream);
			} finally {
				// Close failures are swallowed, including the NullPointerException when
				// getInputStream itself threw, so the original exception is the one that
				// propagates.
				try { inStream.close(); } catch (Exception e) {}
            }
			long end = System.currentTimeMillis();
			Logger.timing.debug("Parsed JS file '"+file.getCanonicalPath()+"': "+(end-start)+"ms");
			return result;
		}
		public Map getDataMap(String filename) throws Exception {
			// The name is made absolute first, so the cache lookup always receives an absolute
			// path.
			return (Map)getObjectFromFile(DataTools.makePathAbsolute(filename));
		}
        // objects without a config file, keyed by type name
        public Object getDataMapForTypeName(String typeName) {
            return cache.get(typeName);
        }
        /**
         * Adds a cached object whose container doesnt read in a config file - basicDataSources
         */
        synchronized public void setDataMapForTypeName(String typeName, Object dataMap) {
            cache.put(typeName, dataMap);
        }
        synchronized public void removeDataMapForTypeName( String typeName) {
			cache.remove(typeName);
        }

    }

	/**
	 * Shared by every static method here, so all callers see the same parsed files and type-name
	 * entries.
	 */
	public static StructCache cache = new StructCache();

    public static Map getDataMap(String filename) throws Exception {
    	return cache.getDataMap(filename);
    }

	public static List getSingleList(String filename) throws Exception {
		Map myMap = getDataMap(filename);
		return (List)singleList(myMap,filename);
	}
	/**
	 * Takes the value of the first key in the map's iteration order. With several variables it
	 * only warns, and with none it throws IOException. The name is used only in those messages,
	 * and the value must be a List.
	 */
	public static List singleList(Map myMap, String name) throws Exception {
		if (myMap.size() > 1) {
			log.warn("getSingleList: Found multiple js variables in file "+name+
					", returning the first one");
		} else if (myMap.size() == 0) {
			throw new IOException("No js variable definitions found in file "+name);
		}
		return (List)myMap.get(myMap.keySet().iterator().next());
	}

    /**
     * Returns null when the file defines no variable of that name.
     */
    public static Object getJSVariableFromFile(String filename, String variableName) throws Exception {
    	return (Object) getDataMap(filename).get(variableName);
    }

   	/**
   	 * Follows the same selection rule as singleList, but the chosen value must be a Map.
   	 */
   	public static Map getSingleDataMap(String filename) throws Exception {
		Map myMap = getDataMap(filename);
        if (myMap.size() > 1) {
            log.warn("getSingleDataMap: Found multiple js variables in file "+filename+", returning the first one");
        } else if (myMap.size() == 0) {
        	throw new IOException("No js variable definitions found in file "+filename);
        }
        return (Map)myMap.get(myMap.keySet().iterator().next());
    }

    /**
     * Adds a cached object whose container doesnt read in a config file - basicDataSources
     */
    public static void addCachedObjectWithNoConfigFile( String typeName, Object config) {
        cache.setDataMapForTypeName(typeName, config);
    }
    public static void removeCachedObjectWithNoConfigFile( String typeName) {
        cache.removeDataMapForTypeName(typeName);
    }
    public static Object getCachedObjectWithNoConfigFile( String typeName) {
        return cache.getDataMapForTypeName(typeName);
    }

    //--------------------------
    // INSTANCE-BASED CONFIG API
    //--------------------------

    //uses getInstanceFile to resolve from name to file, loads the jsObj from the file and returns it.
    public static Object getInstance(String ID, String typeName, String suffix) throws Exception{
        String filename = getInstanceFile(ID, typeName, suffix);
        if (filename == null) return null;
        return loadInstance(filename, ID, suffix);
    }

    public static Object loadInstance(String filename, String ID, String suffix) throws Exception {
        return loadInstance(filename, ID, suffix, null);
    }

    //loads a jsObj from the given filename (xml, js)
    public static Object loadInstance(String filename, String ID, String suffix, Map flags) throws Exception {
        // The extension alone decides the loader, and flags reach only the XML loader.
        if (filename.endsWith(".js")) {
        	return getJSVariableFromFile(filename, ID+suffix);
        } else {
            return XML.loadCacheableDSRecords(new ISCFile(filename), flags);
        } 
    }

    /**
     * Running totals of calls and elapsed milliseconds, updated on every timed lookup whether or
     * not it succeeds.
     */
    public static int getInstanceFileCalls = 0;
    public static int getInstanceFileTime = 0;
    //Resolves an instance ID to a canonical filename, if that filename exists as either an xml or js
    public static String getInstanceFile(String ID, String typeName, String suffix) throws Exception {
        return getInstanceFile(ID,typeName,suffix,false);
    }

    public static String getInstanceFile(String ID, String typeName, String suffix, boolean isSchemaless)
        throws Exception {
	    long start = System.currentTimeMillis();  // report on performance
        String result = _getInstanceFile(ID,typeName,suffix,isSchemaless);
        long end = System.currentTimeMillis();
        if (log.isDebugEnabled()) {
            log.debug("getInstanceFile ("+(result!=null?"success":"failure")+"): '" + ID + "' instance of " + typeName+
                    ": " + (end - start) + "ms");
        }
        getInstanceFileCalls++;
        getInstanceFileTime += end-start;
        return result;
    }

    /**
     * Search order, first hit wins: the directory under config key typeName.ID.location, then each
     * project.typeName entry unless isSchemaless, then each framework.typeName entry. With suffix
     * DS each directory is probed for ID.ds.xml and, if allowed, ID.ds.js. The suffix must not be
     * null.
     */
    public static String _getInstanceFile(String ID, String typeName, String suffix, boolean isSchemaless)
        throws Exception {

        suffix = suffix.toLowerCase();
        String filename = ID+"."+suffix;
        String instanceDir = config.getPath(typeName+"."+ID+".location");
        if (instanceDir != null) {
            String filePath = XMLOrJSFile(instanceDir+'/'+filename);
            if (filePath != null) return filePath;
            if (instanceDir != null) {
                // A configured location that lacks the file only warns and falls through to the
                // shared lists.
                log.warning("File "+filename+" not found at explicitly specified location "+
                    instanceDir+", checking project-wide area");
            }
        }

        //check project files
        if (!isSchemaless) {
            List paths = config.getCommaSeparatedList("project."+typeName);
            if (paths != null) {
                Iterator i = paths.iterator();
                while (i.hasNext()) {
                    instanceDir = ISCFile.canonicalizePath((String)i.next());
                    String filePath = XMLOrJSFile(instanceDir+'/'+filename);
                    if (filePath != null) return filePath;
                }
            }
        }

        //Search framework location
        List paths = config.getCommaSeparatedList("framework."+typeName);
        if (paths != null) {
            Iterator i = paths.iterator();
            while (i.hasNext()) {
                instanceDir = ISCFile.canonicalizePath((String)i.next());
                String filePath = XMLOrJSFile(instanceDir+'/'+filename);
                if (filePath != null) return filePath;
            }
        }

        //all done, not found.
        return null;
    }
    /**
     * Returns the parent of the canonical path that was found, or null when no file exists.
     */
    public static String getInstanceDir(String ID, String typeName, String fileSuffix) throws Exception {
        String instanceFilename = getInstanceFile(ID, typeName, fileSuffix);
        if (instanceFilename == null) return null;
        return new File(instanceFilename).getParent();
    }

    /**
     * Read from the global config on the first .xml hit and reused afterwards; null means it has
     * not been read yet.
     */
    static Boolean logLoadLocations = null;

    /**
     * Tries baseName.xml first, and baseName.js only when allowJSDataSource is true, so an .xml
     * file wins over a .js file with the same base name. Returns the canonical path of the first
     * file that exists, or null.
     */
    public static String XMLOrJSFile(String baseName) throws IOException {
        boolean allowJS = config.getBoolean("allowJSDataSource", false);
        if (baseName == null) return null;
        String xmlName = baseName + ".xml";
        String jsName = baseName + ".js";
        ISCFile iscFile = new ISCFile(xmlName);
        if (iscFile.exists()) {
            String path = iscFile.getCanonicalPath();
            if (logLoadLocations == null) {
                logLoadLocations = Config.getGlobal().getBoolean("datasource.logLoadLocations", false);
            }
            if (logLoadLocations) {
                System.out.println("file exists at: "+xmlName+"\r\nwill load from: "+path);
            }
            return path;
        } else if (allowJS) {
            iscFile = new ISCFile(jsName);
            if (iscFile.exists()) {
                return iscFile.getCanonicalPath();
            }
        }
        return null;
    }

}
