package com.belvenix.assembly;

import java.util.Map;

/**
 * One piece of an assembled file (see FileAssembler): a file, a list of JS files, an XML file
 * turned into JS, or a custom type loaded by class name and set up through init().
 */
public interface Component {

    /**
     * Sets up a component created by class name from its block of the fileAssembly config.
     */
    public void init(Map componentData) throws Exception;

    /**
     * Whether nothing this component is built from changed after the given time (ms).
     */
    public boolean upToDate(long timestamp) throws Exception;

    /**
     * The component's text: a String, a Reader, or a List of those.
     */
    public Object getOutput() throws Exception;
}
