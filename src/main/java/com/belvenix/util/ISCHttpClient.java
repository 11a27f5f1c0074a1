/*
 * Fetches a URL over HTTP with the Commons HttpClient library and returns the response body as an
 * in-memory stream. The setters return the instance, so calls can be chained. GET builds a
 * GetMethod unless one was set, and _httpExecute runs it and releases its connection. Any status
 * other than 200, and any protocol or transport error, yields null rather than an exception.
 */
package com.belvenix.util;

import com.belvenix.base.Base;
import com.belvenix.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.GetMethod;

public class ISCHttpClient extends Base {
	private static Logger log = new Logger(ISCHttpClient.class.getName());
	private static boolean acceptInvalidSSL = ISCHttpClient.config.getBoolean("HttpProxyServlet.acceptInvalidAndExpiredSSLCertificates", false);
	private boolean _warnOnStatusNotOk = false; 
	
	HttpClient httpClient = new HttpClient();
	HttpMethod httpMethod;

	public ISCHttpClient setHttpClient(HttpClient httpClient) {
		this.httpClient = httpClient;
		return this;
	}

	public ISCHttpClient setHttpMethod(HttpMethod httpMethod) {
		this.httpMethod = httpMethod;
		return this;
	}

	/**
	 * When true, responses other than 200 are logged as warnings with the method name, URI and
	 * status.
	 */
	public ISCHttpClient warnOnStatusNotOk(boolean value) {
		_warnOnStatusNotOk = value;
		return this;
	}
	
	public ByteArrayInputStream GET(String url) throws Exception {
		// A method given through setHttpMethod is used as it is, and url is then not read.
		HttpMethod method = httpMethod;
		if (method == null) {
			method = new GetMethod(url);
		}
		method.setFollowRedirects(true);
		((HttpMethodBase)method).setHttp11(true);

		byte[] responseBody = _httpExecute(httpClient, method);
		return (responseBody != null) ? new ByteArrayInputStream(responseBody) : null;
	}

	protected byte[] _httpExecute(HttpClient httpClient, HttpMethod httpMethod) {
		try {
			int statusCode = httpClient.executeMethod(httpMethod);
			if (statusCode == 200) {
				return httpMethod.getResponseBody();
			} else {
				if (_warnOnStatusNotOk) {
		            log.warn(httpMethod.getName() + " " + httpMethod.getURI() + " failed with http code: " + statusCode);
		        }
				return null;
			}
		} catch (HttpException e) {
            log.warn("Fatal protocol violation", e);
            return null;
		} catch (IOException e) {
            log.warn("Fatal transport error: ", e);
            return null;
		} finally {
			// The connection is released on every path, including after errors, and failures while
			// releasing it are ignored.
			try {
				httpMethod.releaseConnection();
			} catch (Exception e) {
			}
		}
	}
}
