/*
 * Applies header-based CSRF protection to REST calls as a servlet filter built on the Tomcat
 * CsrfPreventionFilter. doFilter reads the X-CSRF-Token request header and the nonce stored in the
 * HTTP session, then takes one of three branches. A safe-method request sending "Fetch" gets a
 * nonce back. A state-changing request without a matching header is rejected with 403. Everything
 * else passes down the chain. The session attribute is the only shared state, so a client must
 * fetch a token before its first modifying call.
 */
package com.sap.core.js.csrf;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.filters.CsrfPreventionFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * class to prevent csrf
 */
public class RestCsrfPreventionFilter extends CsrfPreventionFilter {

	private static final Logger LOGGER = LoggerFactory.getLogger(RestCsrfPreventionFilter.class);

	public static final String CSRF_REST_NONCE_HEADER_NAME = "X-CSRF-Token";
	public static final String CSRF_REST_NONCE_HEADER_FETCH_VALUE = "Fetch";
	public static final String CSRF_REST_NONCE_HEADER_REQUIRED_VALUE = "Required";

	/**
	 * Written only by the first-fetch branch of doFilter and read by getCurrentSessionToken.
	 */
	public static final String CSRF_REST_NONCE_SESSION_ATTR_NAME = "org.apache.catalina.filters.CSRF_REST_NONCE";
	/**
	 * Used as a whole-string, case-sensitive regex, so a method spelled "get" counts as
	 * state-changing.
	 */
	public static final String NON_MODIFYING_METHODS = "GET|OPTIONS|HEAD";

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// The parent applies the filter's init parameters; isConfigProblemFatal below decides
		// whether a bad one aborts initialisation.
		super.init(filterConfig);
	}

	@Override
	public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
			throws IOException, ServletException {

		// Non-HTTP requests skip every check and go straight to the chain.
		if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
			HttpServletRequest req = (HttpServletRequest) request;
			HttpServletResponse res = (HttpServletResponse) response;

			final String reqCsrfToken = req.getHeader(CSRF_REST_NONCE_HEADER_NAME);
			final String sessCsrfToken = getCurrentSessionToken(req);

			// A nonce is issued for a safe-method request whose header is "Fetch" (any case) while
			// the session holds no token; once a token exists, later fetches get that same token.
			if (!isStateChangingRestRequest(req) && isFirstFetchRestRequest(reqCsrfToken, sessCsrfToken)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(new StringBuilder()
							.append("Processing first fetch request with method [")
							.append(req.getMethod())
							.append("] and URI [")
							.append(req.getRequestURI())
							.append("].")
							.toString());
				}
				String csrfNonce = generateNonce();
				// A null session token may mean no session exists yet, so getSession(true) creates
				// one to hold the new nonce.
				req.getSession(true).setAttribute(CSRF_REST_NONCE_SESSION_ATTR_NAME, csrfNonce);
				res.setHeader(CSRF_REST_NONCE_HEADER_NAME, csrfNonce);
			} else if (!isStateChangingRestRequest(req) && CSRF_REST_NONCE_HEADER_FETCH_VALUE.equalsIgnoreCase(reqCsrfToken)) {
				// The token is non-null here, because a null session token with a "Fetch" header
				// is taken by the first branch.
				res.setHeader(CSRF_REST_NONCE_HEADER_NAME, sessCsrfToken);
			} else if (isStateChangingRestRequest(req) && !isValidCsrfRestRequest(reqCsrfToken, sessCsrfToken)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(new StringBuilder()
							.append("Validating modifying request with method [")
							.append(req.getMethod())
							.append("] and URI [")
							.append(req.getRequestURI())
							.append("].")
							.toString());
				}
				// Non-existent or incorrect token.
				res.setHeader(CSRF_REST_NONCE_HEADER_NAME, CSRF_REST_NONCE_HEADER_REQUIRED_VALUE);
				// The error response is sent before the return below, so the chain is never called
				// for a rejected request.
				res.sendError(HttpServletResponse.SC_FORBIDDEN);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(new StringBuilder()
							.append("Csrf token is invalid for request with method [")
							.append(req.getMethod())
							.append("] and URI [")
							.append(req.getRequestURI())
							.append("]. Request will be rejected.")
							.toString());
				}
				return;
			}

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(new StringBuilder()
						.append("Request with method [")
						.append(req.getMethod())
						.append("] and URI [")
						.append(req.getRequestURI())
						.append("] will be permitted.")
						.toString());
			}
		}

		chain.doFilter(request, response);
	}

	@Override
	protected boolean isConfigProblemFatal() {
		// Returning true makes the parent treat configuration problems as fatal instead of only
		// logging them.
		return true;
	}

	private String getCurrentSessionToken(final HttpServletRequest request) {
		HttpSession requestedSession = request.getSession(false);
		if (requestedSession != null
				&& (requestedSession.getAttribute(CSRF_REST_NONCE_SESSION_ATTR_NAME)) != null) {
			return (String) requestedSession.getAttribute(CSRF_REST_NONCE_SESSION_ATTR_NAME);
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(new StringBuilder()
					.append("No csrf token stored in session for request with method [")
					.append(request.getMethod())
					.append("] and URI [")
					.append(request.getRequestURI())
					.append("].")
					.toString());
		}
		return null;
	}

	private boolean isFirstFetchRestRequest(final String reqXsrfToken, final String sessXsrfToken) {

		if (sessXsrfToken == null && CSRF_REST_NONCE_HEADER_FETCH_VALUE.equalsIgnoreCase(reqXsrfToken)) {
			return true;
		}
		return false;
	}

	private boolean isValidCsrfRestRequest(final String reqCsrfToken, final String sessCsrfToken) {

		// The comparison is exact and case-sensitive, and a missing session token always fails, so
		// a modifying request sent before any fetch is rejected.
		if (reqCsrfToken != null && sessCsrfToken != null && reqCsrfToken.equals(sessCsrfToken)) {
			return true;
		}

		return false;
	}

	private boolean isStateChangingRestRequest(final HttpServletRequest request) {
		// For example, "POST" does not match the pattern and returns true, while "HEAD" matches
		// and returns false.
		return !Pattern.matches(NON_MODIFYING_METHODS, request.getMethod());
	}

}
