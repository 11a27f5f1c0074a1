package com.belvenix.assembly;

import com.belvenix.base.Base;
import com.belvenix.base.ISCInit;
import com.belvenix.base.Reflection;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.interfaces.IAssembly;
import com.belvenix.interfaces.ICompression;
import com.belvenix.interfaces.IInstanceSingleton;
import com.belvenix.interfaces.IObfuscator;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.io.ISCFile;
import com.belvenix.js.JSSyntaxScanner;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;
import com.belvenix.util.IOUtil;
import com.belvenix.util.ISCSystem;
import com.belvenix.xml.XML;

import org.apache.oro.text.perl.Perl5Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.collections.map.LinkedMap;

/** Utility class for creating a concatenated, preprocessed or obfuscated file.
 * See the fileAssembly.xml file in $webRoot/isomorphicConfig.
 */
public class FileAssembler extends Base implements IAssembly, IInstanceSingleton {

	/**
	 * Default log for this class
	 */
    private static Logger log = new Logger(FileAssembler.class.getName());

    private boolean syntaxScanComponentFiles = config.getBoolean("FileAssembler.syntaxScanComponentFiles", devenv);
    private static boolean canObfuscate = InterfaceProvider.exists("IObfuscator");
    private static boolean canCompress  = InterfaceProvider.exists("ICompression");

    private static List stripTokenDefaults = config.getList("fileAssembly.stripTokenDefaults", new ArrayList() );
    public static String webRoot = config.getPath("webRoot");
    private static boolean devenv = config.getBoolean("devenv",false);


    private static String devMode = config.getString("devMode", "dev");

    private static List devStripTokens = Base.config.getList("devStripTokens", new ArrayList());

    public static Date backCompatDate;
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
    public static boolean forceObfuscation =false;
    public static boolean sourceMode = false;
    private static List prodStripTokens = new ArrayList();
    static {
        if ("prod".equals(devMode)) {
            try {
                forceObfuscation = true;
                String project = config.getString("project");
                String subproject = config.getString("dev.branch");
                prodStripTokens = devStripTokens;
                log.warn("FileAssembler operating in 'prod' mode.  Forcing obfuscation on and writing cache to $webRoot/isomorphicCache_prod");
                log.info("Using stripTokensfor project: "+ project +", subproject: " + subproject + ": " + prodStripTokens.toString());
            } catch (Exception e) {
                throw new Error("Error setting up 'prod' mode: " + e.getMessage());
            }
        }

        String backCompat = config.getString("backCompatDate");
        if (backCompat != null && !"".equals(backCompat)) {
            try {
                backCompatDate = sdf.parse(backCompat);
            } catch(ParseException ex) {
                log.warn("backCompatDate unparseable", backCompat);
            }
        }
    }

    /** Enable/Disable in-memory assembly
     *
     * @param assembleInMemory toggle in-memory assembly for duration of this instance
     */
    public void setAssembleInMemory(boolean assembleInMemory) {
        this.assembleInMemory = assembleInMemory;
    }


    /** Optional list of config files to use.  By default,
     * $webRoot/isomorphicConfig/fileAssembly.xml (or .js) if it exists. */
    public List configFiles = null;
    /** Directory to use for disk caching.  Default is
     * $webRoot/isomorphicCache plus the mode suffix. */

    public String cacheDir = null;

    public static String getModeSuffix() {
    	if (devMode.equals("prod")) {
            return "-build";
        }
        return "";
    }
    private boolean assembleInMemory = config.getBoolean("FileAssembler.assembleInMemory",false);


    /** Should we cache the assembly instruction config? <p>Defaults to not
     * cache the assembly instructions. Developers may choose to cache if the
     * assembly instructions are static for the duration of the vm */
    public boolean cacheAssemblyInstructions = false;

    /** Assembly data to use, read from the fileAssembly config files. */
    public Map assemblyInstructions;

    /** The virtual/URL path that this component is assembling */
    String virtualPath;
    /** The assembly data for this file (part of the assemblyInstructions for all files) */
    Map assemblyData;
    /** Shall we build up the file in debugging mode */
    boolean debugMode;
    /** List of Component objects that make up this assembled file */
    List components;

    /** Read the raw fileAssembly data from the fileAssembly files */
    public Map loadFileAssembly() throws Exception {
    	if (cacheAssemblyInstructions && assemblyInstructions != null) return assemblyInstructions;

        boolean haveExplicitConfigFiles = false;
    	if (configFiles == null) {
    		// no explicit files have been set - use the defaults
            configFiles = new ArrayList();
            String xmlConfig = webRoot + "/isomorphicConfig/fileAssembly.xml",
                   jsConfig  = webRoot + "/isomorphicConfig/fileAssembly.js";
            String configFile = checkConfigFile(xmlConfig);
            if (configFile == null) {
                configFile = checkConfigFile(jsConfig);
            }
            if (configFile == null) {
                throw new Exception("Can't find default fileAssembly file.  I tried: "+ xmlConfig + " and " + jsConfig);
            }
            configFiles.add(configFile);
    	} else {
            haveExplicitConfigFiles = true;
    	}

        // if devenv we now want to add the project-specific file if present.
        if (!haveExplicitConfigFiles && config.getBoolean("devenv",false)) {
            String xmlProjectConfig = (webRoot + "/isomorphicConfig/fileAssembly-project.xml");
            String jsProjectConfig = (webRoot + "/isomorphicConfig/fileAssembly-project.js");
            String projectConfigFile = checkConfigFile(xmlProjectConfig);
            // Cannot throw an exception here since the project file is optional.
            if (projectConfigFile == null) {
                projectConfigFile = checkConfigFile(jsProjectConfig);
            }
            if (projectConfigFile != null) configFiles.add(projectConfigFile);
        }
        assemblyInstructions = new LinkedMap();
        for (Iterator i = configFiles.iterator(); i.hasNext(); ) {
            String configFile = (String) i.next();
            if (configFile.endsWith(".js")) {
                DataTools.mapMerge(DataStructCache.getSingleDataMap(configFile), assemblyInstructions);
            } else {
                // XML
                Map fa = (Map)XML.toDSRecords(configFile, true);
                // a config file may legally parse to nothing or lack an "assemblies" block
                if (fa != null && fa.get("assemblies") != null) {
                    DataTools.mapMerge( (Map)fa.get("assemblies"), assemblyInstructions);
                }

            }
            log.info("read config file: " + configFile);
        }
        return assemblyInstructions;
    }

    public Map getVirtualXMLInstructions() throws Exception {
        Map data = null;
        try{
            data = loadFileAssembly();
        } catch(Exception e) {
            // Don't throw an exception here, just log below and do basic assembly for this component.
        }
        if(data == null){
            log.info("Couldn't load fileAssembly instructions, switching to basic mode");
            data = new HashMap();
            data.put("jsStripping", "none");
            data.put("compress", "false");
        }
        if (data.containsKey("virtualXML")) {
            return (Map)data.get("virtualXML");
        } else {
            return new HashMap();
        }
    }


    public Map getAssemblyInstructions() throws Exception {
        Map data = loadFileAssembly();
        if (data.containsKey("assemblies")) {
            data = (Map)data.get("assemblies");
        }
        return data;
    }

    public String getCacheDir() throws Exception {
        if (cacheDir == null) {
            this.cacheDir = webRoot + "/isomorphicCache" + getModeSuffix();
            // in container IO mode or when assembling in memory, cache in RAM
            if (ISCFile.inContainerIOMode() || assembleInMemory ) this.cacheDir = "ram://" + this.cacheDir;
        }
        ISCFile file = new ISCFile(cacheDir);
        if (!file.isDirectory()) {
            file.mkdir();
        }
        return file.getPath();
    }

    public String getXMLCacheDir() throws Exception {
        ISCFile xmlDir = new ISCFile(getCacheDir() + "/xml");
        if (!xmlDir.isDirectory()) {
            xmlDir.mkdir();
        }
        return xmlDir.getPath();
    }


    public boolean pathIsRegistered(String virtualPath) throws Exception {
        return getAssemblyInstructions().containsKey(virtualPath);
    }

    public void registerAssemblyData(String virtualPath,
                                     Map assemblyData) throws Exception {
        getAssemblyInstructions().put(virtualPath, assemblyData);
    }

    public Map getAssemblyData(String virtualPath) throws Exception {
        Map assemblyData = (Map)getAssemblyInstructions().get(virtualPath);
        if (assemblyData != null) return assemblyData;

        return null;
    }

    public String fileNameForType(String type, String name) throws Exception{
        String location = null;
        if(type.equals("ds") || type.equals("type")){
            location = "datasources";
        }else if(type.equals("app")){
            location = "apps";
        }else if(type.equals("ui")){
            location = "ui";
        }
        String fileName = DataStructCache.getInstanceFile(name, location, type);
        if (fileName == null) {
            throw new Exception("can't locate file for component type: "+ type +" with name: " + name);
        }

        // calculate the webRoot on the fly
        String webRootC = new ISCFile(webRoot + "/WEB-INF/web.xml").getCanonicalPath(),
                computedWebRoot = webRootC.substring(0,webRootC.length()-"/WEB-INF/web.xml".length());
        fileName = ISCFile.canonicalizePath(fileName.substring(computedWebRoot.length()));

        return fileName;
    }

    public String assembleVirtualComponent(String type, String name) throws Exception{
        log.debug("assembleVirtualComponent type: " + type + " name: " + name);
        if(type.equals("xmlFile")){
            // if non-abs, make relative to webRoot
            if(!new File(name).isAbsolute()){

                name = webRoot +"/" + name;
            }
        }else if(type.equals("ds") || type.equals("app") || type.equals("ui") ) {
            name = fileNameForType(type, name);
        }else{
            throw new Exception("Virtual type '" + type +"' is not supported.");
        }
        // handle ../ .. for non-absolute paths.
        name = ISCFile.canonicalizePath(name);

        String virtualPath = name;
        if(name.startsWith(webRoot)){
            // components read their file under the webRoot, so hand them the webRoot-relative name
            virtualPath = name = virtualPath.substring(webRoot.length());
        }
        virtualPath = "/virtualXML" + DataTools.makePathAppendable(virtualPath) + ".js";
        log.debug("Derived virtualPath: " + virtualPath);


        Map assemblyData = new HashMap();
        List components = new ArrayList();

        assemblyData.put("components", components);

        Map component = DataTools.mapMerge(
            getVirtualXMLInstructions(),
            DataTools.buildMap("type","xmlFile", "fileName", name));
        components.add(component);


        configure(virtualPath, assemblyData, config.getBoolean("debug", false));
        return assemble();
    }

    public String assembleFile(String virtualPath) throws Exception {
        return assembleFile(virtualPath, config.getBoolean("debug", false));
    }

