package com.belvenix.util;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.message.BasicHeaderIterator;

/**
 * The outcome of one HTTP request made through HttpUtil: the status code, the body as text
 * (decoded in the charset the response names, else UTF-8) and the response headers.
 */
public class SimpleHttpResponse {

    private int statusCode;
    private String body;
    private Header[] headers;

    public SimpleHttpResponse(int statusCode, String body, Header[] headers) {
        this.statusCode = statusCode;
        this.body = body;
        this.headers = headers == null ? new Header[0] : headers;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * The response body; null when the response had none.
     */
    public String getBodyAsString() {
        return body;
    }

    /**
     * Whether the status code is a 2xx one.
     */
    public boolean isSuccess() {
        return statusCode >= 200 && statusCode < 300;
    }

    /**
     * Every response header, in the order received.
     */
    public Header[] getAllHeaders() {
        return headers;
    }

    /**
     * The headers of the given name (any case), in the order received.
     */
    public HeaderIterator headerIterator(String name) {
        return new BasicHeaderIterator(headers, name);
    }
}
