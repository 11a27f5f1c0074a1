package com.belvenix.servlet;

import com.belvenix.interfaces.ICompression;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The working gzip compression that compression.Compression.staticInstance() hands out.
 * The MIME type is the caller's description of the content; every type is compressed.
 */
public class Compression implements ICompression {

    public ByteArrayOutputStream compressBuffer(ByteArrayOutputStream wrapBuf, String mimeType) throws Exception {
        return compressBuffer(wrapBuf.toByteArray(), mimeType);
    }

    public ByteArrayOutputStream compressBuffer(byte[] wrapBuf, String mimeType) throws Exception {
        return compressStream(new ByteArrayInputStream(wrapBuf), mimeType);
    }

    public ByteArrayOutputStream compressStream(InputStream in, String mimeType) throws Exception {
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (OutputStream gzip = getPrimedGZIPOutputStream(compressed, mimeType)) {
            in.transferTo(gzip);
        }
        return compressed;
    }

    /**
     * A stream that gzips what is written to it into out; closing it finishes the gzip data.
     */
    public OutputStream getPrimedGZIPOutputStream(OutputStream out, String mimeType) throws Exception {
        return new GZIPOutputStream(out, 8192);
    }
}