    public String assembleFile(String virtualPath, boolean debug) throws Exception {
    	Map assemblyData = getAssemblyData(virtualPath);
        if (assemblyData == null) return null;

        configure(virtualPath, assemblyData, debug);
        return assemble();
    }

    /** An object that produces a stripped and optionally obfuscated JavaScript buffer. */
    public IObfuscator obfuscator = null;


    /** Return an instance of this singleton with an initialized interface provider. */
    public Object staticInstance() throws Exception {
        return new FileAssembler();
    }


    public FileAssembler() {
    	super();
    	try {
            if (canObfuscate) obfuscator = (IObfuscator)InterfaceProvider.load("IObfuscator");
    	} catch (Exception e) {
    		log.fatal("Configuration error - unable to load IObfuscator interface", e);
    		throw new Error(e.toString());
    	}
    }



    public Map getAssemblyConfig() throws Exception {
    	return loadFileAssembly();
    }

    public List getRegisteredURLs() throws Exception {
        return new ArrayList( loadFileAssembly().keySet() );
    }

    public FileAssembler(String virtualPath,
                             Map assemblyData,
                             boolean debugMode) {
    	this();
        configure(virtualPath, assemblyData, debugMode);
    }

    /** Handle preparing an actual configuration object
	 *
	 * @param virtualPath The actual file configuration
	 * @param assemblyData The assembly data the instructions of which should be folowed
	 * @param debugMode Should be build code that contains extra debugging information
	 */
    public void configure(String virtualPath, Map assemblyData,
                          boolean debugMode) {
        this.virtualPath = virtualPath;
        this.assemblyData = assemblyData;
        this.debugMode = debugMode;
    }

    /** assemble the file - return the path to the assembled file */
    public String assemble() throws Exception {
        boolean jarRequest = virtualPath.endsWith(".jar");
        if (jarRequest) virtualPath = virtualPath.substring(0, virtualPath.lastIndexOf(".jar"));

        log.info("Processing dynamically assembled file " + virtualPath);

        boolean compress = DataTools.getBoolean(assemblyData, "compress");

        if (compress && !canCompress) {
        	log.error("Compression is enabled for: " + virtualPath +", but compression module is not present - unable to compress.");
        	compress = false;
        }
        if (compress && !config.getBoolean("servlet.compress",false)) {
            log.warn("Compression is enabled for: " + virtualPath +
                     ", but compression is globally disabled via servlet.compress: false in server.properties");
            compress = false;
        }

        // put built file into the cache dir
    	String assembledFileName = ISCFile.canonicalizePath(getCacheDir() + '/' + virtualPath);
    	ISCFile assembledFile = new ISCFile(assembledFileName);
    	log.debug("Assembled file name: " + assembledFileName);

    	// make the parent directory if necessary
    	ISCFile parentDir = new ISCFile(assembledFile.getParent());
    	if (!parentDir.isDirectory()) parentDir.mkdirs();
    	if (!assembledFile.exists()) log.debug("Initial creation for assembled file " + assembledFileName);

        // If we build the assembled file, take it's timestamp from build start time, not the date of completion.
        long assembledFileLastModified = new Date().getTime();
        components = (List) assemblyData.get("components");
        components = makeComponentObjects(components);

        if (componentsUpToDate(assembledFile.lastModified(), components)) {
            log.debug("Assembled file " + assembledFileName + " is up to date");
            return ISCFile.canonicalizePath( assembledFileName + (jarRequest ? ".jar" : ""));
        }
        log.debug("Assembled file " + assembledFileName + " is stale, rebuilding");


        // tabs are replaced and trailing whitespace removed everywhere in the
        // code, not only outside strings.
	Perl5Util regex = new Perl5Util();        
        StringWriter concatOut = new StringWriter();

        for (Iterator e = components.iterator(); e.hasNext();) {

        	Component component = (Component) e.next();
        	if(component instanceof JSFileListComponent){
        		// obfuscate/strip the JS files listed in the jsFileList component
        		Object stripType = ((JSFileListComponent)component).componentData.get("jsStripping");
        		Object explicitForceObfuscationSetting = ((JSFileListComponent)component).componentData.get("forceObfuscation");

	        	StringWriter sw = new StringWriter();
	            List outputs = (List)component.getOutput();
	            for (Iterator f = outputs.iterator(); f.hasNext();) {
	                IOUtil.addOutput(sw, f.next());
	            }
	            String buffer = sw.toString();
                if(forceObfuscation && !"false".equals(explicitForceObfuscationSetting) && !"none".equals(stripType) && !"debug".equals(stripType)){
                    // forceObfuscation is on, and this file was not marked not to
                    // obfuscate and it has stripType of other than none/debug
                    
                    // final whitespace strip
                    buffer = stripWhitespace(buffer, true);
                    
	            	// remove trailing whitespace
	            	buffer = regex.substitute("s/[\t ]+$//gm",buffer);
	            	// replace tabs with 4 spaces
	            	buffer = buffer.replace("\t","    ");
	            	
	            	// split into block comments and everthing else 
	            	List bufferPieces = new ArrayList();
	            	regex.split(bufferPieces, "/(\\/\\*.*?\\*\\/)/s", buffer);
	            	
	            	for(int i = 0; i < bufferPieces.size(); i++){
	            		String bufferPiece = (String)bufferPieces.get(i);
	            		if(bufferPiece.startsWith("/*") && bufferPiece.endsWith("*/")){
	            			// keep the block comment
	            			IOUtil.addOutput(concatOut, bufferPiece);
	            		}else{
	            			// apply minification to everything else
	            			IOUtil.addOutput(concatOut, FileAssembler.safeMinify(bufferPiece, regex));
	            		}
	            	}
	            }else {
	            	// remove /*-=- ... */ comments and trailing whitespace,
	            	// replace tabs with 4 spaces
            		buffer = regex.substitute("s/\\/\\*-=-.*?\\*\\// /gs",buffer);
	            	buffer = regex.substitute("s/[\t ]+$//gm",buffer);
	            	buffer = buffer.replace("\t","    ");
            		IOUtil.addOutput(concatOut, buffer);
	            }
        	}else{
        		// no obfuscation; just dump 'er out ...
        		Object outputObj = component.getOutput();
        		IOUtil.addOutput(concatOut, outputObj);
        	}
        	// append a newline
        	concatOut.append('\n');

        }
        String concatenatedOut = concatOut.toString();

        // write to disk
        Writer fileOut = assembledFile.getWriter();
        try {
            fileOut.write(concatenatedOut);
        } finally {
            try {
                fileOut.close();
                assembledFile.setLastModified(assembledFileLastModified);
            } catch (Exception e) { }
        }
        byte[] concatenatedOutBytes = concatenatedOut.getBytes("UTF-8");

        // setup of the gzipped file
    	String gzFileName = assembledFileName + ".gz";
        String jarFileName = assembledFileName + ".jar";
        if (compress) {
            log.debug("Preparing gzipped version of " + virtualPath);
            ICompression compression = (ICompression) InterfaceProvider.load("ICompression");
            // figure out the type of the file: first try for a "mimeType" setting in
            // the assemblyData; if we have no explicit setting, try to determine
            // it from the extension
            String mimeType = (String)assemblyData.get("mimeType");
            if (mimeType == null) mimeType = DataTools.mimeTypeForFileName(assembledFileName);
        	ISCFile gzFile = new ISCFile(gzFileName);
            OutputStream gzFileOut = gzFile.getOutputStream();

            ByteArrayOutputStream compressedBuf = compression.compressBuffer( concatenatedOutBytes, mimeType);
            try {
	            compressedBuf.writeTo(gzFileOut);
	            gzFileOut.flush();
            } finally {
            	try {
                    gzFileOut.close();
                    compressedBuf.close();
                    gzFile.setLastModified(assembledFileLastModified);
            	} catch (Exception e) { }
            }
            log.info("Final sizes: " + (concatenatedOutBytes.length/1024) + " kb normal, " + (compressedBuf.size()/1024) + " kb compressed");
        } else {
            // be sure there's no leftover .gz for a file that is no longer configured for compression

            try { // deleting this file is not essential, so failures are ignored
                ISCFile gzFile = new ISCFile(gzFileName);
                // if there is a .gz file, delete it
                if (gzFile.exists()) gzFile.delete();
            } catch (Exception e) { }

            log.info("Final size: " + (concatenatedOutBytes.length/1024) + " kb normal, compression disabled.");
        }
        return ISCFile.canonicalizePath(assembledFileName + (jarRequest ? ".jar" : ""));
    }

    boolean componentsUpToDate(long lastBuilt, List components) throws Exception {
        for (int i = 0; i < components.size(); i++) {
            Component component = (Component)components.get(i);
            boolean uptodate = component.upToDate(lastBuilt);
            if (!uptodate) {
                return false;
            }
        }
        return true;
    }

    /** Buildup the components array with Component objects. We took the file
	 * components array from the assemblyData and resolve each component to
	 * an object instance buildup from a subclass of Component.
	 */

    List makeComponentObjects(List componentsData) throws Exception {
    	List components = new ArrayList();
        for (int i = 0; i < componentsData.size(); i++) {
            Object componentData = componentsData.get(i);
            if (componentData instanceof String) {
                // plain string, assumed to be a file name
                String fileName = (String) componentData;
                Map instructions = new HashMap(assemblyData);

                // specifying .xml as a component on a .js produces a transform
                if (fileName.endsWith(".xml") && virtualPath.endsWith(".js")) {
                    components.add(new XMLFileComponent(fileName, instructions)); 
                } else {                
                    components.add(new FileComponent(fileName, instructions));
                }
            } else if (componentData instanceof Map) {
                Map m = (Map)componentData;
                if (m.get("jsStripping") == null) m.put("jsStripping", assemblyData.get("jsStripping"));
                if (m.get("jsObfuscation") == null) m.put("jsObfuscation", assemblyData.get("jsObfuscation"));
                components.add(makeComponent((Map)componentData));
            } else {
                throw new Exception ("Unsupported assembled file component format" +
                                     componentData);
            }
        }
        return components;
    }

