/*
 * Builds and runs an embedded Tomcat server from command-line options. main parses the options
 * with commons-cli and stores the keystore password file and symlink flag in static fields.
 * addHttpListener and registerContext read those fields later, so they must be set before
 * connectors and contexts are added. The constructor prepares the host; then main adds an HTTPS
 * connector if a secure port is given, a plain HTTP connector, an optional AJP connector and one
 * context per --war value, then starts the server and blocks. The character-stream helpers exist
 * to read the keystore password file into a string.
 */
package com.belvenix.embedded_tomcat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import org.apache.catalina.Loader;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;
import org.apache.log4j.varia.NullAppender;

/**
 * Extends Tomcat so the embedding API's service, host, connector and user/role helpers can be
 * called directly on an instance.
 */
public class EmbeddedTomcat85 extends Tomcat {

    protected String catalinaHome = null;

    /**
     * Path of a file holding the keystore password; main sets it from --keystorePassFile, and
     * addHttpListener reads it only when the connector properties carry no keystorePass.
     */
    protected static String keystorePassFile = null;

    /**
     * Set by -l in main and read each time registerContext runs, so it only affects contexts
     * registered after it is set.
     */
    protected static boolean enableSymlinks = false;

    /**
     * Passed to every context's resource root in registerContext as its caching-allowed flag.
     */
    protected static boolean allowStaticResourceCaching = false;

    final public static int DEFAULT_BUFFER_SIZE = 4096;

    static {
        //Point log4j at the bundled configuration, and install a NullAppender if the root logger
        //has no appenders configured yet
        try {
            // The property is set before the root logger is first fetched, because log4j reads
            // log4j.configuration during its default initialisation; the NullAppender keeps log4j
            // quiet when that configuration supplies no appenders.
            System.setProperty("log4j.configuration", "log4j-embeddedTomcat.isc.config.xml");
            Logger rootLogger = Logger.getRootLogger();
            Enumeration e = rootLogger.getAllAppenders();
            if (!e.hasMoreElements()) {
                rootLogger.addAppender(new NullAppender());
            }
        }
        catch (Throwable t) {
            System.out.println(
                "Unable to call System.setProperty() - Isomorphic's log4j default configuration will not be available." + t.getMessage());
        }
    }


    /**
     * Points Tomcat's base directory at catalinaHome (null when -c is absent) and turns on JNDI
     * naming before the host is configured.
     */
    public EmbeddedTomcat85(String catalinaHome, String hostname) {

        setBaseDir(catalinaHome);

        enableNaming();
        // The host creates its directories if missing, ignores no paths when deploying, and
        // deploys its apps both at startup and while running.
        getHost().setCreateDirs(true);
        getHost().setDeployIgnore(null);
        getHost().setDeployOnStartup(true);
        getHost().setAutoDeploy(true);

    }

    /**
     * Builds one HTTP/1.1 connector; with secure set it also gets the TLS attributes and a
     * keystore password taken from connectorProperties, else from keystorePassFile. If the file
     * cannot be read, a message is printed and the connector gets no keystorePass attribute.
     */
    public void addHttpListener(int port, Properties connectorProperties, boolean secure, String algorithm, int redirectPort) {
        Connector connector = new Connector("HTTP/1.1");
        connector.setPort(port);
        if (secure) {
            connector.setSecure(true);
            connector.setScheme("https");
            String keystorePass = (String) connectorProperties.get("keystorePass");
            if (keystorePass == null && keystorePassFile != null) {
                try {
                    keystorePass = fileAsString(keystorePassFile);
                    // Trimming drops the line break a password file usually ends with, e.g.
                    // "secret\n" becomes "secret".
                    keystorePass = keystorePass.trim();
                }
                catch (Exception e) {
                    System.out.println("Unable to read configured keystorePassFile: " + keystorePassFile + " " + e.getMessage());
                }
            }
            if (keystorePass != null) {
                connector.setAttribute("keystorePass", keystorePass);
            }
            connector.setAttribute("clientAuth", "false");
            connector.setAttribute("sslProtocol", "TLS");
            connector.setAttribute("SSLEnabled", true);
            connector.setAttribute("secretRequired", false);
            if (algorithm != null) {
                connector.setAttribute("algorithm", algorithm);
            }
        }
        // Every -C property is applied to this connector; main passes the same Properties to both
        // HTTP connectors, so each property reaches both. Keys containing "pass" in any case, such
        // as keystorePass, are masked in the printed line.
        for (Iterator i = connectorProperties.keySet().iterator(); i.hasNext();) {
            String connectorProperty = (String) i.next();
            Object connectorPropertyValue = connectorProperties.get(connectorProperty);
            // keep password values out of the console output
            boolean hideValue = connectorProperty.toLowerCase().contains("pass");
            System.out.println(
                    "Setting Tomcat <Connector> property (port " + port + "): " + connectorProperty + "=" +
                    (connectorPropertyValue == null ? "null" : (hideValue ? "********" : connectorPropertyValue.toString())));
            //a null value throws here
            connector.setProperty(connectorProperty, connectorPropertyValue.toString());
        }
        // -1 means no redirect; main passes securePort, so "-p 8080 -s 8443" gives the plain
        // connector redirectPort 8443.
        if (redirectPort != -1) {
            connector.setAttribute("redirectPort", new Integer(redirectPort));
        }
        getService().addConnector(connector);
        // Makes this Tomcat's default connector; main adds the HTTPS connector first and the plain
        // one second, so the plain connector ends up as the default.
        setConnector(connector);
    }

