package com.belvenix.base;

import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;

/**
 * Framework start-up: loads the global settings and starts logging. Called once by
 * InitListener for the web application, and by each command's main.
 */
public class ISCInit {

    private static boolean initialized = false;

    public static void go() throws Exception {
        go(null);
    }

    public static synchronized void go(String name) throws Exception {
        Config config = Config.getGlobal();
        // the web application's own directory is the webRoot unless the settings name one (also
        // when the framework was started before the web application was), without the container's
        // trailing "/", so that "$webRoot/..." settings join with one slash
        String webRoot = config.getString("webRoot");
        if ((webRoot == null || "__AUTODETECT__".equals(webRoot)) && ISCFile.servletContext != null) {
            String realPath = ISCFile.realContainerRoot();
            if (realPath != null) config.put("webRoot", realPath);
        }
        if (initialized) return;
        Logger.initialize();
        Logger log = new Logger(ISCInit.class.getName());
        log.info("Initialized" + (name == null ? "" : " " + name) + ": settings from "
                + (ConfigLoader.server == null ? ConfigLoader.SERVER_PROPERTIES : ConfigLoader.server)
                + ", webRoot " + config.getString("webRoot"));
        initialized = true;
    }
}