    Component makeComponent(Map componentData) throws Exception {
        String type = (String) componentData.get("type");
        if (type == null) {
            Exception e = new Exception("Component has no type: " + componentData);
            log.warn(e.getMessage());
            log.warn("assemblyData: " + assemblyData);
            log.warn("assemblyInstructions: " + assemblyInstructions);
            e.printStackTrace();
            throw e;
        }

        if (type.equals("file")) {
            String fileName = (String)componentData.get("fileName");
            if (fileName == null) throw new Exception("Can't find a 'fileName' attribute on component with config block: " +
                                                      DataTools.prettyPrint(componentData));
            return new FileComponent(fileName, componentData);
        } else if (type.equals("jsFileList") || type.equals("jsModule")) {
            return new JSFileListComponent(componentData);
        } else if (type.equals("xmlFile")) {
            String name = (String)componentData.get("fileName");
            if(name == null){
                name = (String)componentData.get("name");
            }
            return new XMLFileComponent(name,  componentData);            
        } else if (type.equals("datasource") || type.equals("ds")) {
            String name = (String)componentData.get("name");
            if(name == null){
                name = (String)componentData.get("id");
            }
            try {
                return new DataSourceComponent(name, componentData);
            } catch (Exception dsException) {
                try {
                    return new TypeComponent(name, componentData);
                } catch (Exception typeException) {
                    throw dsException;
                }
            }
        } else if (type.equals("type")) {
            String name = (String)componentData.get("name");
            if(name == null){
                name = (String)componentData.get("id");
            }
            return new TypeComponent(name, componentData);
        } else if (type.equals("app")) {
            String name = (String)componentData.get("name");
            if(name == null){
                name = (String)componentData.get("id");
            }
            return new AppComponent(name, componentData);            
        } else if (type.equals("ui")) {
            String name = (String)componentData.get("name");
            if(name == null){
                name = (String)componentData.get("id");
            }
            return new UIComponent(name, componentData);            
        }else {
            // it is a custom component type - load its class by name
            Component component;
            try {
                component = (Component)Reflection.newInstance(type);
            } catch(Exception e){
                throw new Exception("Can't create a component of type '"+ type +"', " + DataTools.getStackTrace(e));
            }
            component.init(componentData);
            return component;
        }
    }


    class FileComponent implements Component {
        protected String fileName;
        protected Map componentData;

        FileComponent(String fileName, Map componentData) throws Exception {
            if (fileName.startsWith("/")) {
                fileName = fileName.substring(1);
            }
            this.fileName = fileName;
            this.componentData = componentData;
        }

        public void init(Map componentData) throws Exception {
        }
        
        public final String getFileName() {
            return fileName;
        }
        public final  Map getComponentData() {
            return componentData;
        }

        public boolean upToDate(long timestamp) throws Exception {
            ISCFile theFile = new ISCFile(webRoot +'/' + fileName);
            return (theFile.lastModified() <= timestamp);
        }

        public Object getOutput() throws Exception {
        	return getStrippedFile(fileName, componentData, true, new Perl5Util());
        }
    }

    class XMLFileComponent extends FileComponent{

        XMLFileComponent(String fileName,
                     Map componentData) throws Exception{
            super(fileName, componentData);
            // specify that we need to perform transform on this item.
            componentData.put("doXmlTransform", new Boolean(true));
        }
    }

    class DataSourceComponent extends XMLFileComponent{
        protected String name;
        DataSourceComponent(String name,
                     Map componentData) throws Exception{
            super(fileNameForType("ds", name), componentData);
            this.name = name;
        }
        DataSourceComponent(String fileName, String name,
                     Map componentData) throws Exception{
            super(fileName, componentData);
            this.name = name;
        }
        @Override
        public Object getOutput() throws Exception{
            DataSource ds = null;
            ds = DataSourceManager.getDataSource(name, null);
            if(ds ==null){
                throw new Exception("Unable to load DataSource for ID: " + name);
            }
            StringWriter sw = new StringWriter();
            JSTranslater.get().toJS(ds, sw);
            String output = sw.toString();
            Writer out = (new ISCFile(getStrippedFileName(fileName))).getWriter();
            out.write(output);
            out.flush();
            out.close();
            DataSourceManager.freeDataSource(ds);
            return new StringReader(output);

        }

    }


    class TypeComponent extends XMLFileComponent{
        protected String name;

        TypeComponent(String name, Map componentData) throws Exception{
            super(fileNameForType("type", name), componentData);
            this.name = name;
        }
        TypeComponent(String fileName, String name, Map componentData) throws Exception{
            super(fileName, componentData);
            this.name = name;
        }
        @Override
        public Object getOutput() throws Exception{
                  String typeConfigFile = DataStructCache.getInstanceFile(name, "datasources", "type");
                Object type = null;
                if (typeConfigFile != null) {
                    type = DataStructCache.loadInstance(typeConfigFile, name, "type");
                }
                if(type ==null){
                    throw new Exception("Unable to load type for name: " + name);
                }
                StringWriter sw = new StringWriter();
                JSTranslater.get().toJS(type, sw);
                String output = sw.toString();
                Writer out = (new ISCFile(getStrippedFileName(fileName))).getWriter();
                out.write(output);
                out.flush();
                out.close();
                return new StringReader(output);
          }
      }

    class AppComponent extends XMLFileComponent{
        AppComponent(String name, Map componentData) throws Exception{
            super(fileNameForType("app",name), componentData);
        }
    }

    class UIComponent extends XMLFileComponent{
        UIComponent(String name, Map componentData) throws Exception{
            super(fileNameForType("ui",name), componentData);
        }
    }

    class JSFileListComponent implements Component {
        // list of FileComponent objects here
        List files;
        DataTypeMap componentData;
        String moduleName;
        boolean reloadedList = false;

        JSFileListComponent(Map componentData) throws Exception {
            this.componentData = new DataTypeMap(componentData);
            loadJSFileList();
        }

        void loadJSFileList() throws Exception {
        	Perl5Util regex = new Perl5Util();

            String fileName = (String) componentData.get("fileName");

            moduleName = (String) componentData.get("moduleName");
            if (moduleName == null) {
                moduleName = fileName;
                // strip everything before the last slash
                if (moduleName.indexOf("/") != -1) moduleName = moduleName.substring(moduleName.lastIndexOf("/")+1);
                // strip everything after and including first period
                if (moduleName.indexOf(".") != -1) moduleName = moduleName.substring(0, moduleName.indexOf("."));
                if (moduleName.startsWith("ISC_")){
                    moduleName = moduleName.substring(4);
                }
            }
            // keep a flag that indicates whether we had to reload this file. If we did,
            // then before the next time we do the upToDate() check, where we ordinarily
            // return false if this flag is ever true, we need to reset the flag so we
            // only rebuild once.
            if (!strippedFileIsUpToDate(fileName)) {
            	reloadedList = true;
                log.info("Reloading list of component files for: " + fileName);
            }

            Map stripConfig = DataTools.buildMap(
            	"stripTokens", componentData.get("stripTokens")
            );
            stripConfig.put("type","jsFileList");
            Map fileListData = getStrippedDataMap(fileName, stripConfig, false, regex);
            List fileNameList = (List) fileListData.get((String)componentData.get("variable"));
            log.debug("File " + fileName + " contained list of " + fileNameList.size() + " component files");

            List excludeFiles = (List) componentData.get("excludeFiles");
            if(excludeFiles!=null){
            	for (Iterator i = excludeFiles.iterator(); i.hasNext();) {
            		String excludeFile = (String) i.next();
            		if(!fileNameList.remove(excludeFile)){
            			log.warn("File list in " + fileName + " doesn't contain explicitly excluded file: " + excludeFile);
            		}else{
            			log.info("File: " + excludeFile + " explicitly excluded.");
            		}
            	}
            }

            String basePath = (String) componentData.get("basePath");

            // map this list to components. The fileNameList entries might be strings, or Maps - both of which
            // contain the filename of a component js file.
            List fileComponents = new ArrayList();
            for (Iterator e = fileNameList.iterator(); e.hasNext();) {
            	Object entry = e.next();

                String path;
                Map config;
                if( entry instanceof String ){
                	path = basePath + (String)entry;
                	config = DataTools.mapMerge(componentData, new HashMap());

                } else { // entry is a Map
                    // The Map config may contain a path and assembly configuration
                    // which override any set at the top level.
                    Map fileConfig = (Map) entry;
                    // the path is relative to the basePath configured for this component.
                    path = basePath + (String) fileConfig.get("path");

                    // Copy componentData to config to preserve the original
                    Map baseConfigCopy = DataTools.mapMerge(componentData, new HashMap());
                    // settings at this level override anything set at the componentData level
                    config = DataTools.mapMerge(fileConfig, baseConfigCopy);
                }
                
                // append a .js if there is no extension on the path
                if (path.indexOf(".") == -1) path = path + ".js";

                if (path.endsWith(".xml")) config.put("doXmlTransform", new Boolean(true));
                config.put("type","file");

                // Components in the fileList which have fileNames ending .ds.xml
                // must be assembled as DataSourceComponent components.
                if(path.endsWith(".ds.xml")){
                    String newPath = path;
                    if(newPath.contains("/")){
                        newPath = newPath.substring(newPath.lastIndexOf("/") + 1);
                    }
                    if(newPath.contains(".")){
                        newPath = newPath.substring(0, newPath.indexOf("."));
                    }
                    fileComponents.add(
                       new DataSourceComponent(path, newPath, config));
                    continue;
                }
                fileComponents.add(new FileComponent(path, config));
            }
            files = fileComponents;
        }

        public void init(Map componentData) throws Exception{
        }

        public boolean upToDate(long lastBuilt) throws Exception {
            if (reloadedList) {
                // see comment above about this "trick"
                reloadedList = false;
                return false;
            }
            for (int i = 0; i < files.size(); i++) {
                Component component = (Component)files.get(i);
                boolean uptodate = component.upToDate(lastBuilt);
                if (!uptodate) {
                    return false;
                }
            }
            return true;
        }

