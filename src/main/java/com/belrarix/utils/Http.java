/*
 * Makes one HTTP request through HttpURLConnection and wraps the outcome. request sends a POST
 * carrying the body when one is given, and otherwise leaves the connection's default method. It
 * copies the given Headers as request properties, then collects every response header field into a
 * new Headers list and returns that list with the status code and the body stream. The shorter
 * overloads and getInputStream pass null for the parts they omit. setInsecure fills two static
 * fields that request reads for each HTTPS connection, so it has to run before the requests it
 * should affect.
 */
package com.belrarix.utils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class Http {

	/**
	 * A single name/value pair. toString joins the two with a colon and adds no space.
	 */
	public static class Header {

		String _name;
		String _value;

		public String getName() {
			return _name;
		}

		public String getValue() {
			return _value;
		}

		public Header(String name, String value) {
			_name = name;
			_value = value;
		}

		@Override
		public String toString() {
			return _name + ":" + _value;
		}
	}

	/**
	 * An ordered list in which a name may appear more than once, as happens when a response
	 * repeats a header field.
	 */
	public static class Headers extends ArrayList<Header> {
		public Headers(Header... headers) {
			// A null varargs array, from an explicit null argument, gives an empty list instead of
			// a NullPointerException.
			if (headers != null)
				for (Header header : headers)
					add(header);
		}

		/**
		 * Matching ignores case, and the first match in list order wins. Returns null when no
		 * header has the name.
		 */
		public String get(String name) {
			for (Header header : this)
				if (name.equalsIgnoreCase(header.getName()))
					return header.getValue();
			return null;
		}

		/**
		 * Same matching as get, but scans from the end, so the value added last is returned.
		 */
		public String getLast(String name) {
			for (int i = size() - 1; i >= 0; i--) {
				Header header = get(i);
				if (name.equalsIgnoreCase(header.getName()))
					return header.getValue();
			}
			return null;
		}
	}

	public static Headers getHeaders(Header... headers) {
		Headers _headers = new Headers();
		if (headers != null)
			for (Header header : headers)
				_headers.add(header);
		return _headers;
	}

	/**
	 * Holds the stream open as received. Nothing in this class closes it, so whoever reads the
	 * body has to close it.
	 */
	public static class Response {

		private int _code;
		private Headers _headers;
		private InputStream _is;

		public Response(int code, Headers headers, InputStream is) {
			_code = code;
			_headers = headers;
			_is = is;
		}

		public int getCode() {
			return _code;
		}

		public Headers getHeaders() {
			return _headers;
		}

		public InputStream getInputStream() {
			return _is;
		}

	}

	public static Response request(String url, Headers headers, String body) throws IOException {
		URL obj = new URL(url);
		HttpURLConnection con = (HttpURLConnection) obj.openConnection();
		// Any non-null body, even an empty string, turns the request into a POST with output
		// enabled.
		if (body != null) {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
		}
		if (headers != null)
			for (Header header : headers)
				con.setRequestProperty(header.getName(), header.getValue());
		// setInsecure applies to these requests only, not to every connection of the process
		if (_insecureFactory != null && con instanceof HttpsURLConnection) {
			((HttpsURLConnection) con).setSSLSocketFactory(_insecureFactory);
			((HttpsURLConnection) con).setHostnameVerifier(_insecureVerifier);
		}
		if (body != null) {
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			wr.writeBytes(body);
			wr.flush();
			wr.close();
		}
		// getResponseCode sends the request and reads the status, so the body has to be written
		// before this call.
		int code = con.getResponseCode();
		headers = new Headers();
		// HttpURLConnection's header map usually holds the status line under a null key, so the
		// list can contain a Header with a null name. get and getLast skip it, because
		// equalsIgnoreCase(null) is false.
		for (Entry<String, List<String>> entry : con.getHeaderFields().entrySet())
			for (String value : entry.getValue())
				headers.add(new Header(entry.getKey(), value));
		// an error status comes with its body on the error stream
		InputStream is = code >= 400 ? con.getErrorStream() : con.getInputStream();
		// The error stream can be null when the server sends no body, so gzip wrapping happens
		// only for a non-null stream whose encoding is exactly "gzip".
		if (is != null && "gzip".equals(con.getContentEncoding()))
			is = new GZIPInputStream(is);
		return new Response(code, headers, is);
	}

	public static Response request(String url, Headers headers) throws IOException {
		return request(url, headers, null);
	}

	public static Response request(String url) throws IOException {
		return request(url, null, null);
	}

	public static InputStream getInputStream(String url) throws IOException {
		return request(url, null, null).getInputStream();
	}

	private static SSLSocketFactory _insecureFactory;
	private static HostnameVerifier _insecureVerifier;

	/**
	 * Lets the requests made here accept any certificate and host name; other connections of the
	 * process keep their checks.
	 */
	public static void setInsecure() {
		try {
			TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}

				public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {}

				public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {}
			} };
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, trustAllCerts, new SecureRandom());
			_insecureFactory = sc.getSocketFactory();
			_insecureVerifier = new HostnameVerifier() {
				public boolean verify(String arg0, SSLSession arg1) {
					return true;
				}
			};
		} catch (Exception e) {
			Log.e("Error setting up insecure ssl");
		}
	}

}
