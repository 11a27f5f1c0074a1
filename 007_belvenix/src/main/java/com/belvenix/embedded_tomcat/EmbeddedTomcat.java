/*
 * Starts a Tomcat server inside the current JVM and configures it from command-line flags. The
 * static block prepares log4j, then main parses the flags and applies defaults. The constructor
 * builds the container, one engine and one host. addHttpListener then adds the plain and optional
 * secure connectors, and registerContext adds each web application under that host before the
 * container is started. The shared enableSymlinks flag must be set before contexts are registered,
 * because registerContext reads it for each new context.
 */
package com.belvenix.embedded_tomcat;

import java.util.Enumeration;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.Loader;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Embedded;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;
import org.apache.log4j.varia.NullAppender;

/**
 * Runs an embedded Tomcat instance configured from command line flags (parsed with org.apache.commons.cli).
 */
public class EmbeddedTomcat {

    static
    {
        /*
         * Set log4j.configuration to log4j-embeddedTomcat.isc.config.xml
         */
        try
        {
            // The property is set before the root logger is first fetched, so log4j's default
            // initialization can pick up this configuration file.
            System.setProperty("log4j.configuration",
                               "log4j-embeddedTomcat.isc.config.xml");
            Logger rootLogger = Logger.getRootLogger();
            Enumeration appenders = rootLogger.getAllAppenders();
            // no appenders configured: add a NullAppender
            if (!appenders.hasMoreElements())
            {
                // With no appender configured, log4j would warn on each logging call, so a
                // NullAppender discards the output instead.
                rootLogger.addAppender(new NullAppender());
            }
        }
        catch (Throwable t)
        {
            // Any failure here is reported on standard output and does not stop class loading.
            System.out.println(
                    "Unable to call System.setProperty() - Isomorphic's log4j default configuration will not be available." +
                            t.getMessage());
        }
    }
    /**
     * Static and shared by every instance; main sets it from -l, and registerContext reads it for
     * each context it creates afterwards.
     */
    protected static boolean enableSymlinks = false;
    protected String catalinaHome;

    protected Host host;
    protected Embedded container;

    public void addHttpListener(int port,
                                int maxPostSize,
                                int maxThreads,
                                boolean secure,
                                String algorithm) {
        // The container must already exist, so this is only called after the constructor.
        Connector connector = container.createConnector(null, port, secure);

        // The algorithm attribute is applied only to secure connectors, and only when one was
        // given.
        if (secure && algorithm != null)
            connector.setAttribute("algorithm", algorithm);

        connector.setMaxPostSize(maxPostSize);

        // maxThreads is passed as a string property rather than through a typed setter.
        connector.setProperty("maxThreads", String.valueOf(maxThreads));

        container.addConnector(connector);
    }

    
    /**
     * helper class for configuring and holding a reference to a webapplication Context
     *
     */
     public static class ContextConfig {
        
        public String contextPath;
        public String baseDir;
        /**
         * This field is never set by the code here; registerContext(ContextConfig) uses only the
         * path and directory.
         */
        public Context context;
        
        public ContextConfig(String cp, String bd) throws Exception {
            
            contextPath = cp;
            baseDir = bd;
        }
    }


    /**
     * register the webapplication specified by given {@link ContextConfig}
     *
     * @param cc ContextConfig pointing to valid WAR file
     */
    public void registerContext(ContextConfig cc) throws Exception {

        registerContext(cc.contextPath, cc.baseDir);        
    }