        public Object getOutput() throws Exception {
            long start = System.currentTimeMillis();

            List outputs = new ArrayList();

            boolean isCore = "Core".equals(moduleName),
                    isFileLoader = "FileLoader".equals(moduleName),
                    isHistory = "History".equals(moduleName);
            
            boolean outputAsString = !(devMode.equals("prod") || !DataTools.getBoolean(componentData, "outputAsString"));
            String jsStripping =  (String)componentData.getString("jsStripping");
            Object explicitForceObfuscationSetting =  (String)componentData.getString("forceObfuscation");
            String tsCode = "(isc.timestamp?isc.timestamp():new Date().getTime())";
            String moduleLoadStart = "isc._moduleStart=isc._"+ moduleName + "_start=" + tsCode+";";
            moduleLoadStart += "if(isc._moduleEnd"+
            		           "&&(!isc.Log||(isc.Log && isc.Log.logIsDebugEnabled('loadTime')))){isc._pTM={ message:'"+moduleName+" load/parse time: ' + " +
                                "(isc._moduleStart-isc._moduleEnd) + 'ms'," +
                                " category:'loadTime'};\n" +
                               "if(isc.Log && isc.Log.logDebug)isc.Log.logDebug(isc._pTM.message,'loadTime');\n"+
                               "else if(isc._preLog)isc._preLog[isc._preLog.length]=isc._pTM;\n"+
                               "else isc._preLog=[isc._pTM]"+
                               "}";
            

            moduleLoadStart += "isc.definingFramework=true;";

            // the module counts as nonDebug only when obfuscation is forced on it,
            // it isn't stripped as "debug" and private identifiers aren't obfuscated
			String moduleLoadEnd;
			if ("debug".equals(jsStripping) ||
					!FileAssembler.forceObfuscation ||
					"false".equals(explicitForceObfuscationSetting) ||
					componentData.getBoolean("obfuscatePrivateIdentifiers", false)) {
				moduleLoadEnd = "isc._debugModules = (isc._debugModules != null ? isc._debugModules : []);" +
                        "isc._debugModules.push('" + moduleName +"');";
            } else {
            	// nondebug
    			moduleLoadEnd = "isc._nonDebugModules = (isc._nonDebugModules != null ? isc._nonDebugModules : []);" +
                        "isc._nonDebugModules.push('" + moduleName +"');";
            }
    		moduleLoadEnd += "isc.checkForDebugAndNonDebugModules();";

            // record the module end time
            moduleLoadEnd += "isc._moduleEnd=isc._"+ moduleName + "_end=" + tsCode + ";";

    		moduleLoadEnd += "if(isc.Log&&isc.Log.logIsInfoEnabled('loadTime'))isc.Log.logInfo('"+moduleName+" module init time: ' + (isc._moduleEnd-isc._moduleStart) + 'ms','loadTime');";

            moduleLoadEnd += "delete isc.definingFramework;";

            // Notify the page that a module has just been loaded
            moduleLoadEnd += "if (isc.Page) isc.Page.handleEvent(null, \"moduleLoaded\", { moduleName: '" +moduleName+ "', loadTime: (isc._moduleEnd-isc._moduleStart)});";


            if (isCore || isFileLoader || isHistory) {
                outputs.add("var isc = window.isc ? window.isc : {};");
            }

            String coreDefined = (isCore || isFileLoader || isHistory ? "" : "&&window.isc.module_Core");

        	outputs.add("if(window.isc"+coreDefined+"&&!window.isc.module_"+
						moduleName+
						"){"+
						"isc.module_"+moduleName+"=1;");

            // add timing start:
            outputs.add(moduleLoadStart);

        	if (outputAsString && !isFileLoader && !isHistory) {
        		boolean seenObjectJS = false;

        		for (int i = 0; i < files.size(); i++) {
        			ByteArrayOutputStream os = new ByteArrayOutputStream();
        			Component component = (Component)files.get(i);
        			IOUtil.addOutput(os, component.getOutput());
        			IOUtil.addOutput(os, "\n");
        			// evaluate in chunks corresponding to what was in the module file.
        			String code = os.toString();

        			// split at eval boundaries
        			List chunks = Arrays.asList(code.split("isc\\.evalBoundary;"));

        			String longestChunk = null;
        			long longestChunkLength = 0;
        			for (Iterator c = chunks.iterator(); c.hasNext();) {
        				String chunk = (String)c.next();
        				if (chunk.length() > longestChunkLength) {
        					longestChunk = chunk;
        					longestChunkLength = chunk.length();
        				}
        				String chunkAsString = JSTranslater.instance().toJS( chunk );

        				// in devenv, collapse runs of escaped newlines and continue the literal on a new line
        				if(config.getBoolean("devenv",false)){
        					chunkAsString = chunkAsString.replaceAll("([^\\\\])(\\\\n)+","$1\\\\n\\\\\n");
        				}

                        if (isCore && !seenObjectJS) {
                            // Core files up to Object.js use a plain eval
                            outputs.add("eval(");
                            outputs.add(chunkAsString);
                            outputs.add(");\n");
                        } else {
                            outputs.add("eval(isc.doEval(");
                            outputs.add(chunkAsString);
                            outputs.add("));\n");
                        }
        			}
                    if( (component instanceof FileComponent) && ((FileComponent)component).fileName.endsWith("/Object.js") ) {
                        seenObjectJS = true;
                    }
        			if( (component instanceof FileComponent) ) {
        			}
        		}
				outputs.add("isc.finalEval();");
        	} else {
	        	for (int i = 0; i < files.size(); i++) {
		            Component component = (Component)files.get(i);
		            outputs.add(component.getOutput());
		        }
        	}
            outputs.add(moduleLoadEnd);
        	outputs.add(
        		"}else{" +
        			"if(window.isc && isc.Log && isc.Log.logWarn)"+
        				"isc.Log.logWarn(\"Duplicate load of module '"+
							moduleName +
						"'.\");"+
        		"}"
        	);

            if ("RealtimeMessaging".equals(moduleName) || "Analytics".equals(moduleName)) {
                outputs.add("/** "+moduleName+"Module End **/");
            }

        	long time = System.currentTimeMillis() - start;
            Logger.timing.debug("Total " + moduleName +" preparation time: " + time);

            if (obfuscator != null) log.debug("Short identifiers found during obfuscation: " + obfuscator.getShortIdentifiers().keySet());
            return outputs;
        }
    }

    private Reader getStrippedFile(String fileName, Map stripConfig, boolean syntaxScan, Perl5Util regex) throws Exception {
        String strippedFileName = getStrippedFileName(fileName);
        String obfuscationLevel = (String)stripConfig.get("jsObfuscation");

        if (strippedFileIsUpToDate(fileName) &&
            !("2".equals(obfuscationLevel)  && canObfuscate)) {
            return new ISCFile(strippedFileName).getReader();
        }
        if(syntaxScanComponentFiles && syntaxScan && stripConfig.get("doXmlTransform") == null){
            String absFileName = webRoot +"/" + fileName;
            JSSyntaxScanner ss = new JSSyntaxScanner();
            ss.scanJS(IOUtil.inputStreamToString(new ISCFile(absFileName).getInputStream()), absFileName);
        }
        return stripJSFile(fileName, stripConfig, regex);
    }

    boolean strippedFileIsUpToDate(String fileName) throws Exception {
        ISCFile origFile = new ISCFile(webRoot + '/' + fileName);
        String strippedFileName = getStrippedFileName(fileName);
    	ISCFile strippedFile = new ISCFile(strippedFileName);
        if (!origFile.exists()) {
            // without the original, the stripped version must be present
            if (!strippedFile.exists()) {
                throw new FileNotFoundException(
                "Neither original file '" + origFile.getPath() + "' nor stripped version '" +
                        strippedFile.getPath() + "' is present, can't assemble file!");
            } else 
                log.debug("Producion mode: only stripped version of original file '" + origFile.getName() + "' is present");
        }          
        if (strippedFile.exists() && !(strippedFile.lastModified() < origFile.lastModified())) {
            return true;
        }
        return false;
    }

    /** Memory Cache of Datamaps for when we're stripping in memory. */
    Map strippedStructCache = Collections.synchronizedMap(new HashMap());

    Map getStrippedDataMap(String fileName, Map stripConfig, boolean syntaxScan, Perl5Util regex)
                                                                           throws Exception {
        if (strippedStructCache.get(fileName) != null && strippedFileIsUpToDate(fileName)) {
            return (Map)strippedStructCache.get(fileName);
        }
        Map mergedStripConfig = DataTools.buildMap("jsStripping","none");
        mergedStripConfig = DataTools.mapMerge(stripConfig, mergedStripConfig);
        Reader reader = getStrippedFile(
                fileName, mergedStripConfig, syntaxScan, regex);
        Map data;
        try {
             data =  (Map)JSTranslater.instance().fromJSMap(reader);
        } finally {
            reader.close();
        }
        strippedStructCache.put(fileName, data);
        return data;
    }


    private static final String LINE_TERMINATOR_SEQUENCE_REGEX = "\n|\r(?!\n)"
            + "|\u2028|\u2029|\r\n";
    private static final Pattern NO_LINE_TERMINATOR_WHITE_SPACE_PATTERN = Pattern.compile(
            "(?:[\t\u000B\f \u00A0\uFEFF\\p{Zs}]"
            + "|/\\*(?:[^\n\r\u2028\u2029*]|\\*[^\n\r\u2028\u2029/])*\\*/"
            + ")+"
            + "(//[^\n\r\u2028\u2029]*)?");
    private static final Pattern WHITE_SPACE_PATTERN = Pattern.compile(
            "(?:[\t\u000B\f \u00A0\uFEFF\\p{Zs}]"
            + "|/\\*(?:[^*]|\\*[^/])*\\*/"
            + "|//[^\n\r\u2028\u2029]*(?:" + LINE_TERMINATOR_SEQUENCE_REGEX + "|$)"
            + ")+");

	private static String safeMinify(String buffer, Perl5Util regex) {
		// collapse whitespace before line breaks and runs of line breaks
		buffer = regex.substitute("s/\\s*[\\n\\r]+/\n/g",buffer);
		// join the line if the next line starts with an operator
		buffer = regex.substitute("s/[\\n\\r]+([;:.?,|&=\\])}])/$1/g",buffer);
		// join the line if this line ends with an operator
		buffer = regex.substitute("s/([;:.?,|&=[{(])[\\n\\r]+/$1/g",buffer);

		// join the line if this line ends with a single plus or the next line
		// starts with a single plus (string concatenation)
		buffer = regex.substitute("s/([^+]\\+)[\\n\\r]+/$1/g",buffer);
		buffer = regex.substitute("s/[\\n\\r]+(\\+[^+])/$1/g",buffer);
		return buffer;
	}