    /**
     * Adds an AJP/1.3 connector that needs no shared secret, with the same redirect rule as
     * addHttpListener; unlike that method it does not make the connector the default.
     */
    public void addAjpListener(int port, int redirectPort) {
        Connector connector = new Connector("AJP/1.3");
        connector.setPort(port);
        connector.setAttribute("secretRequired", false);
        if (redirectPort != -1) {
            connector.setAttribute("redirectPort", new Integer(redirectPort));
        }
        getService().addConnector(connector);
    }
    
    
    /**
     * Normalises contextPath so the root app maps to the empty path: "root" or "/ROOT" becomes "/"
     * and then "", and "app" becomes "/app". The context's name and path share the normalised
     * value.
     */
    public StandardContext registerContext(String contextPath, String baseDir) throws Exception {

        if (contextPath.equalsIgnoreCase("root") || contextPath.equalsIgnoreCase("/root")) {
            contextPath = "/";
        }
        if (!contextPath.startsWith("/")) {
            contextPath = "/" + contextPath;
        }
        if (contextPath.equals("/")) {
            contextPath = "";
        }

        StandardContext context = new StandardContext();
        context.setName(contextPath);
        context.setPath(contextPath);
        context.setDocBase(baseDir);
    	// This config file stays unless a context.xml exists under WEB-INF/classes/META-INF,
    	// checked below.
    	context.setConfigFile(getWebappConfigFile(baseDir, contextPath));
    	
    	// use the webapp's WEB-INF/web-tomcat.xml as the default web.xml
        ContextConfig contextConfig = new ContextConfig();
        // Each webapp supplies its own default web.xml, WEB-INF/web-tomcat.xml, in place of the
        // server-wide default.
        contextConfig.setDefaultWebXml(baseDir + "/WEB-INF/web-tomcat.xml");
        context.addLifecycleListener(contextConfig);

        // prefer META-INF/context.xml under WEB-INF/classes as the context config file when present
        File contextXml = new File(baseDir + "/WEB-INF/classes/META-INF/context.xml");
        // When the file exists it replaces the config file set above; if the URL cannot be built
        // the stack trace is printed and the earlier setting remains.
        if (contextXml.exists()) {
        	try {
        		System.out.println("Using configuration in file META-INF/context.xml");
        		context.setConfigFile(contextXml.toURI().toURL());
	        } catch (IOException ioe) {
	            ioe.printStackTrace();
	        }
        }

        
        // The webapp loader's parent is this class's loader, so classes on the launcher's
        // classpath are visible to the webapp; reloading is switched off.
        Loader loader = new WebappLoader(EmbeddedTomcat85.class.getClassLoader());
        context.setLoader(loader);
        context.setReloadable(false);

        // Symlink following is only switched on when -l was given; otherwise the resource root
        // keeps its default.
        StandardRoot resourceRoot = new StandardRoot(context);
        if (enableSymlinks) {
            resourceRoot.setAllowLinking(true);
        }
        resourceRoot.setCachingAllowed(allowStaticResourceCaching);
        context.setResources(resourceRoot);

        // Attaching the context to the host means it starts when the server starts in main.
        getHost().addChild(context);
        return context;
    }