    /**
     * register the webapplication specified by given {@link com.belvenix.embedded_tomcat.EmbeddedTomcat.ContextConfig}
     *
     * @param contextPath ContextPath of WAR file path
     * @param baseDir - Filesystem path to the WAR file dir
     */
    public void registerContext(String contextPath, String baseDir) {
        // The path is normalized in three steps: "root" or "/ROOT" (any case) becomes "/", a
        // missing leading slash is added ("app" becomes "/app"), and "/" becomes "", Tomcat's name
        // for the root context. An empty input becomes "/" and then "". A null path throws
        // NullPointerException.
        if (contextPath.equalsIgnoreCase("root") || 
            contextPath.equalsIgnoreCase("/root")) {
            contextPath = "/";
        }
        
        if (!contextPath.startsWith("/")) {         
            contextPath = "/" + contextPath;
        }

        if (contextPath.equals("/")) {    
            contextPath = "";
        }

        Context context = container.createContext(contextPath, baseDir);

        // The loader is created with a null parent and set as the context's class loader.
        Loader loader = container.createLoader(null);

        context.setLoader(loader);
        // Reloadable lets the context reload when its classes change.
        context.setReloadable(true);

        // The cast assumes the Embedded container creates StandardContext instances.
        if (enableSymlinks)
            ((StandardContext) context).setAllowLinking(true);
        
        host.addChild(context);
    }

    /**
     * unregister the webapplication specified by contextPath String.
     *
     * @param contextPath contextPath String
     */
    public void unregisterContext(String contextPath) throws Exception {
        // host.map resolves the path to the context that would serve it. The path is taken as
        // given, without registerContext's normalization. A null result leaves the host unchanged.
        Context context = host.map(contextPath);
        if (context != null) {
            container.removeContext(context);
        }
    }
    