    private Reader stripJSFile(String fileName, Map stripConfig, Perl5Util regex) throws Exception {
        String stripType = null;
        String obfuscationLevel = null;
        boolean obfuscatePrivateIdentifiers = false;

        boolean doXmlTransform = (stripConfig.get("doXmlTransform") != null);

        boolean stripLog = DataTools.getBoolean(stripConfig, "jsLogStripping");
        boolean rewriteAddMethods = DataTools.getBoolean(stripConfig, "rewriteAddMethods");
        boolean combineInternalMethods = DataTools.getBoolean(stripConfig, "combineInternalMethods");
        String globalsReporting = null;
        boolean captureCrashFrame = false;

        if (stripConfig != null) {
            DataTypeMap typedStripConfig = new DataTypeMap(stripConfig);
            stripType = (String)typedStripConfig.getString("jsStripping");
            Object explicitForceObfuscationSetting = (String)typedStripConfig.getString("forceObfuscation");
            String type = typedStripConfig.getString("type");
            // with forceObfuscation on, .js files are fully stripped and obfuscated unless
            // explicitly excluded or the file is a jsFileList / jsModule
            if (FileAssembler.forceObfuscation &&
                    !"false".equals(explicitForceObfuscationSetting) &&
                    fileName.endsWith(".js") &&
                    (type == null  || (!type.equals("jsFileList") && !type.equals("jsModule")))) stripType = "full";
            obfuscationLevel = (String) typedStripConfig.getString("jsObfuscation");
            if (FileAssembler.forceObfuscation &&
                    !"false".equals(explicitForceObfuscationSetting) &&
                    fileName.endsWith(".js") &&
                    (type == null  || (!type.equals("jsFileList") && !type.equals("jsModule")))) obfuscationLevel = "1";
            if (obfuscationLevel != null && !canObfuscate) {
                if (FileAssembler.forceObfuscation) throw new Exception("This package requires obfuscation.");
                else {
                    log.warn(fileName + " requests obfuscation level " + obfuscationLevel
                             + " - but this package is not capable of obfuscation - NOT OBFUSCATING");
                    obfuscationLevel = null;
                }
            }

            // globals reporting - done by the obfuscator
            globalsReporting = (String) typedStripConfig.getString("jsGlobalsReporting");
            if (globalsReporting != null && !canObfuscate){
                log.warn(fileName + " requests globals reporting - but this package is not capable of globals reporting - GLOBALS REPORTING OFF");
                globalsReporting = null;
            }

            captureCrashFrame = (!"prod".equals(devMode) &&
                                    typedStripConfig.getBoolean("captureCrashFrame", false));
            if (captureCrashFrame && !canObfuscate) {
                log.warn(fileName + " requests capture of crash frame reporting - but this package " +
                         "is not capable of capture crash frames - CAPTURE CRASH FRAME OFF");
                captureCrashFrame = false;
            }

            obfuscatePrivateIdentifiers = typedStripConfig.getBoolean("obfuscatePrivateIdentifiers", false);
            // forced obfuscation always includes private identifiers
            if (FileAssembler.forceObfuscation &&
                        !"false".equals(explicitForceObfuscationSetting)) obfuscatePrivateIdentifiers = true;
            if (obfuscatePrivateIdentifiers && !canObfuscate) {
                if (FileAssembler.forceObfuscation &&
                        !"false".equals(explicitForceObfuscationSetting))
                    throw new Exception("This package requires obfuscation");
                else {
                    log.warn(fileName + " requests private identifier obfuscation" +
                             " - but this package is not capable of obfuscation - NOT OBFUSCATING");
                    obfuscatePrivateIdentifiers = false;
                }
            }
            
            // jsGlobalsReporting / captureCrashFrame imply obfuscation at '0' (meaning no actual obfuscation, just ``globals reporting'') if no explicit level is set
            if ((globalsReporting != null || captureCrashFrame) &&
                 !(obfuscationLevel != null || (FileAssembler.forceObfuscation && !"false".equals(explicitForceObfuscationSetting)))) {
                obfuscationLevel = "0";
            }

            if (combineInternalMethods &&
                (!rewriteAddMethods || !obfuscatePrivateIdentifiers || obfuscationLevel == null || "0".equals(obfuscationLevel))) {
            	combineInternalMethods = false;
            	log.warn("combineInternalMethods disabled - requires local variable obfuscation, private identifier obfuscation " +
            			 "and rewriteAddMethods to enable");
            }

            // in sourceMode we return the file fully expanded, without any fancy minification or renaming
            if (FileAssembler.sourceMode && !(FileAssembler.forceObfuscation && !"false".equals(explicitForceObfuscationSetting))) {
                obfuscationLevel = null;
                rewriteAddMethods = false;
                combineInternalMethods = false;
                globalsReporting = null;
                stripLog = false;
                stripType = "none";
                captureCrashFrame = false;
            }
        }

        List stripTokens = getStripTokens(stripConfig, fileName);

        ISCFile origFile = new ISCFile(webRoot +'/' + fileName);

        Reader reader = null;
        // do any conversions specified by file extension here - ie, xml -> js
        if (doXmlTransform) {
            StringWriter out = new StringWriter();

            if(stripTokens!=null && stripTokens.size()>0){
                reader = origFile.getReader();
                // strip tokens before the transform
                IOUtil.copyCharacterStreams(reader, out);
                String buf = doStripTokens(out.toString(),stripTokens,regex);
                out = new StringWriter();
                XML.toJS(buf,out);
            }else{
                XML.toJS(origFile, out);
            }
            reader = new StringReader(out.toString());

        } else {
            reader = origFile.getReader();
        }

        if (stripType == null) {
        	log.debug("jsStripping is null, returning unmodified file");
        	return reader;
        }
            StringWriter bufferWriter = new StringWriter();

            IOUtil.copyCharacterStreams(reader, bufferWriter);
            reader.close();
            String buffer = bufferWriter.toString();
            log.debug("===== Processing " + origFile.getName() + " =====");

            int oldSize = buffer.length();
            
            long start = System.currentTimeMillis();
            // strip logging statements
            if (stripLog && obfuscator != null) {
                buffer = obfuscator.removeLogging(buffer);
            }

            // strip out debug code if we're not in debug mode
            if (!debugMode) {
                buffer = regex.substitute("s|//>DEBUG.*?//<DEBUG||sg", buffer);
            }

            buffer = doStripTokens(buffer, stripTokens, regex);

            // strip out "backCompat" blocks
            if ("full".equals(stripType) && backCompatDate != null) {
                buffer = stripBackCompat(buffer, backCompatDate);
            }

			if (obfuscator != null) {
				buffer = obfuscator.stripJSBuffer(fileName, buffer, stripConfig, stripType);
			}

            if (! stripType.equals("none")) {
            }

            // strip whitespace unless the stripType is none/debug, or if a real obfuscation level is set
            if ((!"none".equals(stripType) && !"debug".equals(stripType)) || (obfuscationLevel != null && !"0".equals(obfuscationLevel))) {
                // Handle removing whitespace and basic comments
                long stripStart = System.currentTimeMillis();
            	buffer = stripWhitespace(buffer, false);
                long stripTime = System.currentTimeMillis() - stripStart;
                Logger.timing.debug("Basic strip: " + stripTime + "ms");
            }

            if (!stripType.equals("debug") && (stripType.equals("full") || obfuscationLevel != null)) {
            	if (obfuscationLevel != null) {
                    int preOb = buffer.length();
	            	obfuscator.setObfuscationLevel(obfuscationLevel);
                    obfuscator.setCombineInternalMethods(combineInternalMethods);
                    obfuscator.setRewriteAddMethods(rewriteAddMethods);
                    obfuscator.setGlobalsReporting(globalsReporting);
                    obfuscator.setCaptureCrashFrame(captureCrashFrame);
			        buffer = obfuscator.obfuscate(buffer, origFile.getName());
                    log.debug("Obfuscated " + origFile.getName() + ": " + preOb + " -> " + buffer.length());
            	}

	            // strip out no obfuscate markers (obfuscator must strip out other comments)
	            buffer = regex.substitute("s#//\\!((DONT(OBFUSCATE|COMBINE))|(OBFUSCATEOK)).*$##mg", buffer);
            }

        	if (!stripType.equals("debug")) {
        		if (obfuscatePrivateIdentifiers) {

        			int preOb = buffer.length();
        			buffer = obfuscator.obfuscatePrivateIdentifiers(fileName, buffer);
                    log.debug("Obfuscated private identifiers " + origFile.getName() + ": " + preOb + " -> " + buffer.length());
        		}
        	}

            if (stripType.equals("full")) {
                // eat whitespace between a semicolon and a close brace, along with the semicolon
                buffer = regex.substitute("s|;\\s*}|}|g", buffer);
            } else if (!stripType.equals("none")) {
            }
            
            // wrap //!>Deferred ... //!<Deferred blocks in isc.defer(...)
            String deferredLoading = (String)stripConfig.get("deferredLoading");
            if("true".equals(deferredLoading)){
                log.warn("checking for Deferred code blocks");
                boolean codeWasDeferred = false;
                String pattern = "m|//\\!>Deferred[\\s\\r\\n](.*?)//\\!<Deferred|s";
                JSTranslater jsTrans = JSTranslater.instance();
                while(regex.match(pattern, buffer)){
                    codeWasDeferred = true;
                    String deferredCode = regex.group(1);
                    int deferStart = regex.beginOffset(0);
                    int deferEnd = regex.endOffset(0);
                    // pass the code as a JS string literal to isc.defer( ... )
                    buffer = buffer.substring(0, deferStart) + "isc.defer(" + jsTrans.toJS(deferredCode) + ");" + buffer.substring(deferEnd);
                }
                if(codeWasDeferred){
                    log.warn("code after deferrals:" + buffer);
                }
            }

            if (stripType.equals("full")) {
                // strip out any remaining //!>Deferred and //!<Deferred markers
                buffer = regex.substitute("s|//\\![<>]Deferred.*$||mg", buffer);
            }

            if(stripType.equals("full")){
                buffer = safeMinify(buffer, regex);
            }
            
            // finally convert any isc.__cr; to newlines
            buffer = regex.substitute("s/;isc\\.__cr;/\n/g",buffer);

            long totalTime = System.currentTimeMillis() - start;
            log.info("Stripped " + origFile.getName() + ": " + oldSize + " -> " + 
            	     buffer.length() + 
            	     " (" + (debugMode ? "keepDebug" : "stripDebug")
            	     + ", " + stripType +
            	     (stripLog ? ", stripLog" : "") +
            	     (obfuscatePrivateIdentifiers ? ", obfuscatePrivateIdents" : "") +
            	     ")" +
            	     " Total time: " + totalTime + "ms");
            
            String strippedFileName = getStrippedFileName(fileName);
            Writer out = (new ISCFile(strippedFileName)).getWriter();
            out.write(buffer);
            out.flush();
            out.close();
            return new StringReader(buffer);
    }

