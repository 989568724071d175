/*
 * Starts the Example server once for the whole class on a free port and checks the CSRF token
 * handshake with Call requests. A GET carrying X-CSRF-Token with the value fetch, in any letter
 * case, returns a token and a session cookie, and a later fetch in that session returns the same
 * token. POST and PUT succeed only with both that cookie and that exact token. Otherwise the
 * response is a 403 with X-CSRF-Token set to Required. The static tomcat and port are set in
 * startExample and shared by every test.
 */
package com.sap.core.js.csrf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sap.core.js.Call;
import com.sap.core.js.Example;

public class RestCsrfPreventionFilterTest {

	private static Tomcat tomcat;
	private static int port;

	@BeforeClass
	public static void startExample() throws Exception {
		tomcat = Example.start(0);
		// Port 0 picks a free port, so the real one is read from the connector after start.
		port = tomcat.getConnector().getLocalPort();
	}

	@AfterClass
	public static void stopExample() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	@Test
	public void fetchIssuesOneTokenPerSession() throws Exception {
		Call first = new Call(port, "GET", "/", null, false, "X-CSRF-Token", "fetch");
		assertEquals(200, first.status);
		assertNotNull(first.header("X-CSRF-Token"));
		assertNotNull(first.sessionCookie());

		// "Fetch" here and "fetch" above differ in case, yet the same token is expected, and the
		// cookie keeps the request in the first session.
		Call second = new Call(port, "GET", "/", null, false, "X-CSRF-Token", "Fetch", "Cookie", first.sessionCookie());
		assertEquals(200, second.status);
		assertEquals(first.header("X-CSRF-Token"), second.header("X-CSRF-Token"));
		// The servlet's echo shows only the method line, because this GET has no parameters and no
		// body.
		assertEquals("GET\n", second.body);
	}

	@Test
	public void stateChangingRequestsNeedTheSessionToken() throws Exception {
		Call fetch = new Call(port, "GET", "/", null, false, "X-CSRF-Token", "Fetch");
		String token = fetch.header("X-CSRF-Token");
		String cookie = fetch.sessionCookie();

		// The three rejected cases are no token, a wrong token, and the right token sent without
		// the session cookie.
		assertRejected(new Call(port, "POST", "/", "a=1", false, "Cookie", cookie));
		assertRejected(new Call(port, "POST", "/", "a=1", false, "Cookie", cookie, "X-CSRF-Token", token + "x"));
		assertRejected(new Call(port, "POST", "/", "a=1", false, "X-CSRF-Token", token));

		// The echo lists the method, then a=[1] parsed from the form, then the raw body a=1, which
		// is still readable after parsing.
		assertEquals("POST\na=[1]\na=1", new Call(port, "POST", "/", "a=1", false, "Cookie", cookie, "X-CSRF-Token", token).body);
		Call put = new Call(port, "PUT", "/", "a=1", false, "Cookie", cookie, "X-CSRF-Token", token);
		assertEquals(200, put.status);
		// PUT lists no parameters even with a form content type, but its raw body is still echoed.
		assertEquals("PUT\na=1", put.body);
		// A GET needs neither the token nor the cookie.
		assertEquals("GET\n", new Call(port, "GET", "/", null, false).body);
	}

	private static void assertRejected(Call call) {
		assertEquals(403, call.status);
		assertEquals("Required", call.header("X-CSRF-Token"));
		// If the servlet had run, the body would start with the method name.
		assertFalse(call.body.startsWith("POST"));
	}
}
