/*
 * Declares the compression contract: every method takes the MIME type of the data, and three of
 * them take bytes as a buffer, an array or an input stream and return compressed bytes, while one
 * wraps an output stream.
 */
package com.belvenix.interfaces;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gzip compression of response bodies and assembled files, loaded through
 * InterfaceProvider.load("ICompression").
 */
public interface ICompression {

    public ByteArrayOutputStream compressBuffer(ByteArrayOutputStream wrapBuf, String mimeType) throws Exception;

    public ByteArrayOutputStream compressBuffer(byte[] wrapBuf, String mimeType) throws Exception;

    public ByteArrayOutputStream compressStream(InputStream in, String mimeType) throws Exception;

    public OutputStream getPrimedGZIPOutputStream(OutputStream out, String mimeType) throws Exception;
}
