package com.belvenix.util;

import com.belvenix.log.Logger;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.Configurable;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.TrustStrategy;
import org.apache.http.util.EntityUtils;

/**
 * HTTP requests over Apache HttpClient 4.5, answered as SimpleHttpResponse.
 *
 * <p>Options of httpRequest / httpGet / httpPost (all optional):</p>
 * <ul>
 * <li> httpClient: the HttpClient to use (default: the shared one of getHttpClient())
 * <li> params: Map of request parameters (a Collection value gives repeated parameters); they go
 *      in the query string, or form-encoded in the body of a POST or PUT that has no body
 * <li> headers: Map of request headers
 * <li> body: the request body as text, sent in the charset of the Content-Type header (UTF-8
 *      when it names none)
 * <li> username, password: basic authentication, sent with the first request
 * <li> redirectStrategy: "default" (follow redirects of GET and HEAD), "lax" (follow redirects of
 *      every method) or "none"
 * <li> sslTrustStrategy: "default", "trustSelfSigned" or "trustAll" (which also skips the host
 *      name check)
 * <li> numRetriesServerDown, retryDelayServerDown: retries (and ms between them) while the server
 *      can't be reached; when it still can't, the result is null
 * <li> numRetriesFileNotFound, retryDelayFileNotFound: retries (and ms between them) while the
 *      server answers 404
 * </ul>
 */
public class HttpUtil {

    private static Logger log = new Logger(HttpUtil.class.getName());

    private static CloseableHttpClient sharedClient;

    /**
     * The shared HttpClient (pooled connections, standard redirects and certificate checks).
     */
    public static synchronized HttpClient getHttpClient() {
        if (sharedClient == null) {
            PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
            connectionManager.setMaxTotal(100);
            connectionManager.setDefaultMaxPerRoute(20);
            sharedClient = HttpClients.custom()
                .setConnectionManager(connectionManager)
                .useSystemProperties()
                .build();
        }
        return sharedClient;
    }

    public static SimpleHttpResponse httpGet(String url, Map opts) throws Exception {
        return httpRequest("GET", url, opts);
    }

    public static SimpleHttpResponse httpPost(String url, Map opts) throws Exception {
        return httpRequest("POST", url, opts);
    }

