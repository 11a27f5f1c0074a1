package com.belvenix.xml;

import com.belvenix.base.Base;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.datasource.DSFileSpec;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.util.DataTools;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

/**
 * A screen of a Project: an XML file of type "ui" kept by the file-storing DataSource named by the
 * setting project.vbScreensDS, as Projects are kept by project.vbProjectsDS. {@code data} holds the
 * parsed screen.
 */
public class Screen extends Base {

    private static String storageDS = config.getString("project.vbScreensDS");

    public DataTypeMap<String, Object> data;
    public DataTypeMap<String, Object> metadata;

    public Screen(Map data, Map metadata) {
        this.data = new DataTypeMap<String, Object>(data);
        this.metadata = new DataTypeMap<String, Object>(metadata);
    }

    /**
     * The newest screen file of that name (and owner, when given), or null when there is none.
     */
    public static Screen load(String name, String ownerId) throws Exception {
        Map criteria = DataTools.buildMap("fileName", name, "fileType", "ui", "fileFormat", "xml");
        if (ownerId != null) criteria.put("ownerId", ownerId);
        DataSource ds = null;
        try {
            ds = DataSourceManager.get(storageDS);
            List files = ds.listFiles(criteria, DataTools.buildMap("sortBy", "-fileLastModified"));
            if (files.isEmpty()) return null;
            Map metadata = (Map) files.get(0);
            String xml = ds.getFileAsString(new DSFileSpec(metadata));
            return new Screen((Map) XML.toDSRecords(new StringReader(xml)), metadata);
        } finally {
            DataSourceManager.free(ds);
        }
    }
}
