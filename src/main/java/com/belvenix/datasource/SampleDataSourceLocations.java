package com.belvenix.datasource;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Where the sample DataSource definitions (&lt;name&gt;.ds.xml) that tools copy into projects are
 * kept: the folders of the setting sampleDataSources.locations (comma-separated, webRoot-relative
 * paths allowed through $webRoot), by default $webRoot/tools/visualBuilder/sampleDS.
 */
public class SampleDataSourceLocations {

    private static Logger log = new Logger(SampleDataSourceLocations.class.getName());

    private static final String DS_FILE_SUFFIX = ".ds.xml";

    /**
     * The folders searched for sample definitions, in order.
     */
    public static List<File> getLocations() {
        Config config = Config.getGlobal();
        List folders = config.getCommaSeparatedList("sampleDataSources.locations");
        List<File> result = new ArrayList<File>();
        if (folders == null || folders.isEmpty()) {
            result.add(new File(config.getString("webRoot") + "/tools/visualBuilder/sampleDS"));
            return result;
        }
        for (Iterator i = folders.iterator(); i.hasNext();) {
            result.add(new File(((String) i.next()).trim()));
        }
        return result;
    }

    /**
     * The text of the sample definition of that name, from the first folder that holds it; null
     * when no folder does, or when the name would lead out of the folders.
     */
    public static String readDataSourceXML(String name) throws Exception {
        if (name == null || name.isEmpty()) return null;
        for (File folder : getLocations()) {
            File base = folder.getCanonicalFile();
            File file = new File(base, name + DS_FILE_SUFFIX).getCanonicalFile();
            if (!file.toPath().startsWith(base.toPath())) {
                log.warn("Refusing sample DataSource name that leaves its folder: " + name);
                return null;
            }
            if (file.isFile()) return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        return null;
    }
}
