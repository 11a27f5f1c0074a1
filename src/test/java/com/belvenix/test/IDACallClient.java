package com.belvenix.test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Posts one-operation transactions to the running server's /svc/IDACall as the client does: a
 * form POST of _transaction, or a multipart POST carrying _transaction and one file.
 */
public class IDACallClient {

    /** A response: HTTP status, the headers read by the tests and the body. */
    public static class Reply {
        public int status;
        public String contentType, contentDisposition, contentLength;
        public byte[] body;

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** The transaction holding the operation (a JSON object). */
    public static String transaction(String operation) {
        return "{\"transactionNum\":1,\"operations\":[" + operation + "]}";
    }

    /** A form POST of the operation to /svc/IDACall{pathSuffix} (such as "/file.txt" for downloads). */
    public static Reply post(String pathSuffix, String operation) throws Exception {
        byte[] form = ("_transaction=" + URLEncoder.encode(transaction(operation), "UTF-8")).getBytes(StandardCharsets.UTF_8);
        return send(pathSuffix, "application/x-www-form-urlencoded", form);
    }

    /** A multipart POST of the operation with the file content in the part named field. */
    public static Reply multipart(String operation, String field, String fileName, byte[] content) throws Exception {
        String boundary = "----idacall" + System.nanoTime();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"_transaction\"\r\n\r\n"
                + transaction(operation) + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                + field + "\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        out.write(content);
        out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return send("", "multipart/form-data; boundary=" + boundary, out.toByteArray());
    }

    private static Reply send(String pathSuffix, String contentType, byte[] body) throws Exception {
        URL url = new URL(TestServer.baseUrl() + "/svc/IDACall" + pathSuffix + "?isc_rpc=1&isc_v=&isc_xhr=1");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", contentType);
        conn.getOutputStream().write(body);
        Reply reply = new Reply();
        reply.status = conn.getResponseCode();
        reply.contentType = conn.getContentType();
        reply.contentDisposition = conn.getHeaderField("content-disposition");
        reply.contentLength = conn.getHeaderField("Content-Length");
        try (InputStream in = reply.status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            reply.body = in == null ? new byte[0] : in.readAllBytes();
        }
        return reply;
    }
}
