package com.belvenix.rpc;

import com.belvenix.datasource.DataSource;
import com.belvenix.log.Logger;
import com.belvenix.store.DataStructCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The built-in server methods callable by DMI (application isc_builtin) and the base of the
 * tool classes that add more.  Server scripts are evaluated by Scripting.evalServerScript,
 * inherited from Scripting.
 */
public class BuiltinRPC extends Scripting {

    protected static Logger log = new Logger(BuiltinRPC.class.getName());

    private static final String DS_FILE_SUFFIX = ".ds.xml";

    /**
     * The DataSource definitions found in the folders of the setting project.datasources, in
     * folder order (a definition shadowed by an earlier folder is left out): for each a Map with
     * dsName, dsType (its serverType or type) and dsFile.
     */
    public static List getDefinedDataSourcesAsList() throws Exception {
        List result = new ArrayList();
        Map seen = new LinkedHashMap();
        List folders = config.getCommaSeparatedList("project.datasources");
        if (folders == null) return result;
        for (Iterator i = folders.iterator(); i.hasNext(); ) {
            String folder = (String) i.next();
            if (folder.startsWith("ds://")) continue;
            File[] files = new File(folder).listFiles();
            if (files == null) continue;
            Arrays.sort(files);
            for (int j = 0; j < files.length; j++) {
                String fileName = files[j].getName();
                if (!files[j].isFile() || !fileName.endsWith(DS_FILE_SUFFIX)) continue;
                String dsName = fileName.substring(0, fileName.length() - DS_FILE_SUFFIX.length());
                if (seen.containsKey(dsName)) continue;
                String dsType = null;
                try {
                    Object dsConfig = DataStructCache.loadInstance(files[j].getPath(), dsName, "DataSource");
                    if (dsConfig instanceof Map) dsType = DataSource.getType((Map) dsConfig);
                } catch (Exception e) {
                    log.warn("Unable to read DataSource definition " + files[j].getPath() + ": " + e);
                }
                Map dsDef = new LinkedHashMap();
                dsDef.put("dsName", dsName);
                dsDef.put("dsType", dsType);
                dsDef.put("dsFile", files[j].getPath());
                seen.put(dsName, dsDef);
                result.add(dsDef);
            }
        }
        return result;
    }
}