    /**
     * Removes whitespace and line comments from a JS buffer; on a final strip,
     * block comments are kept and adjacent string concatenations are merged.
     */
    private static String stripWhitespace(String buffer, boolean isFinalStrip) throws Exception {

        StringBuilder out = new StringBuilder(buffer.length());

        int pos = 0;
        final int TT_EOL = -1,
                  TT_COMMENT = -2,
                  TT_STRING = -3,
                  TT_NUMBER = -4,
                  TT_WORD = -5,
                  TT_REGEX = -6;

        int lastToken = TT_EOL;

        while (pos < buffer.length()) {
            char theChar = buffer.charAt(pos);
            switch (theChar) {
                case '\t':
                case ' ':
                    // keep only leading indentation, and drop it entirely on a final strip
                    if (!isFinalStrip && lastToken == TT_EOL) {
                        if (theChar == '\t') {
                            out.append("    ");
                        } else {
                            out.append(theChar);
                        }
                    }
                    pos++;
                    continue;

                case '\n':
                case '\r':
                    // eat whitespace that preceeds a newline or a carriage return
                    int out_length = out.length();                    
                    while (out_length>0){
                        char c = out.charAt(out_length-1);
                        if (c ==' ') {
                            //remove trailing whitespcae
                            out_length--;
                        }else{
                            break;
                        }
                    }
                    out.setLength(out_length);

                    if (lastToken != TT_EOL) {
                        out.append('\n');
                    }
                    pos++;
                    lastToken = TT_EOL;
                    continue;

                case '\'':
                case '"':
                    int end = matchString(buffer, pos);
                    if(isFinalStrip){
                        // if this string follows a "+" that follows a string with the same quote,
                        // merge the two literals by dropping the closing quote, the plus and this opening quote
                        boolean stringPlus = false;
                        out_length = out.length();

                        while (out_length>0){
                            char c = out.charAt(out_length-1);
                            if(stringPlus && c == theChar){
                                // "z" + "y" -> "zy"
                                pos++;
                                out.setLength(out_length-1);
                                break;
                            }else if (!stringPlus && c == '+'){
                                stringPlus = true;
                            } else if(c!=' ' && c!='\n'){
                                // anything other than whitespace - nothing to merge
                                break;
                            }
                            out_length--;
                        }
                    }
                    out.append(buffer, pos, end);
                    pos = end;
                    lastToken = TT_STRING;
                    continue;

                case '/':
                    // this could be a regex, a "/" operator or a comment.

                    // / followed by / is a single-line comment
                    if (buffer.charAt(pos+1) == '/') { // // comment
                        end = findEOL(buffer, pos+2);
                        if (!isFinalStrip && buffer.charAt(pos+2) == '!' && end > pos + 5) {
                            String restOfLine = buffer.substring(pos+4,end);
                            // preserve specific special comments for later processing 
                            if (restOfLine.startsWith("Deferred") || restOfLine.startsWith("ONTOBFUSCATE") || 
                                    restOfLine.startsWith("ONTCOMBINE") || restOfLine.startsWith("BFUSCATEOK") )
                            {
                                out.append(buffer, pos, end);
                                out.append('\n');
                            
                                pos = end;
                                lastToken = TT_EOL;
                                continue;
                            }
                        }

                        // eat any whitespace that prepends the comment.
                        out_length = out.length();
                        while (out_length>0){
                            char c = out.charAt(out_length-1);
                            if (c ==' ') {
                                //remove trailing whitespcae
                                out_length--;
                            }else{
                                break;
                            }
                        }
                        out.setLength(out_length);
                        if( lastToken != TT_EOL ) {
                            out.append('\n');
                        }
                        pos = end;
                        lastToken = TT_EOL;
                        continue;
                    } else if (buffer.charAt(pos+1) == '*') { // /* comment
                        // block comments are dropped, except on a final strip where they are kept
                        end = buffer.indexOf("*/", pos+2)+2;
                        if(isFinalStrip){
                            out.append(buffer,pos,end);
                            out.append('\n');
                        }
                        pos = end;
                        continue;
                    }

                    boolean definitelyNotRegex = false;

                    if (lastToken == TT_EOL) {
                        // look back past line breaks and spaces for the previous character
                        int c = lastToken;
                        for (end = pos - 2; end > 0; end--) {
                            c = buffer.charAt(end);
                            if ( c != 10 && c != 13 && c!= 32) break;
                        }

                        if ((48 <= c && c <= 57) || c == 41 || c == 93) { // digit | ) | ]
                            // then this is a / signifying division
                            definitelyNotRegex = true;
                            // join the division back onto the previous line

                            out_length = out.length();                            
                            while (out_length>0){
                                c = out.charAt(out_length-1);
                                if (c ==10 || c == 13 || c ==' ') {
                                    //remove trailing whitespcae
                                    out_length--;
                                }else{
                                    break;
                                }
                            }
                            out.setLength(out_length);                            
                        }
                    } else {
                        // after a word, number, ) or ] this is division, not a regex
                        definitelyNotRegex = lastToken == TT_WORD || lastToken == TT_NUMBER || lastToken == 41 || lastToken == 93;
                    }

                    if (definitelyNotRegex) {
                        out.append(theChar);
                        pos ++;
                        lastToken = theChar;
                        continue;
                    }

                    end = matchString(buffer, pos);

                    if (end == -1) {
                        // no string match - just output the /
                        out.append(theChar);
                        pos ++;
                        lastToken = theChar;
                        continue;
                    }
                    
                    // if we get here, we've matched as a regex. 
                    // suck out everything in pos..end and append it
                    out.append(buffer, pos, end);
                    pos = end;
                    lastToken = TT_REGEX;
                    continue;
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    if (lastToken == TT_WORD) {
                        out.append(' ');
                    }
                    out.append(theChar);
                    lastToken = TT_NUMBER;
                    pos ++;
                    continue;
                default:
                    if (Character.isJavaIdentifierStart(theChar)) {
                        String id = grabIdentifier(buffer, pos);
                        // if this is back to back with another word, separate them
                        if (lastToken == TT_WORD) {
                            // add the space
                            out.append(' ');
                        }
                        lastToken = TT_WORD;
                        out.append(id);
                        pos += id.length();
                        continue;
                    }

                    // if we get all the way here, assume it's a bare character

                    out.append(theChar);
                    lastToken = theChar;
                    pos ++;
                    continue;
            }
        }
        return out.toString();
    }

	// Return list of files in $files that are newer than timestamp.  Note that regardless
	// of this list, we'll always need to check file existence when actually scanning files.
	public static List filesNewerThan(long timestamp, List files) throws IOException {
        List newerFiles = new ArrayList();
        Iterator e = files.iterator();
        while (e.hasNext()) {
            String fileName = (String) e.next();
            ISCFile checkFile = new ISCFile(fileName);
            if (!checkFile.exists()) {
                log.warning("filesNewerThan(): file " + fileName + " doesn't exist, ignoring");
                continue;
            }
            if (checkFile.lastModified() > timestamp) {
                newerFiles.add(fileName);
            }
        }
        return newerFiles;
    }

    public String getStrippedFileName(String fileName) throws Exception {
        ISCFile file = new ISCFile(getCacheDir() + "/stripped/" + fileName);

        // make the parent directory if necessary
        ISCFile parentDir = new ISCFile(file.getParent());
        if (!parentDir.isDirectory()) parentDir.mkdirs();

        return file.getPath();
    }



    // Returns the strip tokens to apply to this file
    private List getStripTokens(Map stripConfig, String fileName) throws Exception {
        List stripTokens = new ArrayList();
        stripTokens.addAll(stripTokenDefaults);
        Object obj = stripConfig.get("stripTokens");
        if(obj != null){
            if(obj instanceof List){
                stripTokens.addAll((List)obj);
            }else if(obj instanceof Map){
                DataTypeMap stripTokenConfig = new DataTypeMap((Map)obj);
                Iterator i = stripTokenConfig.keySet().iterator();
                while(i.hasNext()){
                    String token = (String)i.next();
                    Boolean includeToken = stripTokenConfig.getBoolean(token);
                    if(includeToken==null){
                        throw new Exception("Unrecognized value '"+ stripTokenConfig.get(token).toString() +"' for stripToken '" +
                                               token + "' in stripConfig for filename: " + fileName);
                    }else if(includeToken.booleanValue()){
                        stripTokens.add(token);
                    }else{
                        stripTokens.remove(token);
                    }
                }
            }else{
                throw new Exception("Unsupported stripTokens type: " + obj.getClass().getName() + " in stripConfig for filename: " + fileName);
            }
        }

        // always add the dev and prod strip tokens
        stripTokens.addAll(devStripTokens);
        stripTokens.addAll(prodStripTokens);
        return stripTokens;
    }

    private static String doStripTokens(String buffer, List stripTokens, Perl5Util regex)
            throws Exception{
        if(stripTokens!=null){
            Iterator i = stripTokens.iterator();
            while(i.hasNext()){
                String token = (String)i.next();
                buffer = regex.substitute(
                    "s|//>" + token + "[\\s\\r\\n]" + // this \\s matches a linefeed
                    "(.*?)//" + "<" + token + "|" +
                    "|sg", buffer);
            }
        }
        return buffer;
    }

    public static String stripBackCompat(String buffer, Date backCompatDate) throws Exception {
        if (backCompatDate == null) return buffer;

        Perl5Util regex = new Perl5Util();
        Writer out = new StringWriter();

        while(regex.match("m|//>!BackCompat\\s+([\\d\\.]+)?|", buffer)) {
            out.write(regex.preMatch());
            boolean doStrip = true;
            // no date given: warn and keep the block
            if (regex.group(1) == null) {
                log.warn("No date provided for BackCompat token");
                doStrip = false;
            } else {
                try {
                    Date parsedDate = sdf.parse(regex.group(1));
                    // if backCompatDate is earlier or equal to the parsedDate then DONT strip it.
                    if (backCompatDate.compareTo(parsedDate) <= 0) {
                        // not strip it
                        doStrip = false;
                    }
                } catch (ParseException e) {
                    log.warn("Invalid date provided for BackCompat token");
                    doStrip = false;
                }
            }
            // First deal with finding the match and moving the buffer forward:
            String token = regex.group(0);
            buffer = regex.postMatch();
            // if there's an end tag and we want to strip, skip everything up to it
            if (doStrip) {
                if (regex.match("m|//<!BackCompat|", buffer)) {
                    buffer = regex.postMatch();
                } else {
                    log.warn("Closing tag not found for BackCompat token");
                    out.write(token);
                }
            } else {
                out.write(token);
            }
        }
        out.write(buffer);
        return out.toString();
    }

    /** Matches a single 'this is a string' or "this is a string" or /this is a regex/
	 * @param text The text to search
	 * @param startPos The position of the quote or slash character
	 * @return The position just after the matched string or regex, -1 if a line break
	 * comes before the terminator, or the text length if the end is reached first.
	 */
    public static int matchString(String text, int startPos){
        char quoteChar = text.charAt(startPos++);
        while(startPos < text.length()){
            char theChar = text.charAt(startPos);
            if(theChar == '\n' || theChar == '\r'){
                // no terminator - no string literal match to the ' "
                return -1;
            }else if(theChar == quoteChar){
                return startPos+1;
            }else if (theChar == '\\'){
                startPos++;
            }
            startPos++;
        }
        // unterminated string literal
        return text.length();
    }

