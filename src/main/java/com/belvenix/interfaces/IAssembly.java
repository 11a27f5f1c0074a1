package com.belvenix.interfaces;

import java.util.List;
import java.util.Map;

/**
 * The JS bundle service (FileAssembler): builds the files registered under virtual paths in the
 * fileAssembly config into the cache directory and returns the built file's path.
 */
public interface IAssembly {

    /**
     * The path of the built file for virtualPath, or null when the path is not registered.
     */
    public String assembleFile(String virtualPath) throws Exception;

    /**
     * As assembleFile(virtualPath), with or without the debug code.
     */
    public String assembleFile(String virtualPath, boolean debug) throws Exception;

    /**
     * Builds a "ds", "app", "ui" or "xmlFile" component as /virtualXML/....js and returns its path.
     */
    public String assembleVirtualComponent(String type, String name) throws Exception;

    public Map getAssemblyConfig() throws Exception;

    public List getRegisteredURLs() throws Exception;

    public boolean pathIsRegistered(String virtualPath) throws Exception;

    public void registerAssemblyData(String virtualPath, Map assemblyData) throws Exception;

    public String getCacheDir() throws Exception;

    public void addConfigFile(String configFile);

    public void setAssembleInMemory(boolean assembleInMemory);
}
