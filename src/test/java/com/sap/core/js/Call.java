package com.sap.core.js;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Test helper: one HTTP request to 127.0.0.1, and the status, headers and body that came back.
 */
public class Call {
	public final int status;
	public final String body;
	private final HttpURLConnection conn;

	/**
	 * Sends body (none when null), chunked if asked, with headers given as name, value pairs.
	 */
	public Call(int port, String method, String path, String body, boolean chunked, String... headers)
			throws IOException {
		conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		conn.setRequestMethod(method);
		// Headers come in name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < headers.length; i += 2) {
			conn.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (body != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			if (chunked) {
				conn.setChunkedStreamingMode(0);
			}
			conn.getOutputStream().write(body.getBytes("UTF-8"));
		}
		status = conn.getResponseCode();
		// HttpURLConnection throws on getInputStream for 4xx and 5xx, so the error stream is read
		// for those. It can be null when no body came back, hence the null check below.
		InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		for (int n; in != null && (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		this.body = out.toString("UTF-8");
	}

	public String header(String name) {
		return conn.getHeaderField(name);
	}

	/** The session cookie that the response set, as a Cookie header value, or null. */
	public String sessionCookie() {
		String set = header("Set-Cookie");
		// Keeps only "name=value" and drops attributes such as Path or HttpOnly.
		return set == null ? null : set.split(";")[0];
	}
}