    /** Find the next place in text that contains a single or double quote
	 * @param text The text to search
	 * @param pos Start position
	 * @return The position of the next single or double quote, or the last index if not found
	 */
    public static int findStringStart(String text, int pos){
        int singleIndex = text.indexOf('\'', pos);
        int doubleIndex = text.indexOf('"', pos);
        if(singleIndex == -1){
            singleIndex = text.length()-1;
        }
        if(doubleIndex == -1){
            doubleIndex = text.length()-1;
        }
        return Math.min(singleIndex, doubleIndex);
    }

    public static int matchExpression(String text, int startPos){
        char theChar;
        while (startPos < text.length()) {
            startPos = skipStringsAndComments(text, startPos);
            if (startPos >= text.length()) {
                // reached end of text
                return -1;
            }
            theChar = text.charAt(startPos);
            switch(theChar){
              case '(':
                startPos = matchNested(text, startPos, '(', ')');
                break;
              case '[':
                startPos = matchNested(text, startPos, '[', ']');
                break;
              case '{':
                startPos = matchNested(text, startPos, '{', '}');
                break;
              case ';':
              case ',':
                return startPos+1;
              default:
                startPos++;
                break;
            }
        }
        return startPos;
    }

    /**
	 * Returns the position just after the matchEnd that closes the nesting
	 * opened at startPos, or -1 if none is found.
	 */
    public static int matchNested(String text, int startPos, char matchStart,
                                    char matchEnd){
        int matchCount = 0;
        while (startPos < text.length()) {
            startPos = skipStringsAndComments(text, startPos);
            if (startPos >= text.length()) {
                // reached end of text
                return -1;
            }
            char theChar = text.charAt(startPos++);
            if (theChar == matchEnd) {
                if (--matchCount == 0) {
                    return startPos;
                }
            } else if (theChar == matchStart) {
                matchCount++;
            }
        }
        return -1;
    }

    /** Return index of first preceeding char in string that is not whitespace,
	 * or -1 if entirely whitespace and BOF is reached.
	 * @param text The text to process
	 * @param pos The start position
	 * @return The position of the match or -1 if not found.
	 */
    public static int matchWhiteSpaceBefore(String text, int pos){
        for (int i = pos-1; i >= 0; i--) {
            char theChar = text.charAt(i);
            if(" \t\r\n".indexOf(theChar) == -1){
                return i;
            }
        }
        return -1;
    }

    /** Return index of the first char at or after pos that is not whitespace
	 * (space, tab, \r or \n), or -1 if none is found.
	 *
	 * @param text The text to process
	 * @param pos The start position
	 * @return The position of the match or -1 if not found.
	 */
    public static int matchWhiteSpaceAfter(String text, int pos){
        for (int i = pos; i < text.length(); i++) {
            char theChar = text.charAt(i);
            if(" \t\r\n".indexOf(theChar) == -1){
                return i;
            }
        }
        return -1;
    }


    public static int matchNoLineTerminatorWhiteSpaceAfter(
            String text, int pos){
        if (pos < text.length()) {
            Matcher matcher = NO_LINE_TERMINATOR_WHITE_SPACE_PATTERN.matcher(
                    text.substring(pos));
            if (matcher.lookingAt()) {
                return pos + matcher.end();
            }
            else {
                return pos;
            }
        }
        else {
            return -1;
        }
    }

    /**
     * Like matchWhiteSpaceAfter(String text, int pos), except this takes into
     * account block and line comments.
     */
    public static int matchWhiteSpaceAfter2(String text, int pos){
        if (pos < text.length()) {
            Matcher matcher = WHITE_SPACE_PATTERN.matcher(text.substring(pos));
            if (matcher.lookingAt()) {
                return pos + matcher.end();
            }
            else {
                return pos;
            }
        }
        else {
            return -1;
        }
    }

    static final String LINE_COMMENT = "m|//[^\\r\\n]*|";
    static final String BLOCK_COMMENT = "m|/\\*|";
    static final String STRING_START = "m|['\"]|";
    static final PrintStream err = System.err;
    public static boolean indexIsActiveCode(String text, int index){
        // get the line this index is on, then ramp up until we either reach the index without hitting a
        // string or comment - thereby finding actual code - or reach the index after hitting a comment,
        // thereby discovering that the index is within a comment
        int lineStart = findLastEOL(text, index),
            eol = findEOL(text, index),
            currentPos = lineStart,
            newPos = -1;
        while(currentPos<eol){
            if(currentPos == index){
                return true;
            }
            // jump past a comment or string
            newPos = skipStringsAndComments(text, currentPos);
            if(newPos>currentPos){
                currentPos = newPos;
                if(currentPos>index){
                    // we got past index - so the index is within a string or comment
                    return false;
                }
            }else{
                // re scan
                currentPos++;
            }
        }
        log.warn("error in indexIsActiveCode");
        return true;
    }
    /**
     * Look for an identifier in a block of text starting at the given position.
     * The identifier must be a whole identifier, not part of a longer one, and
     * not within a string or comment.
     * <p>
     * Returns the position of the first identifier that matches the target
     * identifier, or -1.
     */
    public static int findIdentifier(String identifier, String text,
                                     int startPos) throws Exception{
        int candidateIndex,
            currentPos = startPos;

        while (currentPos < text.length()) {
            candidateIndex = text.indexOf(identifier, currentPos);
            if(candidateIndex==-1){
                return -1;
            }
            // skip any block comments that start before the candidate
            int commentIndex;
            while(currentPos < candidateIndex && (commentIndex = text.substring(currentPos, candidateIndex).indexOf("/*")) != -1){
                if(!indexIsActiveCode(text.substring(currentPos, candidateIndex), commentIndex)){
                    if (log.isDebugEnabled()) {
                        log.debug("ignoring block comment start within string, line is: " +
                                  lineAroundIndex(text.substring(currentPos, candidateIndex), commentIndex));
                    }
                    currentPos+=commentIndex+2;
                    continue;
                }else{
                    if (log.isDebugEnabled()) {
                        log.debug("found block comment start, line is: " +
                                  lineAroundIndex(text.substring(currentPos, candidateIndex), commentIndex));
                    }
                    currentPos = skipStringsAndComments(text, currentPos + commentIndex);
                    if(currentPos >= text.length()){
                        // unterminated block comment - warning already issued 
                        return -1;
                    }
                }
            }

            if(currentPos> candidateIndex){
                // a block comment skipped past the hit - search again from here
                continue;
            }

            // scan the identifiers on the candidate's line (but not before startPos),
            // skipping strings and comments, and return the first exact match
            int lineStart = findLastEOL(text, candidateIndex);
            currentPos = Math.max(lineStart, startPos);
            int eol = findEOL(text, candidateIndex);
            while(currentPos < eol){
                currentPos = findNextIdentifierStart(text, currentPos);
                if(currentPos == -1){
                    return -1;
                }
                String candidate = grabIdentifier(text, currentPos);
                if(candidate.equals(identifier)){
                    return currentPos;
                }
                currentPos+=candidate.length();
            }
        }
        return -1;
    }

    /** Find the next identifier in the passed string, starting at the passed
	 * position.  If none is found, return -1.
	 */
    public static int findNextIdentifierStart(String text, int startPos){
        char theChar;
        while (startPos < text.length()) {
            startPos = skipStringsAndComments(text, startPos);
            if (startPos >= text.length()) {
                return -1;
            }
            theChar = text.charAt(startPos);
            if(JSTranslater.isJSIdentifierStart(theChar)){
                return startPos;
            }
            startPos++;
        }
        return -1;
    }

    /**
     * Return the full identifier that starts at startPos.
     */
    public static String grabIdentifier(String text, int startPos) throws Exception{
        char theChar = text.charAt(startPos);
        // The passed string does not start with a character that is legal
        // for a JS identifier
        if(!JSTranslater.isJSIdentifierStart(theChar)){
            throw new Exception("not at the start of an identifier");
        }

        int endPos = startPos;
        while(++endPos<text.length()){
            theChar = text.charAt(endPos);
            if(!JSTranslater.isJSIdentifierPart(theChar)){
                // endPos is now on the first char after the identifier
                break;
            }
        }
        return text.substring(startPos, endPos);
    }

    static String grabIdentifierBefore(String text, int startPos)
            throws Exception{
        char theChar = text.charAt(startPos);
        // The passed string does not start with a character that is legal
        // for a JS identifier
        if(!Character.isJavaIdentifierPart(theChar)){
            throw new Exception("not on a legal identifier char");
        }

        int endPos = startPos;
        while(endPos-->0){
            theChar = text.charAt(endPos);
            if(!Character.isJavaIdentifierPart(theChar)){
                // endPos is now on the first char before the identifier
                break;
            }
        }
        return text.substring(endPos + 1, startPos + 1);
    }

    /**
	 * If a quote or slash is found at startPos, tries to skip past a string constant,
	 * regular expression or comment, and if it does so, returns the position immediately
	 * after it, otherwise, just returns startPos.  If EOF is reached without finding
	 * a terminator, gives up and returns text.length().
	 * */
    static int skipStringsAndComments(String text, int startPos){
        int end;
        char theChar;
        while (true) {
            if (startPos >= text.length()) {
                break;
            }
            try{
                theChar = text.charAt(startPos);
            }catch(StringIndexOutOfBoundsException e){
                if(text.length()>200){
                    text = text.substring(0,200) + "....";
                }
                log.error("String index out of bounds for position: " + startPos + " while parsing text: " + text);
                throw e;
            }
            if(theChar == '"' || theChar == '\''){
                end = matchString(text, startPos);
                startPos = end;
                continue;
            }

            if (theChar == '/') {
                // / operator, regex start or //style comment
                if (text.charAt(startPos+1) == '/') {
                    end = findEOL(text, startPos+2);
                    startPos = end;
                    continue;
                } else if (text.charAt(startPos+1) == '*') {
                    int closeComment = text.indexOf("*/", startPos + 2);
                    if(closeComment==-1){
                        log.warn("unterminated block comment, starting in line: " + 
                            lineAroundIndex(text, startPos));
                        return text.length();
                    }
                    end = closeComment + 2;
                    startPos = end;
                    continue;
                } else {
                    int lastToken = matchWhiteSpaceBefore(text, startPos);
                    if (lastToken == -1) {
                        end = matchString(text, startPos);
                        startPos = end;
                        continue;
                    } else if (Character.isJavaIdentifierPart(text.charAt(lastToken))
                               || text.charAt(lastToken) == ')'
                               || text.charAt(lastToken) == ']')
                    {
                        // preceded by ) or ] or an identifier - means we've hit
                        // division
                        return startPos;
                    }
                    else {
                        end = matchString(text, startPos);
                        startPos = end;
                        continue;
                    }
                }
            } else
                break;
        }
        return startPos;
    }