    public static void main(String[] args) throws Exception {
        CommandLineParser parser = new PosixParser();

        String cmdLineSyntax = EmbeddedTomcat.class.getSimpleName() + " [options]";
        // create the Options
        Options options = new Options();

        options.addOption( "h", "help", false, "Show usage message and exit");

        OptionBuilder.withLongOpt( "catalinaHome" );
        OptionBuilder.withDescription( "Base Catalina directory (CATALINA_HOME)" );
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        OptionBuilder.withArgName("dir");
        options.addOption( OptionBuilder.create( 'c' ) );

        OptionBuilder.withLongOpt( "war" );
        OptionBuilder.withDescription( "Add a WAR deployment with the specified contextPath and baseDir" );
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        OptionBuilder.withArgName("contextPath=baseDir");
        options.addOption( OptionBuilder.create( 'w' ) );

        OptionBuilder.withLongOpt( "port" );
        OptionBuilder.withDescription( "HTTP port number to listen on" );
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        options.addOption( OptionBuilder.create( 'p') );

        OptionBuilder.withLongOpt( "securePort" );
        OptionBuilder.withDescription( "HTTPS port number to listen on" );
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        options.addOption( OptionBuilder.create( 's' ) );

        OptionBuilder.withLongOpt( "secureAlgorithm" );
        OptionBuilder.withDescription( "Set to: IbmX509 if using IBM JDK" );
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        options.addOption( OptionBuilder.create( 'a' ) );

        OptionBuilder.withLongOpt( "hostname" );
        OptionBuilder.withDescription( "Hostname" );
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        options.addOption( OptionBuilder.create( 'n') );

        OptionBuilder.withLongOpt( "maxThreads" );
        OptionBuilder.withDescription( "Max request processing threads" );
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        // maxThreads and maxPostSize have no short name, so they are queried by their long names
        // below.
        options.addOption( OptionBuilder.create());

        OptionBuilder.withLongOpt( "maxPostSize" );
        OptionBuilder.withDescription( "Max size of POST request" );
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        options.addOption( OptionBuilder.create());


        OptionBuilder.withLongOpt( "enableSymlinks" );
        OptionBuilder.withDescription( "Set this parameter to enable symlink resolution in all deployed webapps (sets allowLinking attribute in Tomcat to true).  Do NOT set this on windows. For more info: http://jakarta.apache.org/tomcat/tomcat-5.0-doc/config/context.html");
        options.addOption( OptionBuilder.create( 'l') );

        // parse the command line arguments
        CommandLine line = parser.parse( options, args );
        // Help prints usage and exits before anything is configured or started.
        if (line.hasOption( 'h' )) {
            outputHelp(cmdLineSyntax, options);

            System.exit(0);
        }

        String hostname = "localhost";
        if (line.hasOption( 'n' )) {
            hostname = line.getOptionValue( 'n' );
        }
        
        if (line.hasOption( 'l' )) {
            enableSymlinks = true;
        }
        
        // The catalina.home system property is used if it is set, then the working directory, and
        // -c overrides both.
        String catalinaHome = System.getProperty("catalina.home", System.getProperty("user.dir"));
        if( line.hasOption( 'c' ) ) {
            catalinaHome = line.getOptionValue( 'c' );
        }

        int port = 8080;
        if( line.hasOption( 'p' ) ) {
            // A non-numeric value makes parseInt throw NumberFormatException, which ends main
            // before the server starts; the same holds for the other numeric flags.
            port = Integer.parseInt(line.getOptionValue( 'p' ));
        }

        // The default is 2 * 1024 * 1024 = 2097152 bytes.
        int maxPostSize = 2 * 1024 * 1024;
        if (line.hasOption( "maxPostSize" )) {
            maxPostSize = Integer.parseInt(line.getOptionValue( "maxPostSize" ));
        }

        int maxThreads = 200;
        if (line.hasOption( "maxThreads")) {
            maxThreads = Integer.parseInt(line.getOptionValue( "maxThreads"));
        }

        EmbeddedTomcat tomcat = new EmbeddedTomcat(catalinaHome, hostname);
        // The plain HTTP connector is always added. The secure one below gets the same maxPostSize
        // and maxThreads.
        tomcat.addHttpListener(port, maxPostSize, maxThreads, false, null);

        if( line.hasOption( 's' ) ) {
            int securePort = Integer.parseInt(line.getOptionValue( 's' ));

            String algorithm = null;
            if( line.hasOption( 'a' ) ) {
                algorithm = line.getOptionValue( 'a' );
            }

            tomcat.addHttpListener(securePort, maxPostSize, maxThreads, true, algorithm);
        }

        if( line.hasOption( "w" ) ) {
            // -w may be repeated, and each occurrence registers one application.
            String[] wars = line.getOptionValues( "w" );
            for (int i = 0; i < wars.length; i++){
                String warString = wars[i];
                
                // The split is at the first '=', so "shop=/srv/shop" gives path "shop" and
                // directory "/srv/shop", while "a=b=c" gives "a" and "b=c".
                int sepIndex = warString.indexOf("=");
                if (sepIndex == -1)
                    throw new Exception("format for --war is: contextPath=baseDir");
                
                ContextConfig cc = new ContextConfig(warString.substring(0, sepIndex), 
                                                     warString.substring(sepIndex+1, warString.length()));
                
                tomcat.registerContext(cc);    
            }
        }

        // The container is started only after every connector and context has been added.
        tomcat.container.start();
        // The endless sleep keeps main from returning while Tomcat serves requests.
        while(true)
              Thread.sleep(60000); // Sleep forever

    }

    public static void outputHelp(String cmdLineSyntax, Options options) {
        HelpFormatter formatter = new HelpFormatter();
        // The header and footer are empty strings, so only the syntax line and the option table
        // are printed.
        formatter.printHelp(cmdLineSyntax, "", options, "");
    }

    /**
     * All instance fields are reset to null before the constructor assigns them.
     */
    private final void clear() {
        catalinaHome  = null;
        host = null;
        container = null;
    }
    
    public EmbeddedTomcat(String catalinaHome, String hostname) {
        clear();

        this.catalinaHome = catalinaHome;
        
        // Tomcat reads catalina.home to find its base directory, so the value is published before
        // the container is built.
        System.setProperty("catalina.home", catalinaHome);
        
        this.container = new Embedded();
        
        // Applications are looked up under catalinaHome + "/webapps", for example
        // "/opt/tc/webapps".
        host = container.createHost(hostname, catalinaHome + "/webapps");
        Engine engine = null;

        engine = container.createEngine();

        // The default host name matches the host created above, so requests whose Host header
        // names no other host are sent to it.
        engine.setDefaultHost(hostname);
        engine.addChild(host);

        container.addEngine(engine);
    }
}
