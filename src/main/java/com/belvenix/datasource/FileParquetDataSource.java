/*
 * Downloads a Parquet file from a URL into a byte array once, in the constructor, and serves it to
 * Parquet readers as an InputFile. Each call to newStream returns its own seekable stream over
 * that same unchanging array, so several readers can open the file without a second download. Each
 * stream works out its position from how many bytes its ByteArrayInputStream still has available.
 */
package com.belvenix.datasource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;

import org.apache.parquet.io.InputFile;
import org.apache.parquet.io.SeekableInputStream;

public class FileParquetDataSource implements InputFile {
    private final byte[] data;

    public FileParquetDataSource(URL url) throws IOException {
        // Download full file into memory; any URL scheme (http, https, file) is read
        URLConnection conn = url.openConnection();
        try (InputStream in = conn.getInputStream()) {
            this.data = in.readAllBytes();
        } finally {
            // Runs whether or not reading succeeded, releasing the HTTP connection; other
            // connection types are left as they are.
            if (conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();
        }
    }

    @Override
    public long getLength() {
        return data.length;
    }

    @Override
    public SeekableInputStream newStream() {
        return new SeekableInputStream() {
            private final ByteArrayInputStream bais = new ByteArrayInputStream (data);

            @Override
            public long getPos() {
                // Position is the total length minus the bytes still available, e.g. 100 bytes
                // with 30 left gives 70.
                return data.length - bais.available();
            }

            @Override
            public void seek(long pos) throws IOException {
                if (pos < 0 || pos > data.length) {
                    throw new IOException("Invalid seek: " + pos);
                }
                // "reset + skip" hack as ByteArrayInputStream doesn't support seek directly
                bais.reset();
                bais.skip(pos);
            }

            @Override
            public int read() throws IOException {
                return bais.read();
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return bais.read(b, off, len);
            }

            @Override
            public int read(ByteBuffer buf) throws IOException {
                // An empty buffer yields 0 rather than -1; at end of file bais.read returns -1,
                // which is passed on without touching the buffer.
                if (!buf.hasRemaining()) return 0;
                byte[] tmp = new byte[buf.remaining()];
                int r = bais.read(tmp);
                if (r > 0) buf.put(tmp, 0, r);
                return r;
            }

            @Override
            public void readFully(byte[] b) throws IOException {
                readFully(b, 0, b.length);
            }

            @Override
            public void readFully(byte[] b, int off, int len) throws IOException {
                int n = 0;
                // Loops because one read may return fewer bytes than asked; running out before len
                // bytes throws instead of returning a partial fill.
                while (n < len) {
                    int r = bais.read(b, off + n, len - n);
                    if (r < 0) throw new IOException("EOF while reading fully");
                    n += r;
                }
            }

            @Override
            public void readFully(ByteBuffer buf) throws IOException {
                byte[] tmp = new byte[buf.remaining()];
                readFully(tmp);
                buf.put(tmp);
            }

            @Override
            public void close() throws IOException {
                bais.close();
            }
        };
    }
}