    /**
     * Return the position in string for the end of the line that this character
     * is on:  this will be the position of the first \n or \r, or the text length
     */
    public static int findEOL(String text, int startPos){
        char theChar;
        int pos = startPos;
        while(pos < text.length()){
            theChar = text.charAt(pos);
            if (theChar == '\r' || theChar == '\n') {
                return pos;
            }
            pos++;
        }
        return pos;
    }
    
    /**
     * Return the position of the last EOL before a position, or index 0
     */
    public static int findLastEOL(String text, int startPos){
        char theChar;
        int pos = startPos;
        while(pos >= 0){
            theChar = text.charAt(pos);
            if (theChar == '\r' || theChar == '\n') {
                return pos;
            }
            pos--;
        }
        return 0;
    }
    
    public static String lineAroundIndex(String text, int index){
        return text.substring(findLastEOL(text, index), findEOL(text, index));
    }
    public static String lineBeforeIndex(String text, int index){
        return text.substring(findLastEOL(text, index), index);
    }



    static int matchInCode(String pattern, String script) throws Exception{
        return matchInCode(pattern, script, 0);
    }

    /** Returns the position within the passed string of the first match against
	 * the passed pattern that is not within a string or comment.
	 * @throws Exception
	 */
    static int matchInCode(String pattern, String text, int startPos)
            throws Exception{
        Perl5Util regex = new Perl5Util();
        String matchType;
        int lineCommentEnd;

        while (startPos < text.length()) {
            lineCommentEnd = 0;
            matchType = null;
            int earliestMatch = text.length();

            if (regex.match(STRING_START, text.substring(startPos))) {
                if (startPos + regex.beginOffset(0) < earliestMatch) {
                    matchType = "STRING_START";
                    earliestMatch = startPos + regex.beginOffset(0);
                }
            }
            if (regex.match(LINE_COMMENT, text.substring(startPos))) {
                if (startPos + regex.beginOffset(0) < earliestMatch) {
                    matchType = "LINE_COMMENT";
                    lineCommentEnd = startPos + regex.endOffset(0);
                    earliestMatch = startPos + regex.beginOffset(0);
                }
            }
            if (regex.match(BLOCK_COMMENT, text.substring(startPos))) {
                if (startPos + regex.beginOffset(0) < earliestMatch) {
                    matchType = "BLOCK_COMMENT";
                    earliestMatch = startPos + regex.beginOffset(0);
                }
            }
            if (regex.match(pattern, text.substring(startPos,
                                                    earliestMatch))) {
                return startPos + regex.beginOffset(0);
            }
            else {
                // no strings or comments left
                if (earliestMatch == text.length()) {
                    return -1;
                }
            }
            if (matchType.equals("STRING_START")) {
                startPos = matchString(text, earliestMatch);
            }
            else if (matchType.equals("LINE_COMMENT")) {
                startPos = lineCommentEnd;
            }
            else if (matchType.equals("BLOCK_COMMENT")) {
                startPos = text.indexOf("*/", earliestMatch + 2) + 2;
            }
        }
        return -1;
    }

    public void generateIdentifierStats() throws Exception{
        String virtualPath = "/isomorphic/system/Isomorphic_SmartClient.js";
        ISCSystem.execute("clearAssemblyCache").waitFor();

        Map assemblyData = getAssemblyData(virtualPath);
        List components = (List)assemblyData.get("components");
        Iterator i = components.iterator();
        while(i.hasNext()){
            Map component = (Map)i.next();
            if("isomorphic/system/Isomorphic_SmartClient.js".equals(component.get("fileName"))){
                component.put("obfuscatePrivateIdentifiers", "true");
                component.put("jsObfuscation", "1");

            }
        }
        configure(virtualPath, assemblyData, true);
        if(obfuscator != null){
            obfuscator.setReportPrivateIdentifierStats(true);
        }
        log.warn(assemble());
    }

    public void addConfigFile(String configFile){
        if(configFiles ==null){
            configFiles = new ArrayList();
        }
        if(!configFiles.contains(configFile)){
            configFiles.add(configFile);
        }

    }

    public static void main(String[] args) throws Exception{
        ISCInit.go(FileAssembler.class.getName());
        CommandLineParser parser = new PosixParser();
        String cmdLineSyntax =
        "FileAssembler [options]";
        Options options = new Options();
        options.addOption("h", "help", false, "Show usage message and exit");
        OptionBuilder.withLongOpt("config");
        OptionBuilder.withDescription("Use configuration file (default is $webRoot/fileAssembly.xml). You may specify more than one config file - in that case the configs will be merged (last config wins for URI conflicts).");
        OptionBuilder.hasArgs();
        OptionBuilder.withArgName("file");
        OptionBuilder.withValueSeparator(' ');
        options.addOption(OptionBuilder.create('c'));
        OptionBuilder.withLongOpt("webRoot");
        OptionBuilder.withDescription("webRoot directory (default is defined in config) - the webRoot dir is used as the base dir for relative file reference in the fileAssembly config");
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        OptionBuilder.withArgName("dir");
        options.addOption(OptionBuilder.create('w'));
        OptionBuilder.withLongOpt("outputDir");
        OptionBuilder.withDescription("output directory (default is $webRoot/isomorphicCache");
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        OptionBuilder.withArgName("dir");
        options.addOption(OptionBuilder.create('o'));



        if(devenv){
 // following options only appropriate/available on dev env

            options.addOption("d", "debug", false,
                              "Include debug code (default is false).");
            options.addOption("n", "nodebug", false,
                              "Do not include debug code (default is true),");
            options.addOption("f", "forceObfuscation", false,
                              "Force obfuscation of component files.");
            options.addOption("x", "sourceMode", false,
                              "Source mode - no obfuscation, or transforms, just token stripping.");

            OptionBuilder.withLongOpt("symbolTableFile");
            OptionBuilder.withDescription("Override for symbol table location.");
            OptionBuilder.hasArg();
            OptionBuilder.withValueSeparator(' ');
            OptionBuilder.withArgName("file");
            options.addOption(OptionBuilder.create("y"));

            OptionBuilder.withLongOpt("stripTokens");
            OptionBuilder.withDescription("comma-separated (with no whitespaces) list of tokens to strip (defaults to config property fileAssembly.stripTokenDefaults)");
            OptionBuilder.hasArg();
            OptionBuilder.withValueSeparator(' ');
            OptionBuilder.withArgName("tokenList");
            options.addOption(OptionBuilder.create('s'));

        }

        boolean debugMode = config.getBoolean("debug", false);
        FileAssembler fa = new FileAssembler();
        CommandLine line = parser.parse(options, args);
        if(line.hasOption("d") && line.hasOption("n")){
            throw new Exception("only one of -n or -d may be specified");
        }
        if(devenv && line.hasOption("d")){
            debugMode = true;
        }
        if(devenv && line.hasOption("n")){
            debugMode = false;
        }
        if(devenv && line.hasOption("f")){
            forceObfuscation = true;
        }
        if(devenv && line.hasOption("x")){
            sourceMode = true;
        }
        if (line.hasOption("h")) {
            outputHelp(cmdLineSyntax, options);
            System.exit(0);
        }

        if(line.hasOption("w")){
            webRoot = line.getOptionValue("w");
            config.put("webRoot", webRoot);
            if(fa.obfuscator != null){
                fa.obfuscator.setWebRoot(webRoot);
            }
        }
        if(line.hasOption("y")){
            String symbolTableFile = line.getOptionValue("y");
            if(fa.obfuscator != null){
                fa.obfuscator.setSymbolTableFile(symbolTableFile);
            }
        }

        // validate this is an actual, readable directory; containerIO paths
        // are not supported from the command line
        String errorPrefix = "Specified webRoot '" + webRoot + "' ";

        if (DataTools.isContainerIOPath(webRoot)) throw new Exception(errorPrefix + "relies on containerIO - this is not supported from the command line.");

        ISCFile file = new ISCFile(webRoot);
        if(!file.exists()){
            throw new Exception(errorPrefix + "does not exist");
        }
        if (!file.isDirectory()){
            throw new Exception(errorPrefix + "is not a directory");
        }
        if(!file.canRead()){
            throw new Exception(errorPrefix + "is not readable");
        }
        log.info("Using webRoot: " + webRoot);

        if(line.hasOption("c")){
        	fa.configFiles = DataTools.arrayToList(line.getOptionValues("c"));
            for(Iterator i = fa.configFiles.iterator();i.hasNext();){
                // verify existence and readability
                String configFile = (String)i.next();

                if(checkConfigFile(configFile)==null){
                    throw new Exception("Specified configFile: " + configFile + " does not exist");
                }
            }
        }

        if(line.hasOption("o")){
            fa.cacheDir = line.getOptionValue("o");

            // validate existence and read/writability; a missing dir is auto-created
            file = new ISCFile(fa.cacheDir);
            errorPrefix = "Specified outputDir '" + fa.cacheDir + "' ";


            if (file.exists()) {
                if (!file.isDirectory()){
                    throw new Exception(errorPrefix + "is not a directory");
                }
                if(!file.canRead()){
                    throw new Exception(errorPrefix + "is not readable");
                }
                if(!file.canWrite()){
                    throw new Exception(errorPrefix + "is not writeable");
                }
            }
            else {   // autocreate
                log.info(errorPrefix + "does not exist - attempting to auto-create.");
                fa.getCacheDir();
            }

        }


        if(devenv && line.hasOption("s")){
            String tokenList = line.getOptionValue("s");
            stripTokenDefaults = DataTools.simpleSplit(tokenList,",");
        }

        for (Iterator e = fa.getAssemblyInstructions().keySet().iterator();
             e.hasNext();) {
            String fileName = (String) e.next();
            System.out.println("Assembling " + fileName);
            try{
                fa.assembleFile(fileName,debugMode);
            }catch(Exception ee){
                log.error("Top level exception assembling file '" + fileName, ee);
                throw ee;
            }
        }
    }

    public static void outputHelp( String cmdLineSyntax, Options options )
    {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(cmdLineSyntax, "", options, "");
    }

    // Returns canonicalized path of config file, if it exists, else null.
    protected static String checkConfigFile(String configFile) throws Exception {

        // protect against foo/bar/../wiffle
        configFile = ISCFile.canonicalizePath(configFile);
        if(DataTools.pathIsRelative(configFile)){
            configFile = ISCFile.canonicalizePath(config.getString("webRoot") + "/" + configFile);
        }
        ISCFile file = new ISCFile(configFile);
        String errorPrefix = "Specified config file '" + configFile + "' ";
        if(!file.exists()){
            return null;
        }
        if (file.isDirectory()){
            throw new Exception(errorPrefix + "exist, but is a directory");
        }
        if(!file.canRead()){
            throw new Exception(errorPrefix + "exists, but is not readable");
        }
        return configFile;
    }
}
