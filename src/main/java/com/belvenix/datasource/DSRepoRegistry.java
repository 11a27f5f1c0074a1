package com.belvenix.datasource;

import com.belvenix.base.Base;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives out the DSRepo for a repository ID. The "default" repository reads DataSource
 * definitions (<code>ID.ds.xml</code> or <code>.ds.js</code>) from the configured datasources
 * locations through DataStructCache; any other ID names a DataSource whose records hold
 * DataSource definitions.
 */
public class DSRepoRegistry extends Base {

    private static Logger log = new Logger(DSRepoRegistry.class.getName());

    public static final String DEFAULT_REPO = "default";

    private static final Map repos = new HashMap();

    public static synchronized DSRepo loadDSRepo(String repoId) throws Exception {
        if (repoId == null || "".equals(repoId)) repoId = DEFAULT_REPO;
        DSRepo repo = (DSRepo) repos.get(repoId);
        if (repo != null) return repo;

        if (DEFAULT_REPO.equals(repoId)) {
            repo = new FileDSRepo();
        } else {
            DataSource storage = DataSourceManager.getUnpooledDataSource(repoId);
            if (storage == null) {
                throw new Exception("No DataSource '" + repoId + "' to serve as a DataSource repository");
            }
            repo = new DSRepo(storage);
        }
        repos.put(repoId, repo);
        return repo;
    }

    /**
     * The default repository: definitions are files found by DataStructCache.
     */
    static class FileDSRepo extends DSRepo {

        FileDSRepo() {
            super(null);
        }

        /**
         * Returns a private copy of the parsed definition of the DataSource whose ID is in the
         * criteria, or null when no definition file exists.
         */
        public Object loadObject(Map criteria) throws Exception {
            String id = (String) criteria.get("ID");
            if (id == null) return null;
            String fileName = DataStructCache.getInstanceFile(id, "datasources", "ds");
            if (fileName == null) {
                log.debug("No definition file for DataSource '" + id + "'");
                return null;
            }
            Object definition = DataStructCache.loadInstance(fileName, id, "DS");
            if (!(definition instanceof Map)) return definition;
            // the parsed definition is cached and shared, so each DataSource gets its own copy
            return DataTools.deepClone(definition);
        }

        public DataSource loadDS(String ID, DSRequest dsRequest) throws Exception {
            DataSource ds = super.loadDS(ID, dsRequest);
            String fileName = ds == null ? null : DataStructCache.getInstanceFile(ID, "datasources", "ds");
            if (fileName != null) {
                ds.dsConfigFile = fileName;
                try {
                    ISCFile file = new ISCFile(fileName);
                    if (file.exists()) ds.configTimestamp = file.lastModified();
                } catch (Exception e) {
                    log.debug("Can't read the timestamp of " + fileName + ": " + e);
                }
            }
            return ds;
        }
    }
}