    /**
     * Order matters: static flags are set from options before the constructor and connectors; the
     * HTTPS connector is added before the plain one, whose redirect needs securePort; contexts and
     * users are added before start.
     */
    public static void main(String[] args) throws Exception {
        // Record which embedded Tomcat class is running
    	System.setProperty("com.belvenix.embedded_tomcat.className", EmbeddedTomcat85.class.getName());

        //Command line options
        CommandLineParser parser = new DefaultParser();
        String cmdLineSyntax = "EmbeddedTomcat85 [options]";
        Options options = new Options();
        options.addOption("h", "help", false, "Show usage message and exit");

        // OptionBuilder keeps static state that each withX call changes and the next create call
        // uses and resets, so one option's calls must stay together before its create.
        OptionBuilder.withLongOpt("catalinaHome");
        OptionBuilder.withDescription("Base Catalina directory (CATALINA_HOME)");
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        OptionBuilder.withArgName("dir");
        options.addOption(OptionBuilder.create('c'));
        OptionBuilder.withLongOpt("war");
        OptionBuilder.withDescription("Add a WAR deployment with the specified contextPath and baseDir");
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        OptionBuilder.withArgName("contextPath=baseDir");
        options.addOption(OptionBuilder.create('w'));
        OptionBuilder.withLongOpt("port");
        OptionBuilder.withDescription("HTTP port number to listen on");
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        options.addOption(OptionBuilder.create('p'));
        OptionBuilder.withLongOpt("securePort");
        OptionBuilder.withDescription("HTTPS port number to listen on");
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        options.addOption(OptionBuilder.create('s'));
        OptionBuilder.withLongOpt("ajpPort");
        OptionBuilder.withDescription("AJP port number to listen on");
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        options.addOption(OptionBuilder.create('j'));
        OptionBuilder.withLongOpt("secureAlgorithm");
        OptionBuilder.withDescription("Set to: IbmX509 if using IBM JDK");
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        options.addOption(OptionBuilder.create('a'));
        OptionBuilder.withLongOpt("hostname");
        OptionBuilder.withDescription("Hostname");
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        options.addOption(OptionBuilder.create('n'));
        OptionBuilder.withLongOpt("keystorePassFile");
        OptionBuilder.withDescription("Keystore password file");
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        // This option has no short name, so main looks it up by its long name.
        options.addOption(OptionBuilder.create());
        OptionBuilder.withArgName("property=value");
        // Two values split on "=", so "-C maxThreads=200" yields the pair maxThreads/200, which
        // getOptionProperties("C") collects.
        OptionBuilder.hasArgs(2);
        OptionBuilder.withValueSeparator();
        OptionBuilder.withDescription("use value for given <Connector> property");
        options.addOption(OptionBuilder.create("C"));
        OptionBuilder.withLongOpt("enableSymlinks");
        OptionBuilder.withDescription("Set this parameter to enable symlink resolution in all deployed webapps (sets allowLinking attribute " +
                                      "in Tomcat to true).  Do NOT set this on windows. For more info: " +
                                      "http://jakarta.apache.org/tomcat/tomcat-5.0-doc/config/context.html");
        options.addOption(OptionBuilder.create('l'));
        
        // Unknown or malformed options make parse throw, which ends main before anything starts.
        CommandLine line = parser.parse(options, args);

        if (line.hasOption('h')) {
            outputHelp(cmdLineSyntax, options);
            System.exit(0);
        }

        String hostname = "localhost";
        if (line.hasOption('n')) {
            hostname = line.getOptionValue('n');
        }

        if (line.hasOption('l')) {
            enableSymlinks = true;
        }

        String catalinaHome = null;
        if (line.hasOption('c')) {
            catalinaHome = line.getOptionValue('c');
        }

        int port = 8080;
        if (line.hasOption('p')) {
            // A non-numeric value makes Integer.parseInt throw NumberFormatException; without -p
            // the port stays 8080.
            port = Integer.parseInt(line.getOptionValue('p'));
        }

        if (line.hasOption("keystorePassFile")) {
            keystorePassFile = line.getOptionValue("keystorePassFile");
        }

        Properties connectorProperties = line.getOptionProperties("C");

        EmbeddedTomcat85 embeddedTomcat = new EmbeddedTomcat85(catalinaHome, hostname);

        // Stays -1 without -s, which tells the plain and AJP connectors to set no redirect.
        int securePort = -1;
        if (line.hasOption('s')) {
            securePort = Integer.parseInt(line.getOptionValue('s'));
            String algorithm = null;
            if (line.hasOption('a')) {
                algorithm = line.getOptionValue('a');
            }
            embeddedTomcat.addHttpListener(securePort, connectorProperties, true, algorithm, -1);
        }
        // The plain HTTP connector is always added, with or without -s.
        embeddedTomcat.addHttpListener(port, connectorProperties, false, null, securePort);

        if (line.hasOption('j')) {
            int ajpPort = Integer.parseInt(line.getOptionValue('j'));
            embeddedTomcat.addAjpListener(ajpPort, securePort);
        }

        //Main application and all contextPaths
        if (line.hasOption("w")) {
            String[] wars = line.getOptionValues("w");
            for (int i = 0; i < wars.length; i++) {
                String warString = wars[i];
                // Splits at the first "=", so the base directory may itself contain "=":
                // "shop=/srv/shop" gives "shop" and "/srv/shop", and a value with no "=" aborts
                // startup.
                int sepIndex = warString.indexOf("=");
                if (sepIndex == -1) {
                    throw new Exception("format for --war is: contextPath=baseDir");
                }
                String contextPath = warString.substring(0, sepIndex);
                String baseDir = warString.substring(sepIndex + 1, warString.length());
                embeddedTomcat.registerContext(contextPath, baseDir);
            }
        }

        // add default demo users and roles when running in the development environment
        if (System.getenv("HAVE_DEVENV") != null && 
        		System.getenv("GLOBAL_DEVENV_BASE") != null) {
        		
    		embeddedTomcat.addUser("tomcat", "tomcat");
    		embeddedTomcat.addRole("tomcat", "tomcat");
    		embeddedTomcat.addUser("role1", "tomcat");
    		embeddedTomcat.addRole("role1", "role1");
    		embeddedTomcat.addRole("both", "tomcat");
    		embeddedTomcat.addRole("both", "role1");
        }
        
        // start brings up the connectors and contexts, then await keeps the main thread alive.
        embeddedTomcat.getServer().start();
        //Block until the server is shut down
        embeddedTomcat.getServer().await();

    }
    
