package com.belvenix.base;

import com.belvenix.io.ISCFile;

import javax.servlet.ServletContext;

/**
 * Start-up from inside a web application (a page or tag that may run before InitListener).
 */
public class Init {

    public static void go(ServletContext context, boolean throwOnError) throws Exception {
        if (ISCFile.servletContext == null) ISCFile.servletContext = context;
        try {
            ISCInit.go();
        } catch (Exception e) {
            if (throwOnError) throw e;
            e.printStackTrace();
        }
    }
}
