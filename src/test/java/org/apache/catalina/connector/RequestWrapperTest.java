/*
 * Checks RequestWrapper through the Example server and, in the last test, directly. startExample
 * fetches one session cookie and token, which every later POST reuses to get past the CSRF filter.
 * The HTTP tests cover several form POST cases. With a query string, the query parameters come
 * first and the raw body stays readable, with or without chunking. A body over maxPostSize gives a
 * 500 and no parameters. A body shorter than its Content-Length gives no body parameters but is
 * still echoed. getInstanceWrapsOnlyFormPosts builds bare Catalina Requests with no connector to
 * show which ones are wrapped.
 */
package org.apache.catalina.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.Scanner;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sap.core.js.Call;
import com.sap.core.js.Example;

public class RequestWrapperTest {

	private static Tomcat tomcat;
	private static int port;
	private static String cookie;
	private static String token;

	@BeforeClass
	public static void startExample() throws Exception {
		tomcat = Example.start(0);
		port = tomcat.getConnector().getLocalPort();
		Call fetch = new Call(port, "GET", "/", null, false, "X-CSRF-Token", "Fetch");
		cookie = fetch.sessionCookie();
		token = fetch.header("X-CSRF-Token");
	}

	@AfterClass
	public static void stopExample() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	/**
	 * Every test POST goes through this, so each one carries the session cookie and token fetched
	 * in startExample.
	 */
	private static Call post(String path, String body, boolean chunked) throws Exception {
		return new Call(port, "POST", path, body, chunked, "Cookie", cookie, "X-CSRF-Token", token);
	}

	@Test
	public void formPostGivesQueryThenBodyParametersAndTheWholeBody() throws Exception {
		Call call = post("/?a=q", "a=1&b=2", false);
		assertEquals(200, call.status);
		assertTrue(call.body, call.body.startsWith("POST\n"));
		// The query value q comes before the body value 1 in the same parameter.
		assertTrue(call.body, call.body.contains("\na=[q, 1]\n"));
		assertTrue(call.body, call.body.contains("\nb=[2]\n"));
		assertTrue(call.body, call.body.endsWith("\na=1&b=2"));
		// the next request on that connection reuses Tomcat's request, and must not see this body
		assertEquals("GET\n", new Call(port, "GET", "/", null, false).body);
	}

	@Test
	public void chunkedFormPostGivesParametersAndTheWholeBody() throws Exception {
		Call call = post("/", "a=1&b=2", true);
		assertTrue(call.body, call.body.contains("\na=[1]\n"));
		assertTrue(call.body, call.body.contains("\nb=[2]\n"));
		assertTrue(call.body, call.body.endsWith("\na=1&b=2"));
	}

	@Test
	public void bodyOverMaxPostSizeGivesNoParametersAndAnErrorOnRead() throws Exception {
		// The limit is saved and restored in finally because the server is shared. The 15-byte
		// body a=1&b=2&c=3&d=4 exceeds the 10-byte limit.
		int max = tomcat.getConnector().getMaxPostSize();
		tomcat.getConnector().setMaxPostSize(10);
		try {
			// The oversized body is tried once with a fixed length and once chunked.
			for (boolean chunked : new boolean[] { false, true }) {
				Call call = post("/", "a=1&b=2&c=3&d=4", chunked);
				assertEquals(call.body, 500, call.status);
				assertFalse(call.body, call.body.contains("a=["));
			}
		} finally {
			tomcat.getConnector().setMaxPostSize(max);
		}
	}

	@Test
	public void bodyShorterThanItsContentLengthGivesNoBodyParameters() throws Exception {
		// A raw socket is used so that the request can declare Content-Length: 10 while sending
		// only the 3 bytes a=1.
		Socket socket = new Socket("127.0.0.1", port);
		try {
			socket.getOutputStream().write(("POST / HTTP/1.1\r\nHost: 127.0.0.1\r\nCookie: " + cookie + "\r\nX-CSRF-Token: " + token
					+ "\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: 10\r\nConnection: close\r\n\r\na=1").getBytes("UTF-8"));
			// Shutting down output ends the body early, so the server reaches end of stream after
			// those 3 bytes.
			socket.shutdownOutput();
			// The \A delimiter makes next() return the whole stream, which ends because
			// Connection: close has the server close the socket.
			Scanner response = new Scanner(socket.getInputStream(), "UTF-8").useDelimiter("\\A");
			String text = response.next();
			assertTrue(text, text.startsWith("HTTP/1.1 200 "));
			// The request still gets a 200 with no parameter line, and the 3 bytes that did arrive
			// are echoed.
			assertTrue(text, text.endsWith("\r\n\r\nPOST\na=1"));
		} finally {
			socket.close();
		}
	}

	@Test
	public void getInstanceWrapsOnlyFormPosts() {
		// The lowercase method and the charset suffix still lead to a wrap.
		assertTrue(RequestWrapper.getInstance(request("post", "application/x-www-form-urlencoded; charset=UTF-8")) instanceof RequestWrapper);
		// A form GET, a JSON POST and a POST with no Content-Type are each returned as the same
		// object.
		for (Request plain : new Request[] { request("GET", "application/x-www-form-urlencoded"),
				request("POST", "application/json"), request("POST", null) }) {
			assertSame(plain, RequestWrapper.getInstance(plain));
		}
	}

	/**
	 * This is a Catalina Request backed by a Coyote Request that holds only the method and, when
	 * given, a Content-Type header.
	 */
	private static Request request(String method, String contentType) {
		org.apache.coyote.Request coyote = new org.apache.coyote.Request();
		coyote.method().setString(method);
		if (contentType != null) {
			coyote.getMimeHeaders().addValue("Content-Type").setString(contentType);
		}
		Request request = new Request();
		request.setCoyoteRequest(coyote);
		return request;
	}
}