    public static void outputHelp(String cmdLineSyntax, Options options) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(cmdLineSyntax, "", options, "");
    }

    /**
     * Read contents of a file to string as a single chunk of characters.
     *
     * @param fileName String
     * @return String the contents of the file
     * @throws IOException
     */
    public static String fileAsString(String fileName)
        throws IOException {
        // FileReader decodes with the platform's default charset.
        Reader reader = new FileReader(fileName);
        StringWriter writer = new StringWriter();
        copyCharacterStreams(reader, writer);
        reader.close();
        return writer.toString();
    }

    /**
     * Uses a buffer of DEFAULT_BUFFER_SIZE chars with buffering on; neither stream is closed here.
     */
    public static void copyCharacterStreams(Reader in, Writer out)
        throws IOException {
        copyCharacterStreams(in, out, DEFAULT_BUFFER_SIZE, true);
    }

    /**
     * Copies the contents of the supplied reader to the supplied writer.
     */
    public static void copyCharacterStreams(Reader in, Writer out, int bufSize, boolean buffered)
        throws IOException {

        // Despite its name, bytesRead counts chars: each read fills at most bufSize chars of the
        // buffer.
        char buffer[] = new char[bufSize];
        int bytesRead;

        // When buffered, the flush below is needed because the BufferedWriter holds written chars
        // until flushed; without it the tail would not reach the target writer.
        if (buffered) {
            in = new BufferedReader(in);
            out = new BufferedWriter(out);
        }
        // read returns -1 only at end of stream, so the loop copies every chunk in order.
        while ((bytesRead = in.read(buffer)) != -1) {
            out.write(buffer, 0, bytesRead);
        }
        if (buffered) {
            out.flush();
        }
    }
}