    /**
     * Sends one request (retrying as the options say) and reads the whole response.
     *
     * @param method the HTTP method (GET, POST, PUT, PATCH, DELETE, ...)
     * @param url the absolute URL
     * @param opts the options listed in the class comment; may be null
     * @return the response, or null when the server could not be reached
     */
    public static SimpleHttpResponse httpRequest(String method, String url, Map opts) throws Exception {
        if (opts == null) opts = new java.util.HashMap();
        if (method == null) method = "GET";
        method = method.toUpperCase();

        int numRetriesServerDown = intOption(opts, "numRetriesServerDown", 0);
        long retryDelayServerDown = intOption(opts, "retryDelayServerDown", 0);
        int numRetriesFileNotFound = intOption(opts, "numRetriesFileNotFound", 0);
        long retryDelayFileNotFound = intOption(opts, "retryDelayFileNotFound", 0);

        String redirectStrategy = (String) opts.get("redirectStrategy");
        String sslTrustStrategy = (String) opts.get("sslTrustStrategy");

        // A client of our own is built (and closed afterwards) only when the options ask for
        // redirect or certificate handling that the given or shared client lacks.
        HttpClient client = (HttpClient) opts.get("httpClient");
        CloseableHttpClient ownClient = null;
        if (client == null) {
            if (isSet(redirectStrategy) || isSet(sslTrustStrategy)) {
                ownClient = buildClient(redirectStrategy, sslTrustStrategy);
                client = ownClient;
            } else {
                client = getHttpClient();
            }
        }

        try {
            int serverDownAttempts = 0;
            int fileNotFoundAttempts = 0;
            while (true) {
                HttpUriRequest request = buildRequest(method, url, opts,
                    ownClient == null && "none".equalsIgnoreCase(redirectStrategy));
                if (request instanceof HttpRequestBase && ((HttpRequestBase) request).getConfig() != null &&
                        client instanceof Configurable && ((Configurable) client).getConfig() != null) {
                    ((HttpRequestBase) request).setConfig(RequestConfig.copy(((Configurable) client).getConfig())
                        .setRedirectsEnabled(false).build());
                }
                HttpResponse response;
                try {
                    response = client.execute(request);
                } catch (IOException e) {
                    if (!isServerDown(e)) throw e;
                    if (serverDownAttempts < numRetriesServerDown) {
                        serverDownAttempts++;
                        log.info("Server for " + url + " unreachable (" + e + ") - retry " +
                                 serverDownAttempts + " of " + numRetriesServerDown);
                        sleep(retryDelayServerDown);
                        continue;
                    }
                    log.warn("Server for " + url + " unreachable: " + e);
                    return null;
                }

                int statusCode = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                String body = null;
                try {
                    if (entity != null) body = EntityUtils.toString(entity, StandardCharsets.UTF_8);
                } finally {
                    EntityUtils.consumeQuietly(entity);
                }

                if (statusCode == 404 && fileNotFoundAttempts < numRetriesFileNotFound) {
                    fileNotFoundAttempts++;
                    log.info(url + " not found - retry " + fileNotFoundAttempts + " of " + numRetriesFileNotFound);
                    sleep(retryDelayFileNotFound);
                    continue;
                }
                log.debug(method + " " + url + " -> " + statusCode);
                return new SimpleHttpResponse(statusCode, body, response.getAllHeaders());
            }
        } finally {
            if (ownClient != null) {
                try {
                    ownClient.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static HttpUriRequest buildRequest(String method, String url, Map opts, boolean noRedirects) {
        RequestBuilder builder = RequestBuilder.create(method).setUri(url).setCharset(StandardCharsets.UTF_8);

        Map params = (Map) opts.get("params");
        if (params != null) {
            for (Iterator i = params.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                String name = String.valueOf(entry.getKey());
                Object value = entry.getValue();
                if (value instanceof Collection) {
                    for (Iterator v = ((Collection) value).iterator(); v.hasNext();) {
                        Object item = v.next();
                        builder.addParameter(name, item == null ? "" : String.valueOf(item));
                    }
                } else {
                    builder.addParameter(name, value == null ? "" : String.valueOf(value));
                }
            }
        }

        String contentType = null;
        boolean hasAuthorization = false;
        Map headers = (Map) opts.get("headers");
        if (headers != null) {
            for (Iterator i = headers.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                if (entry.getValue() == null) continue;
                String name = String.valueOf(entry.getKey());
                String value = String.valueOf(entry.getValue());
                builder.addHeader(name, value);
                if ("Content-Type".equalsIgnoreCase(name)) contentType = value;
                if ("Authorization".equalsIgnoreCase(name)) hasAuthorization = true;
            }
        }

        Object username = opts.get("username");
        if (username != null && !hasAuthorization) {
            Object password = opts.get("password");
            String credentials = username + ":" + (password == null ? "" : password);
            builder.addHeader("Authorization", "Basic " +
                Base64.encodeBase64String(credentials.getBytes(StandardCharsets.UTF_8)));
        }

        Object body = opts.get("body");
        if (body != null) {
            ContentType type;
            try {
                type = contentType != null ? ContentType.parse(contentType) : ContentType.TEXT_PLAIN;
            } catch (Exception e) {
                type = ContentType.TEXT_PLAIN;
            }
            Charset charset = type.getCharset() != null ? type.getCharset() : StandardCharsets.UTF_8;
            builder.setEntity(new StringEntity(String.valueOf(body), type.withCharset(charset)));
        }

        if (noRedirects) {
            builder.setConfig(RequestConfig.custom().setRedirectsEnabled(false).build());
        }
        return builder.build();
    }

    private static CloseableHttpClient buildClient(String redirectStrategy, String sslTrustStrategy) throws Exception {
        HttpClientBuilder builder = HttpClients.custom().useSystemProperties();

        if ("none".equalsIgnoreCase(redirectStrategy)) {
            builder.disableRedirectHandling();
        } else if ("lax".equalsIgnoreCase(redirectStrategy)) {
            builder.setRedirectStrategy(new LaxRedirectStrategy());
        } else if (isSet(redirectStrategy) && !"default".equalsIgnoreCase(redirectStrategy)) {
            throw new IllegalArgumentException("Unknown redirectStrategy: " + redirectStrategy);
        } else {
            builder.setRedirectStrategy(DefaultRedirectStrategy.INSTANCE);
        }

        TrustStrategy trust = null;
        if ("trustAll".equalsIgnoreCase(sslTrustStrategy)) {
            trust = TrustAllStrategy.INSTANCE;
            builder.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
        } else if ("trustSelfSigned".equalsIgnoreCase(sslTrustStrategy)) {
            trust = TrustSelfSignedStrategy.INSTANCE;
        } else if (isSet(sslTrustStrategy) && !"default".equalsIgnoreCase(sslTrustStrategy)) {
            throw new IllegalArgumentException("Unknown sslTrustStrategy: " + sslTrustStrategy);
        }
        if (trust != null) {
            builder.setSSLContext(new SSLContextBuilder().loadTrustMaterial(null, trust).build());
        }
        return builder.build();
    }

    /**
     * Failures that mean the server can't be reached (as opposed to a broken exchange).
     */
    private static boolean isServerDown(IOException e) {
        return e instanceof ConnectException || e instanceof UnknownHostException ||
               e instanceof NoHttpResponseException || e instanceof ConnectTimeoutException;
    }

    private static int intOption(Map opts, String name, int defaultValue) {
        Object value = opts.get(name);
        if (value == null || "".equals(value.toString().trim())) return defaultValue;
        if (value instanceof Number) return ((Number) value).intValue();
        return Integer.parseInt(value.toString().trim());
    }

    private static boolean isSet(String value) {
        return value != null && value.trim().length() > 0;
    }

    private static void sleep(long ms) throws InterruptedException {
        if (ms > 0) Thread.sleep(ms);
    }
}
