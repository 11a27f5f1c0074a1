package com.belvenix.interfaces;

/**
 * A class whose working instance is handed out by staticInstance() rather than by its constructor;
 * InterfaceProvider asks for it.
 */
public interface IInstanceSingleton {

    public Object staticInstance() throws Exception;
}
