package com.belvenix.util;

/**
 * Something ISCSystem can run: it supplies the command line.
 */
public interface IExecutable {

    public String getCommand();
}
