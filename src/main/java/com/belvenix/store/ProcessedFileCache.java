package com.belvenix.store;

import com.belvenix.io.ISCFile;

import java.util.HashMap;
import java.util.Map;

/**
 * Caches an object made from a file (parsed settings, a script...) by the file's canonical path,
 * and makes it again when the file has changed since. Subclasses say how a file becomes an
 * object in loadObjectFromFile.
 */
public abstract class ProcessedFileCache {

    /** The cached objects, by canonical path (subclasses may keep other entries too). */
    protected Map cache = new HashMap();

    /** The modification time of each cached file when it was loaded. */
    private Map<String, Long> loadedTimes = new HashMap<String, Long>();

    public abstract Object loadObjectFromFile(ISCFile file) throws Exception;

    public Object getObjectFromFile(String fileName) throws Exception {
        return getObjectFromFile(ISCFile.newInstance(fileName), null);
    }

    /**
     * The object for the file, loaded again when the file changed. When flags is given, it
     * gets "objectWasStale" (true when a cached object had to be reloaded because its file
     * changed) and "objectWasCached" (true when the cached object was returned).
     */
    public synchronized Object getObjectFromFile(ISCFile file, Map flags) throws Exception {
        String key = file.getCanonicalPath();
        long lastModified = file.lastModified();
        boolean present = cache.containsKey(key) && loadedTimes.containsKey(key);
        if (present && loadedTimes.get(key).longValue() == lastModified) {
            if (flags != null) {
                flags.put("objectWasStale", Boolean.FALSE);
                flags.put("objectWasCached", Boolean.TRUE);
            }
            return cache.get(key);
        }
        Object result = loadObjectFromFile(file);
        cache.put(key, result);
        loadedTimes.put(key, Long.valueOf(lastModified));
        if (flags != null) {
            flags.put("objectWasStale", Boolean.valueOf(present));
            flags.put("objectWasCached", Boolean.FALSE);
        }
        return result;
    }
}
