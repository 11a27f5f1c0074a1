package com.belvenix.taglib;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Knows the framework's own DataSources (the "system schema"): the <code>*.ds.xml</code>
 * definitions in the directories of the <code>framework.datasources</code> setting (a comma
 * separated list of paths, absolute or under webRoot). DataSourceLoader expands the
 * <code>$systemSchema</code> entry of its ID list to these IDs.
 */
public class LoadSystemSchemaTag {

    private static final Logger log = new Logger(LoadSystemSchemaTag.class.getName());

    private static final String DS_SUFFIX = ".ds.xml";

    private static List<String> frameworkDataSources;

    /**
     * Finds the framework DataSource IDs, once; later calls do nothing.
     */
    public static synchronized void staticInit() {
        if (frameworkDataSources != null) return;
        Config config = Config.getGlobal();
        String webRoot = config.getPath("webRoot");
        TreeSet<String> ids = new TreeSet<String>();
        List paths = config.getCommaSeparatedList("framework.datasources");
        for (Iterator i = paths.iterator(); i.hasNext();) {
            String path = String.valueOf(i.next()).trim();
            if (path.length() == 0) continue;
            File dir = new File(path);
            if (!dir.isAbsolute() && webRoot != null) dir = new File(webRoot, path);
            File[] files = dir.listFiles();
            if (files == null) {
                log.debug("Framework DataSource directory " + dir + " not found - skipped");
                continue;
            }
            for (int j = 0; j < files.length; j++) {
                String name = files[j].getName();
                if (files[j].isFile() && name.endsWith(DS_SUFFIX) && name.length() > DS_SUFFIX.length()) {
                    ids.add(name.substring(0, name.length() - DS_SUFFIX.length()));
                }
            }
        }
        frameworkDataSources = Collections.unmodifiableList(new ArrayList<String>(ids));
        log.debug("Framework DataSources: " + frameworkDataSources);
    }

    /**
     * The IDs of the framework DataSources, sorted; empty before staticInit() has run.
     */
    public static List<String> getFrameworkDataSources() {
        List<String> result = frameworkDataSources;
        return result == null ? new ArrayList<String>() : result;
    }
}
