package com.belvenix.interfaces;

import java.util.Map;

/**
 * Optional plug-in that strips and obfuscates JavaScript for FileAssembler, loaded through
 * InterfaceProvider.load("IObfuscator") when InterfaceProvider.exists("IObfuscator"); without one
 * FileAssembler assembles files unobfuscated.
 */
public interface IObfuscator {

    /**
     * The short identifiers found so far, keyed by identifier.
     */
    public Map getShortIdentifiers();

    /**
     * The buffer with its logging calls removed.
     */
    public String removeLogging(String buffer) throws Exception;

    /**
     * The buffer of fileName stripped as stripType ("none", "debug", "full", ...) asks, with the
     * file's strip settings.
     */
    public String stripJSBuffer(String fileName, String buffer, Map stripConfig, String stripType) throws Exception;

    public void setObfuscationLevel(String obfuscationLevel);

    public void setCombineInternalMethods(boolean combineInternalMethods);

    public void setRewriteAddMethods(boolean rewriteAddMethods);

    /**
     * How globals defined by the code are reported, or null for no report.
     */
    public void setGlobalsReporting(String globalsReporting);

    public void setCaptureCrashFrame(boolean captureCrashFrame);

    /**
     * The buffer obfuscated at the level set; name is the file's name for messages.
     */
    public String obfuscate(String buffer, String name) throws Exception;

    /**
     * The buffer of fileName with its private identifiers renamed.
     */
    public String obfuscatePrivateIdentifiers(String fileName, String buffer) throws Exception;

    public void setReportPrivateIdentifierStats(boolean reportPrivateIdentifierStats);

    public void setWebRoot(String webRoot);

    /**
     * The file that holds the table of identifiers and their short names.
     */
    public void setSymbolTableFile(String symbolTableFile);
}
