package com.belvenix.datasource;

import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.util.Map;

/**
 * A repository for DataSources, built on the Repo class.
 *
 * @see Repo
 */
public class DSRepo extends Repo {

    private Logger log = new Logger(DSRepo.class.getName());

    public DSRepo(DataSource ds) {
        super(ds);
    }


    /**
     * Loads the DataSource with the supplied ID for the request; the schemaless flag is ignored.
     */
    public DataSource loadDS(String ID, DSRequest dsRequest, boolean isSchemaless) throws Exception {
        return loadDS(ID, dsRequest);
    }

    /**
     * Uses an XML stored in the repository under the supplied ID to load the corresponding {@link
     * DataSource}.
     *
     * @param ID ID of XML to load
     *
     *
     * @return the loaded {@link DataSource}
     */
    public DataSource loadDS(String ID) throws Exception {
        // The lookup uses a criteria map keyed "ID"; the stored value may be the XML text or its
        // parsed config Map, and null is returned when nothing is stored.
        Object stored = loadObject(DataTools.buildMap("ID", ID));
        if (stored == null) return null;
        if (stored instanceof Map) return DataSource.fromConfig((Map) stored, null);
        String xml = (String) stored;

        // Nothing here catches exceptions from parsing, so they reach the caller.
        DataSource ds = DataSource.fromXML(xml);
        return ds;
    }

    /**
     * Loads the DataSource stored under the supplied ID for a request. The stored object may be
     * the definition's XML text or its parsed config Map; null when nothing is stored.
     */
    public DataSource loadDS(String ID, DSRequest dsRequest) throws Exception {
        Object stored = loadObject(DataTools.buildMap("ID", ID));
        if (stored == null) return null;
        if (stored instanceof Map) return DataSource.fromConfig((Map) stored, dsRequest);
        return DataSource.fromXML((String) stored, dsRequest);
    }

}
