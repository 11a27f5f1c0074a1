/*
 * Implements the compression interface without doing any compression: every compress and stream
 * method logs a warning that names InterfaceProvider.load("ICompression") and returns null. Only
 * staticInstance yields an object, building a new com.belvenix.servlet.Compression on each call.
 */
package com.belvenix.compression;

import com.belvenix.interfaces.ICompression;
import com.belvenix.interfaces.IInstanceSingleton;
import com.belvenix.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Compression implements ICompression, IInstanceSingleton {

    /**
     * One static logger serves all instances; this class uses it only to emit the redirect
     * warnings.
     */
    private static Logger log = new Logger(Compression.class.getName());

    public Compression() {
    }

    /**
     * The wrapBuf argument and the mimeType or addPadding option are ignored, so callers of any
     * overload receive null and must check for it before writing or reading.
     */
    public ByteArrayOutputStream compressBuffer(ByteArrayOutputStream wrapBuf, String mimeType) throws Exception {
        log.warn("Use InterfaceProvider.load(\"ICompression\") to get an instance of Compression class");
        return null;
    }

    public ByteArrayOutputStream compressBuffer(ByteArrayOutputStream wrapBuf, boolean addPadding)
            throws Exception {
        log.warn("Use InterfaceProvider.load(\"ICompression\") to get an instance of Compression class");
        return null;
    }

    public ByteArrayOutputStream compressBuffer(byte[] wrapBuf, String mimeType) throws Exception {
        log.warn("Use InterfaceProvider.load(\"ICompression\") to get an instance of Compression class");
        return null;
    }

    public ByteArrayOutputStream compressBuffer(byte[] wrapBuf, boolean addPadding)
            throws Exception {
        log.warn("Use InterfaceProvider.load(\"ICompression\") to get an instance of Compression class");
        return null;
    }

    public ByteArrayOutputStream compressStream(InputStream in, String mimeType) throws Exception {
        log.warn("Use InterfaceProvider.load(\"ICompression\") to get an instance of Compression class");
        return null;
    }

    public ByteArrayOutputStream compressStream(InputStream in, boolean addPadding)
            throws Exception {
        log.warn("Use InterfaceProvider.load(\"ICompression\") to get an instance of Compression class");
        return null;
    }

    /**
     * The given stream is not wrapped, written or closed; the caller keeps ownership of out and
     * gets null back.
     */
    public OutputStream getPrimedGZIPOutputStream(OutputStream out, String mimeType) throws Exception {
        log.warn("Use InterfaceProvider.load(\"ICompression\") to get an instance of Compression class");
        return null;
    }

    public OutputStream getPrimedGZIPOutputStream(OutputStream out, boolean addPadding)
            throws Exception {
        log.warn("Use InterfaceProvider.load(\"ICompression\") to get an instance of Compression class");
        return null;
    }

    /**
     * Each call returns a fresh object, so two calls never share state through this method.
     */
    public Object staticInstance() throws Exception {
        // Static instance of this object is derived from com.belvenix.servlet library. Use InterfaceProvider to get
        // an instance
        return new com.belvenix.servlet.Compression();
    }
}
