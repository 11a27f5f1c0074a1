package com.belvenix.datasource;

import com.belvenix.log.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Caches of lookups in file-storing DataSources (ds:// locations), per DataSource: the full file
 * names ("name.type.format") found to be absent (the negative cache, so a definition that is not
 * there is not queried for again) and the contents of files read. An entry must be dropped when a
 * file of that name is written, and everything when the stores change under the caches.
 */
public class FileSourceCaches {

    private static Logger log = new Logger(FileSourceCaches.class.getName());

    /** DataSource name -> full file names known to be absent */
    private static final Map<String, Set<String>> negativeCache = new HashMap<String, Set<String>>();

    /** DataSource name -> full file name -> contents read */
    private static final Map<String, Map<String, Object>> contentCache = new HashMap<String, Map<String, Object>>();

    /**
     * Whether the file was looked for in the DataSource and found absent.
     */
    public static boolean isKnownMissing(DataSource fileSource, String fullFileName) {
        synchronized (negativeCache) {
            Set<String> missing = negativeCache.get(key(fileSource));
            return missing != null && missing.contains(fullFileName);
        }
    }

    /**
     * Records that the file is absent from the DataSource.
     */
    public static void noteMissing(DataSource fileSource, String fullFileName) {
        if (fullFileName == null) return;
        synchronized (negativeCache) {
            Set<String> missing = negativeCache.get(key(fileSource));
            if (missing == null) {
                missing = new HashSet<String>();
                negativeCache.put(key(fileSource), missing);
            }
            missing.add(fullFileName);
        }
        synchronized (contentCache) {
            Map<String, Object> files = contentCache.get(key(fileSource));
            if (files != null) files.remove(fullFileName);
        }
    }

    /**
     * Forgets that the file was absent, as when a file of that name has just been written.
     */
    public static void removeFromNegativeCache(DataSource fileSource, String fullFileName) {
        if (fullFileName == null) return;
        synchronized (negativeCache) {
            Set<String> missing = negativeCache.get(key(fileSource));
            if (missing != null && missing.remove(fullFileName)) {
                log.debug("File " + fullFileName + " of DataSource " + key(fileSource) + " no longer known missing");
                if (missing.isEmpty()) negativeCache.remove(key(fileSource));
            }
        }
        synchronized (contentCache) {
            Map<String, Object> files = contentCache.get(key(fileSource));
            if (files != null) files.remove(fullFileName);
        }
    }

    /**
     * The contents read for the file, or null when none are cached.
     */
    public static Object getCachedFile(DataSource fileSource, String fullFileName) {
        synchronized (contentCache) {
            Map<String, Object> files = contentCache.get(key(fileSource));
            return files == null ? null : files.get(fullFileName);
        }
    }

    /**
     * Keeps the contents read for the file (which is then no longer known missing).
     */
    public static void cacheFile(DataSource fileSource, String fullFileName, Object contents) {
        if (fullFileName == null || contents == null) return;
        synchronized (negativeCache) {
            Set<String> missing = negativeCache.get(key(fileSource));
            if (missing != null) missing.remove(fullFileName);
        }
        synchronized (contentCache) {
            Map<String, Object> files = contentCache.get(key(fileSource));
            if (files == null) {
                files = new HashMap<String, Object>();
                contentCache.put(key(fileSource), files);
            }
            files.put(fullFileName, contents);
        }
    }

    /** Forgets every file known missing, in every DataSource. */
    public static void clearNegativeCache() {
        synchronized (negativeCache) {
            negativeCache.clear();
        }
    }

    /** Forgets every file's cached contents, in every DataSource. */
    public static void clearCache() {
        synchronized (contentCache) {
            contentCache.clear();
        }
    }

    private static String key(DataSource fileSource) {
        return fileSource == null ? "" : String.valueOf(fileSource.getName());
    }
}
