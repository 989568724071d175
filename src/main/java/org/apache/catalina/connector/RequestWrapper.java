/*
 * Wraps a Catalina Request so that a form-urlencoded POST body is read from the connector once,
 * kept as a byte array, and replayed through a fresh in-memory stream on every later read. Nearly
 * every method forwards to the wrapped request, and the wrapper works directly on that request's
 * fields: its parametersParsed flag, coyote Parameters, postData buffer, parts,
 * partsParseException and facade. getStream and getInputStream fill the inputStreamData cache on
 * their first call. parseParameters, readPostBody and readChunkedPostBody then read the body back
 * through getStream, so body parameters are decoded from the cached copy rather than from the
 * connector. getRequest points the wrapped request's facade at the wrapper so that servlet code
 * reaches these overrides.
 */
package org.apache.catalina.connector;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.FilterChain;
import javax.servlet.MultipartConfigElement;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.Session;
import org.apache.catalina.Wrapper;
import org.apache.catalina.core.ApplicationPart;
import org.apache.tomcat.util.buf.B2CConverter;
import org.apache.tomcat.util.buf.ByteChunk;
import org.apache.tomcat.util.buf.MessageBytes;
import org.apache.tomcat.util.http.Parameters;
import org.apache.tomcat.util.http.fileupload.FileItem;
import org.apache.tomcat.util.http.fileupload.FileUploadBase;
import org.apache.tomcat.util.http.fileupload.FileUploadException;
import org.apache.tomcat.util.http.fileupload.disk.DiskFileItemFactory;
import org.apache.tomcat.util.http.fileupload.servlet.ServletFileUpload;
import org.apache.tomcat.util.http.fileupload.servlet.ServletRequestContext;
import org.apache.tomcat.util.http.mapper.MappingData;

public class RequestWrapper extends Request {
	/**
	 * The request that receives almost every call; set once by the private constructor and never
	 * replaced, so all shared request state lives there and not in this wrapper.
	 */
	private Request _wrapped;
	/**
	 * Cached body bytes, null until getStream or getInputStream first runs. After that neither
	 * method touches the wrapped stream again; they only copy this array. It is empty when the
	 * body was empty or was dropped for exceeding maxPostSize.
	 */
	private byte[] inputStreamData;
	/**
	 * The error that cut the body short while it was read into inputStreamData, or null.
	 */
	private IOException inputStreamError;
	
	/**
	 * Compared ignoring case in getInstance, so "post" and "Post" are also wrapped.
	 */
	private static final String POST_METHOD  = "POST";
	/**
	 * Private, so instances only come from getInstance and only wrap requests that passed its
	 * method and content-type test.
	 */
	private RequestWrapper(Request wrapped) {
        this._wrapped = wrapped;
    }

    /**
     * Wraps form-urlencoded POST requests so that their body can be read
     * more than once; any other request is returned unchanged.
     */
    public static Request getInstance(Request wrapped)
    {
    	// A missing Content-Type becomes the empty string, which fails the form check below, so
    	// such requests are returned unwrapped.
    	String contentType = wrapped.getContentType();
    	if(contentType == null)
    	{
    		contentType = "";
    	}
        // Parameters after the media type are dropped before comparing:
        // "application/x-www-form-urlencoded; charset=UTF-8" becomes
        // "application/x-www-form-urlencoded" and is wrapped.
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon).trim();
        } else {
            contentType = contentType.trim();
        }
    	
    	// The media type is matched case-sensitively, unlike the method, so
    	// "Application/X-WWW-Form-Urlencoded" is not wrapped.
    	if( wrapped.getMethod().equalsIgnoreCase(POST_METHOD) && ( "application/x-www-form-urlencoded".equals(contentType) ) ){
    		return new RequestWrapper(wrapped);
    	}else{
    		return wrapped;
    	}
    }
    
    /**
     * Adapts a ByteArrayInputStream to the ServletInputStream type; reads never block and return
     * -1 once the array is exhausted, and available reports the bytes left in that one copy.
     */
    public class BufferedServletInputStream extends ServletInputStream {

        ByteArrayInputStream bais;

        public BufferedServletInputStream(ByteArrayInputStream bais) {
            this.bais = bais;
        }

        public int available() {
            return bais.available();
        }

        public int read() {
            return bais.read();
        }

        public int read(byte[] buf, int off, int len) {
            return bais.read(buf, off, len);
        }

    }

    @Override
	public void setCoyoteRequest(org.apache.coyote.Request coyoteRequest) {
		_wrapped.setCoyoteRequest(coyoteRequest);
	}

	@Override
	public org.apache.coyote.Request getCoyoteRequest() {
		return _wrapped.getCoyoteRequest();
	}
	
	 /**
     * Recycle the request.
     */
	@Override
    public void recycle() {
    	// Only the wrapped request is recycled; inputStreamData and inputStreamError in this
    	// wrapper stay as they are, so a later getStream on the same wrapper returns the old body.
    	_wrapped.recycle();
    }
    
    /**
     * Clear cached encoders.
     */
    @Override
    public void clearEncoders() {
    	_wrapped.clearEncoders();
    }
    
    /**
     * Read data from the input stream.
     */
    @Override
    public boolean read()
            throws IOException {
    	// Goes straight to the wrapped request, so it works on the connector's input and not on
    	// the cached bytes.
    	return _wrapped.read();
    }
    
    /**
     * @return the Connector through which this Request was received.
     */
    @Override
    public Connector getConnector() {
    	return _wrapped.getConnector();
    }
    
    /**
     * Set the Connector through which this Request was received.
     *
     * @param connector The new connector
     */
    @Override
    public void setConnector(Connector connector) {
    	_wrapped.setConnector(connector);
    }
    
    /**
     * @return the Context within which this Request is being processed.
     */
    @Override
    public Context getContext() {
    	return _wrapped.getContext();
    }
    
    /**
     * Set the Context within which this Request is being processed.
     *
     * @param context The newly associated Context
     */
    @Override
    public void setContext(Context context) {
    	_wrapped.setContext(context);
    }
    
    /**
     * @return the Filter Chain associated with this Request.
     */
    @Override
    public FilterChain getFilterChain() {
    	return _wrapped.getFilterChain();
    }
    
    /**
     * Set the Filter Chain associated with this Request.
     *
     * @param filterChain The new Filter Chain
     */
    @Override
    public void setFilterChain(FilterChain filterChain) {
    	_wrapped.setFilterChain(filterChain);
    }
    
    /**
     * @return the Host within which this Request is being processed.
     */
    @Override
    public Host getHost() {
    	return _wrapped.getHost();
    }
    
    /**
     * Set the Host within which this Request is being processed.
     *
     * @param host The newly associated Host
     */
    @Override
    public void setHost(Host host) {
    	_wrapped.setHost(host);
    }
    
    public String getInfo() {
    	return _wrapped.getInfo();
    }
    
    /**
     * Get the mapping data.
     *
     * @return the mapping data.
     */
    @Override
    public MappingData getMappingData() {
    	return _wrapped.getMappingData();
    }

    /**
     * True only when a facade exists and its request field holds this wrapper.
     */
    private boolean wrapsCurrentWrapper(RequestFacade facade) {
        return (facade != null && this.equals(facade.request));
    }

    /**
     * @return the facade of the wrapped request, pointed at this wrapper.
     */
    @Override
    public HttpServletRequest getRequest()
    {
    	// When the wrapped request has no facade, or one built over the bare request, a new facade
    	// over this wrapper is stored in the wrapped request's field. Later calls then find it
    	// there and return the same facade instead of building another.
    	if(!( wrapsCurrentWrapper( _wrapped.facade)))
    	{
    		_wrapped.facade = new RequestFacade(this);
    	}
    	return _wrapped.facade;
    }
    
    /**
     * @return the Response with which this Request is associated.
     */
    @Override
    public Response getResponse() {
    	return _wrapped.getResponse();
    }
    
    /**
     * Set the Response with which this Request is associated.
     *
     * @param response The new associated response
     */
    @Override
    public void setResponse(Response response) {
    	_wrapped.setResponse(response);
    }
    
    /**
     * Reads the wrapped body once and returns a new stream over a copy of it.
     */
    @Override
    public InputStream getStream()
    {
    	// The first call drains the wrapped stream into memory; every later call skips straight to
    	// the copy at the end.
    	if ( this.inputStreamData == null ) {
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		byte[] buf = new byte[1024];
    		int i;
    		try {
    			InputStream in = _wrapped.getStream();
    			// A maxPostSize of zero or below turns the size check off.
    			int maxPostSize = getConnector().getMaxPostSize();
	    		// The loop stops on any read that returns zero or -1, not only at end of stream.
	    		while ((i = in.read(buf)) > 0) {
	    			// Checked before writing each chunk: with maxPostSize 2048 and 2000 bytes
	    			// held, a 100-byte read gives 2100 > 2048, so the buffer is cleared, input
	    			// swallowing is checked and an IOException is raised, which the catch below
	    			// records.
	    			if (maxPostSize > 0 && (baos.size() + i) > maxPostSize) {
	    				// Clearing first makes the cached body empty rather than a truncated
	    				// prefix.
	    				baos.reset();
	    				checkSwallowInput();
	    				throw new IOException(
	    						sm.getString("coyoteRequest.postTooLarge"));
	    			}
	    			baos.write(buf, 0, i);
	    			buf = new byte[1024];
	    		}
	    		
    		}catch(IOException e){
    			// The error is logged and kept but not thrown from here; getStream still returns a
    			// stream over whatever was cached.
    			e.printStackTrace();
    			inputStreamError = e;
    		}
    		// Reached both on a normal end and after a caught IOException, so the cache is set
    		// even when reading failed part way; the error is kept for getInputStream and
    		// readChunkedPostBody to report.
    		inputStreamData = baos.toByteArray();
    		
	    }
	    // Each call gets a new stream positioned at the start of its own copy, so every reader
	    // sees the whole body whatever earlier readers consumed.
	    return new BufferedServletInputStream(new ByteArrayInputStream(this.inputStreamData.clone()));
    }

    /**
     * @return the Wrapper within which this Request is being processed.
     */
    @Override
    public Wrapper getWrapper() {
    	return _wrapped.getWrapper();
    }
    
    /**
     * Set the Wrapper within which this Request is being processed.
     * @param wrapper The newly associated Wrapper
     */
    @Override
    public void setWrapper(Wrapper wrapper) {
    	_wrapped.setWrapper(wrapper);
    }
    
    //Create and return a ServletInputStream to read the content associated with this Request.
    @Override
    public ServletInputStream createInputStream() throws IOException {
        // Delegates, so a stream created here reads the connector and not the cached bytes.
        return _wrapped.createInputStream();
    }

    @Override
    public void finishRequest() throws IOException {
    	_wrapped.finishRequest();
    }
    
    @Override
    public Object getNote(String name) {
    	return _wrapped.getNote(name);
    }
    
    @Override
    public Iterator getNoteNames() {
    	return _wrapped.getNoteNames();
    }
    
    @Override
    public void removeNote(String name) {
    	_wrapped.removeNote(name);
    }
    
    @Override
    public void setNote(String name, Object value) {
    	_wrapped.setNote(name, value);
    }

    @Override
    public void setRemoteAddr(String remoteAddr) {
    	_wrapped.setRemoteAddr(remoteAddr);
    }
    
    @Override
    public void setRemoteHost(String remoteHost) {
    	_wrapped.setRemoteHost(remoteHost);
    }
    
    @Override
    public void setSecure(boolean secure) {
    	_wrapped.setSecure(secure);
    }
    
    @Override
    public void setServerName(String name) {
    	_wrapped.setServerName(name);
    }
    
    @Override
    public void setServerPort(int port) {
    	_wrapped.setServerPort(port);
    }
	
	@Override
	public Object getAttribute(String name) {
		return _wrapped.getAttribute(name);
	}
	
	@Override
	public Enumeration getAttributeNames() {
		return _wrapped.getAttributeNames();
	}
	@Override
	public String getCharacterEncoding() {
		return _wrapped.getCharacterEncoding();
	}
	@Override
	public int getContentLength() {
		// Reports the header value from the wrapped request, unchanged by caching or by a body
		// that was cut short.
		return _wrapped.getContentLength();
	}
	@Override
	public String getContentType() {
		return _wrapped.getContentType();
	}
	@Override
	public ServletInputStream getInputStream() throws IOException {
		// Shares the cache with getStream but fills it from the wrapped getInputStream; whichever
		// of the two runs first decides where the bytes come from, and the other only copies them.
		if ( this.inputStreamData == null ) {
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		byte[] buf = new byte[1024];
    		int i;
    		try {
    			InputStream in = _wrapped.getInputStream();
    			int maxPostSize = getConnector().getMaxPostSize();
	    		while ((i = in.read(buf)) > 0) {
	    			// Same size rule as in getStream: when the limit is exceeded the buffer is
	    			// cleared and the error is recorded, which is then rethrown just below.
	    			if (maxPostSize > 0 && (baos.size() + i) > maxPostSize) {
	    				baos.reset();
	    				checkSwallowInput();
	    				throw new IOException(
	    						sm.getString("coyoteRequest.postTooLarge"));
	    			}
	    			baos.write(buf, 0, i);
	    			buf = new byte[1024];
	    		}
	    		
    		}catch(IOException e){
    			e.printStackTrace();
    			inputStreamError = e;
    		}
    		inputStreamData = baos.toByteArray();
    		
	    }
	    // Thrown on every call, not only the first, so once loading the body has failed no stream
	    // over it is handed out. The error may have been stored by getStream as well.
	    if (inputStreamError != null) {
	    	throw inputStreamError;
	    }
	    // Returns a fresh stream over a private copy, as getStream does, so repeated calls each
	    // start at byte zero.
	    return new BufferedServletInputStream(new ByteArrayInputStream(this.inputStreamData.clone()));
	}
	
	@Override
	public Locale getLocale() {
		return _wrapped.getLocale();
	}
	@Override
	public Enumeration getLocales() {
		return _wrapped.getLocales();
	}
	@Override
	public String getParameter(String name) {
		// Parsing is lazy and keyed on the wrapped request's flag; whichever of the four parameter
		// getters runs first calls this class's parseParameters, and later calls read the shared
		// coyote Parameters directly.
		if (!_wrapped.parametersParsed)
		{
			parseParameters();
		}
		return (_wrapped.coyoteRequest.getParameters().getParameter(name));
	}
	@Override
	public Map getParameterMap() {
		if (!_wrapped.parametersParsed)
		{
			parseParameters();
		}
		// Parsing runs here first, through this class's version, before the map is taken from the
		// wrapped request.
		return _wrapped.getParameterMap();
	}
	@Override
	public Enumeration getParameterNames() {
		if (!_wrapped.parametersParsed)
		{
			parseParameters();
		}
		return (_wrapped.coyoteRequest.getParameters().getParameterNames());
	}
	@Override
	public String[] getParameterValues(String name) {
		if (!_wrapped.parametersParsed)
		{
			parseParameters();
		}
		return (_wrapped.coyoteRequest.getParameters().getParameterValues(name));
	}
	@Override
	public String getProtocol() {
		return _wrapped.getProtocol();
	}
	@Override
	public BufferedReader getReader() throws IOException {

        // With no declared encoding the body is decoded as ISO-8859-1. The reader wraps
        // getInputStream, so it reads the cached body, rethrows a stored load error, and starts
        // from the beginning on every call.
        String encoding = getCharacterEncoding();
        if (encoding == null) {
            encoding = "ISO-8859-1";
        }
        return new BufferedReader(new InputStreamReader(getInputStream(),
                                                        encoding));
    
	}
	@Override
	public String getRealPath(String path) {
		return _wrapped.getRealPath(path);
	}
	@Override
	public String getRemoteAddr() {
        return _wrapped.getRemoteAddr();
    }
	@Override
    public String getRemoteHost() {
        return _wrapped.getRemoteHost();
    }
	@Override
    public int getRemotePort(){
        return _wrapped.getRemotePort();
    }
	@Override
    public String getLocalName(){
        return _wrapped.getLocalName();
    }
	@Override
    public String getLocalAddr(){
        return _wrapped.getLocalAddr();
    }
	@Override
    public int getLocalPort(){
        return _wrapped.getLocalPort();
    }
	@Override
	public RequestDispatcher getRequestDispatcher(String path) {
		return _wrapped.getRequestDispatcher(path);
	}
	@Override
	public String getScheme() {
		return _wrapped.getScheme();
	}
	@Override
	public String getServerName() {
		return _wrapped.getServerName();
	}
	@Override
	public int getServerPort() {
		return _wrapped.getServerPort();
	}
	@Override
	public boolean isSecure() {
		return _wrapped.isSecure();
	}
	@Override
	public void removeAttribute(String name) {
		_wrapped.removeAttribute(name);
	}
	@Override
	public void setAttribute(String name, Object value) {
		_wrapped.setAttribute(name, value);
	}
	@Override
	public void setCharacterEncoding(String enc) throws UnsupportedEncodingException {
		_wrapped.setCharacterEncoding(enc);
	}
	@Override
	public void addCookie(Cookie cookie) {
		_wrapped.addCookie(cookie);
	}
	@Override
	public void addLocale(Locale locale) {
		_wrapped.addLocale(locale);
	}
	@Override
	public void addParameter(String name, String[] values) {
		_wrapped.addParameter(name, values);
	}
	@Override
	public void clearCookies() {
		_wrapped.clearCookies();
	}
	@Override
	public void clearHeaders() {
		_wrapped.clearHeaders();
	}
	@Override
	public void clearLocales() {
		_wrapped.clearLocales();
	}
	@Override
	public void clearParameters() {
		_wrapped.clearParameters();
	}
	
	@Override
	public void setAuthType(String type) {
		_wrapped.setAuthType(type);
	}
	@Override
	public void setContextPath(String path) {
		_wrapped.setContextPath(path);
	}
	@Override
	public void setPathInfo(String path) {
		_wrapped.setPathInfo(path);
	}
	@Override
	public void setRequestedSessionCookie(boolean flag) {
		_wrapped.setRequestedSessionCookie(flag);
	}
	@Override
	public void setRequestedSessionId(String id) {
		_wrapped.setRequestedSessionId(id);
	}
	@Override
	public void setRequestedSessionURL(boolean flag) {
		_wrapped.setRequestedSessionURL(flag);
	}
	
	@Override
	public String getDecodedRequestURI() {
		return _wrapped.getDecodedRequestURI();
	}
	@Override
	public MessageBytes getDecodedRequestURIMB() {
		return _wrapped.getDecodedRequestURIMB();
	}
	@Override
	public void setServletPath(String path) {
		_wrapped.setServletPath(path);
	}
	@Override
	public void setUserPrincipal(Principal principal) {
		_wrapped.setUserPrincipal(principal);
	}
	
	
	@Override
	public String getAuthType() {
		return _wrapped.getAuthType();
	}
	@Override
	public String getContextPath() {
		return _wrapped.getContextPath();
	}
	@Override
	public MessageBytes getContextPathMB() {
		return _wrapped.getContextPathMB();
	}
	@Override
	public Cookie[] getCookies() {
		return _wrapped.getCookies();
	}

	@Override
	public void setCookies(Cookie[] cookies) {
		_wrapped.setCookies(cookies);
	}
	
	@Override
	public long getDateHeader(String name) {
		return _wrapped.getDateHeader(name);
	}

	@Override
	public String getHeader(String name) {
		return _wrapped.getHeader(name);
	}
	@Override
	public Enumeration getHeaders(String name) {
		return _wrapped.getHeaders(name);
	}
	@Override
	public Enumeration getHeaderNames() {
		return _wrapped.getHeaderNames();
	}
	@Override
	public int getIntHeader(String name) {
		return _wrapped.getIntHeader(name);
	}
	@Override
	public String getMethod() {
		return _wrapped.getMethod();
	}
	@Override
	public String getPathInfo() {
		return _wrapped.getPathInfo();
	}
	@Override
	public MessageBytes getPathInfoMB() {
		return _wrapped.getPathInfoMB();
	}
	@Override
	public String getPathTranslated() {
		return _wrapped.getPathTranslated();
	}
	@Override
	public String getQueryString() {
		return _wrapped.getQueryString();
	}
	@Override
	public String getRemoteUser() {
		return _wrapped.getRemoteUser();
	}
	@Override
	public MessageBytes getRequestPathMB() {
		return _wrapped.getRequestPathMB();
	}
	@Override
	public String getRequestedSessionId() {
		return _wrapped.getRequestedSessionId();
	}
	@Override
	public String getRequestURI() {
		return _wrapped.getRequestURI();
	}
	@Override
	public StringBuffer getRequestURL() {
		return _wrapped.getRequestURL();
	}
	@Override
	public String getServletPath() {
		return _wrapped.getServletPath();
	}
	@Override
	public MessageBytes getServletPathMB() {
		return _wrapped.getServletPathMB();
	}
	@Override
	public HttpSession getSession() {
		return _wrapped.getSession();
	}
	@Override
	public HttpSession getSession(boolean create) {
		return _wrapped.getSession(create);
	}
	@Override
	public boolean isRequestedSessionIdFromCookie() {
		return _wrapped.isRequestedSessionIdFromCookie();
	}
	@Override
	public boolean isRequestedSessionIdFromURL() {
		return _wrapped.isRequestedSessionIdFromURL();
	}
	@Override
	public boolean isRequestedSessionIdFromUrl() {
		return _wrapped.isRequestedSessionIdFromUrl();
	}
	@Override
	public boolean isRequestedSessionIdValid() {
		return _wrapped.isRequestedSessionIdValid();
	}
	@Override
    public boolean isUserInRole(String role){
		return _wrapped.isUserInRole(role);
	}
	@Override
	public Principal getPrincipal() {
		return _wrapped.getPrincipal();
	}
	@Override
	public Principal getUserPrincipal() {
		return _wrapped.getUserPrincipal();
	}
	@Override
	public Session getSessionInternal() {
		return _wrapped.getSessionInternal();
	}
	@Override
	public void changeSessionId(String newSessionId) {
		_wrapped.changeSessionId(newSessionId);
	}
	@Override
	public Session getSessionInternal(boolean create) {
		return _wrapped.getSessionInternal(create);
	}
	
	/**
     * Return the Comet event used with this request.
     */
    @Override
    public CometEventImpl getEvent() {
    	return _wrapped.getEvent();
    }
    
	/**
     * Return <code>true</code> if the request/response used is part of
     * a Comet request. 
     */
    @Override
    public boolean isComet() {
        return _wrapped.isComet();
    }
    
    /**
     * Set to <code>true</code> if the request/response used is part of
     * a Comet request. 
     */
    @Override
    public void setComet(boolean comet) {
        _wrapped.setComet(comet);
    }
    
    @Override
    public boolean isParametersParsed() {
        // Reads the same wrapped flag that the parameter getters test.
        return _wrapped.isParametersParsed();
    }
    
    @Override
    public boolean getAvailable() {
        return _wrapped.getAvailable();
    }
    
    @Override
    public void cometClose() {
    	_wrapped.cometClose();
    }
    
	@Override
    public void setCometTimeout(long timeout)
    {
    	_wrapped.setCometTimeout(timeout);
    }
	
	/**
	 * Parses query and body parameters into the wrapped request's parameters,
	 * reading the body through the buffered stream of this wrapper.
	 */
	@Override
	protected void parseParameters()
	{
		// Set before any work, so after an early return or a failure the getters never parse
		// again; a failed parse is shown only by the parse-failed mark set in the finally block.
		_wrapped.parametersParsed = true;
        // The Parameters object belongs to the wrapped request's coyote request, so values parsed
        // here are what the wrapped request and its facade also see.
        Parameters parameters = _wrapped.coyoteRequest.getParameters();

        boolean success = false;
        try {
            // Caps how many parameters may be added, using the connector's limit.
            parameters.setLimit(getConnector().getMaxParameterCount());

            String enc = getCharacterEncoding();

            // When set on the connector, the query string is decoded with the body encoding, or
            // with ISO-8859-1 when the request declares none.
            boolean useBodyEncodingForURI = _wrapped.connector.getUseBodyEncodingForURI();
            if (enc != null) {
                parameters.setEncoding(enc);
                if (useBodyEncodingForURI) {
                    parameters.setQueryStringEncoding(enc);
                }
            } else {
                parameters.setEncoding("ISO-8859-1");
                if (useBodyEncodingForURI) {
                    parameters.setQueryStringEncoding("ISO-8859-1");
                }
            }

            // Query parameters are handled before any body check, so they are present even when
            // the body is skipped below.
            parameters.handleQueryParameters();

            // These flags belong to the wrapped request; when either is set, body parameters are
            // not parsed and the query values are the only ones kept.
            if (_wrapped.usingInputStream || _wrapped.usingReader) {
                success = true;
                return;
            }

            // Only methods the connector lists for body parsing go further; others finish with
            // just the query parameters.
            if(!getConnector().isParseBodyMethod(getMethod())) {
                success = true;
                return;
            }

            // Same media-type stripping as getInstance, so a trailing charset parameter does not
            // stop the match.
            String contentType = getContentType();
            if (contentType == null) {
                contentType = "";
            }
            int semicolon = contentType.indexOf(';');
            if (semicolon >= 0) {
                contentType = contentType.substring(0, semicolon).trim();
            } else {
                contentType = contentType.trim();
            }

            // Multipart bodies go to parseParts, which adds the non-file fields to the same
            // Parameters.
            if ("multipart/form-data".equals(contentType)) {
                parseParts();
                success = true;
                return;
            }

            // Any other content type is not an error; the parse counts as successful with only
            // query parameters.
            if (!("application/x-www-form-urlencoded".equals(contentType))) {
                success = true;
                return;
            }

            // A known length takes the fixed-size path; an unknown length falls through to the
            // chunked check.
            int len = getContentLength();

            if (len > 0) {
                int maxPostSize = _wrapped.connector.getMaxPostSize();
                // Example: with maxPostSize 2097152 and a Content-Length of 3000000 the body is
                // refused without reading, and since success is still false the finally block
                // marks the parse failed.
                if ((maxPostSize > 0) && (len > maxPostSize)) {
                    if (_wrapped.context.getLogger().isDebugEnabled()) {
                        _wrapped.context.getLogger().debug(
                                sm.getString("coyoteRequest.postTooLarge"));
                    }
                    checkSwallowInput();
                    return;
                }
                byte[] formData = null;
                // Bodies smaller than CACHED_POST_LEN reuse the wrapped request's postData array,
                // created once and kept on it; larger bodies get an array of exactly len bytes.
                if (len < CACHED_POST_LEN) {
                    if (_wrapped.postData == null){
                        _wrapped.postData = new byte[CACHED_POST_LEN];
                    }
                    formData = _wrapped.postData;
                } else {
                    formData = new byte[len];
                }
                try {
                    // A short read means fewer bytes than Content-Length promised; the parse is
                    // abandoned and marked failed.
                    if (readPostBody(formData, len) != len) {
                        return;
                    }
                } catch (IOException e) {
                    if (_wrapped.context.getLogger().isDebugEnabled()) {
                        _wrapped.context.getLogger().debug(
                                sm.getString("coyoteRequest.parseParameters"), e);
                    }
                    return;
                }
                // Only the first len bytes are decoded, since the reused postData array can be
                // longer than the body.
                parameters.processParameters(formData, 0, len);
            } else if ("chunked".equalsIgnoreCase(
                    _wrapped.coyoteRequest.getHeader("transfer-encoding"))) {
                byte[] formData = null;
                try {
                    formData = readChunkedPostBody();
                } catch (IOException e) {
                    if (_wrapped.context.getLogger().isDebugEnabled()) {
                        _wrapped.context.getLogger().debug(
                                sm.getString("coyoteRequest.parseParameters"), e);
                    }
                    return;
                }
                // Null means the chunked body was empty, so there is nothing to decode and the
                // parse still counts as successful.
                if (formData != null) {
                    parameters.processParameters(formData, 0, formData.length);
                }
            }
            success = true;
        } finally {
            // Every path that returns before success is set, including size refusals, short reads
            // and read errors, ends up here and marks the parse failed.
            if (!success) {
                parameters.setParseFailed(true);
            }
        }

    }
	
	/**
	 * Fills body from index zero with up to len bytes from the cached stream and returns how many
	 * it got. Example: with len 10, reads of 6 then 4 return 10; reads of 6 then -1 return 6,
	 * which the caller treats as a failure.
	 */
	protected int readPostBody(byte body[], int len)
            throws IOException {

        int offset = 0;
        // getStream returns a new stream over the cached body on each call, so it is taken once.
        InputStream in = getStream();
        do {
            int inputLen = in.read(body, offset, len - offset);
            if (inputLen <= 0) {
                return offset;
            }
            offset += inputLen;
        } while ((len - offset) > 0);
        return len;

    }
	
	@Override
	public void setAsyncSupported(boolean asyncSupported)
	{
		_wrapped.setAsyncSupported(asyncSupported);
	}
	
	@Override
	public void setLocalPort(int port)
	{
		_wrapped.setLocalPort(port);
	}
	
	/**
     * Return the Servlet Context to which this servlet request is associated.
     */
	@Override 
    public ServletContext getServletContext()
    {
    	return _wrapped.getServletContext();
    }
	
	@Override
    public AsyncContext startAsync()
    {
    	return _wrapped.startAsync();
    }
	
	@Override
    public AsyncContext startAsync(ServletRequest request, ServletResponse response)
    {
    	return _wrapped.startAsync(request, response);
    }
	
	@Override
    public boolean isAsyncStarted()
    {
    	return _wrapped.isAsyncStarted();
    }
	
	@Override
    public boolean isAsyncDispatching()
    {
    	return _wrapped.isAsyncDispatching();
    }
	
	@Override
    public boolean isAsync()
    {
    	return _wrapped.isAsync();
    }
	
	@Override
    public boolean isAsyncSupported()
    {
    	return _wrapped.isAsyncSupported();
    }
	
	@Override
    public AsyncContext getAsyncContext()
    {
    	return _wrapped.getAsyncContext();
    }
	
	@Override
    public DispatcherType getDispatcherType()
    {
    	return _wrapped.getDispatcherType();
    }
	
	@Override
	public void setRequestedSessionSSL(boolean flag)
	{
		_wrapped.setRequestedSessionSSL(flag);
	}
	
	@Override
	public boolean isRequestedSessionIdFromSSL()
	{
		return _wrapped.isRequestedSessionIdFromSSL();
	}
	
	@Override
    public boolean authenticate(HttpServletResponse response) throws IOException, ServletException
    {
		
    	return _wrapped.authenticate(response);
    }

	@Override
    public void login(String username, String password) throws ServletException
    {
    	 _wrapped.login(username, password);
    }
	
	@Override
    public void logout() throws ServletException
    {
    	 _wrapped.logout();
    }
	
	@Override
    public Collection<Part> getParts() throws IOException, IllegalStateException, ServletException
    {
    	return _wrapped.getParts();
    }
	
	@Override
    public Part getPart(String name) throws IOException, IllegalStateException, ServletException
    {
		return _wrapped.getPart(name);
    }
	
	@Override
	protected void addPathParameter(String name, String value)
	{
		_wrapped.addPathParameter(name, value);
	}
	
	@Override
	protected String getPathParameter(String name)
	{
		return _wrapped.getPathParameter(name);
	}
	
	@Override
  protected boolean isProcessing()
  {
  	return _wrapped.isProcessing();
  }
	
	@Override
  protected B2CConverter getURIConverter()
  {
  	return _wrapped.getURIConverter();
  }
	
	@Override
  protected void setURIConverter(B2CConverter uRIConverter)
  {
		_wrapped.setURIConverter(uRIConverter);
  }
	
	@Override
  protected void checkSwallowInput()
  {
		// All size-limit paths in this class call this, so the decision to swallow the rest of the
		// input always rests with the wrapped request.
		_wrapped.checkSwallowInput();
  }
	
	@Override
  protected Session doGetSession(boolean create)
  {
  	return _wrapped.doGetSession(create);
  }
	
	@Override
  protected String unescape(String s)
  {
  	return _wrapped.unescape(s);
  }
	
	@Override
	protected void parseCookies()
	{
		_wrapped.parseCookies();
	}

	/**
	 * Collects the whole cached body into a ByteChunk in CACHED_POST_LEN-sized reads and returns
	 * it trimmed to its real length, or null when it is empty.
	 */
	protected byte[] readChunkedPostBody() throws IOException
	{
		ByteChunk body = new ByteChunk();
		
		byte[] buffer = new byte[CACHED_POST_LEN];

        int len = 0;
        InputStream in = getStream();
        // The loop stops only when read returns -1; a zero-length read simply goes round again.
        while (len > -1) {
            len = in.read(buffer, 0, CACHED_POST_LEN);
            // The limit is checked before appending: with a limit of 100, 90 bytes held and a
            // 20-byte read, 110 > 100, so input swallowing is checked and the read fails with the
            // chunked-too-large message.
            if (_wrapped.connector.getMaxPostSize() > 0 &&  (body.getLength()+len) > _wrapped.connector.getMaxPostSize()) {
                // Too much data
                checkSwallowInput();
                throw new IOException(
                        sm.getString("coyoteRequest.chunkedPostTooLarge"));
            }
            if(len > 0)
            {
            	body.append(buffer, 0, len);
            }
        }
        // A failure recorded while the body was being cached surfaces here, so a truncated body is
        // reported as an error to parseParameters instead of being decoded.
        if (inputStreamError != null) {
            throw inputStreamError;
        }
        
        if (body.getLength() == 0) {
            return null;
        }
        // The ByteChunk's backing array can be longer than its data; with 5000 bytes held in a
        // larger array, a 5000-byte copy is returned so callers can use the array's length.
        if (body.getLength() < body.getBuffer().length) {
            int length = body.getLength();
            byte[] result = new byte[length];
            System.arraycopy(body.getBuffer(), 0, result, 0, length);
            return result;
        }
        // When the data fills the backing array exactly, that array is returned without copying.
        return body.getBuffer();

    }
	
	
	/**
     * Parse the locales for this request.
     */
	@Override
    protected void parseLocales() {
    	_wrapped.parseLocales();
    }
	
	
	@Override
    protected void parseLocalesHeader(String value) {
		_wrapped.parseLocalesHeader(value);
    }
	
	
	/**
	 * Parses a multipart body into the wrapped request's parts list and adds every non-file field
	 * to the shared Parameters. The result or the error is stored on the wrapped request, so the
	 * parse happens at most once.
	 */
	private void parseParts() {

        // Return immediately if the parts have already been obtained
        if (_wrapped.parts != null || _wrapped.partsParseException != null) {
            return;
        }

        // The servlet's multipart configuration decides whether parsing is allowed and sets its
        // limits.
        MultipartConfigElement mce = getWrapper().getMultipartConfigElement();

        if (mce == null) {
            // Without a servlet configuration, casual parsing uses the connector's maxPostSize for
            // the maximum file size, the maximum request size and the size threshold.
            if(getContext().getAllowCasualMultipartParsing()) {
                mce = new MultipartConfigElement(null,
                        _wrapped.connector.getMaxPostSize(),
                        _wrapped.connector.getMaxPostSize(),
                        _wrapped.connector.getMaxPostSize());
            } else {
                // Parsing is not allowed here; an empty parts list marks the work as done and no
                // body fields become parameters.
                _wrapped.parts  = Collections.emptyList();
                return;
            }
        }

        Parameters parameters = _wrapped.coyoteRequest.getParameters();
        parameters.setLimit(getConnector().getMaxParameterCount());

        boolean success = false;
        try {
            File location;
            String locationStr = mce.getLocation();
            // An empty location means the context's TEMPDIR; a relative one is resolved under
            // TEMPDIR, so "uploads" becomes the absolute path TEMPDIR/uploads.
            if (locationStr == null || locationStr.length() == 0) {
                location = ((File) _wrapped.context.getServletContext().getAttribute(
                        ServletContext.TEMPDIR));
            } else {
                // If relative, it is relative to TEMPDIR
                location = new File(locationStr);
                if (!location.isAbsolute()) {
                    location = new File(
                            (File) _wrapped.context.getServletContext().getAttribute(ServletContext.TEMPDIR),
                            locationStr).getAbsoluteFile();
                }
            }

            // The stored exception also makes the finally block mark the parameter parse failed.
            if (!location.isDirectory()) {
                _wrapped.partsParseException =
                    new IOException(sm.getString("coyoteRequest.uploadLocationInvalid", location));
                return;
            }

            // Create a new file upload handler
            DiskFileItemFactory factory = new DiskFileItemFactory();
            try {
                factory.setRepository(location.getCanonicalFile());
            } catch (IOException ioe) {
                _wrapped.partsParseException = ioe;
                return;
            }
            // Items larger than this threshold are written to the repository directory; smaller
            // ones stay in memory.
            factory.setSizeThreshold(mce.getFileSizeThreshold());

            ServletFileUpload upload = new ServletFileUpload();
            upload.setFileItemFactory(factory);
            upload.setFileSizeMax(mce.getMaxFileSize());
            upload.setSizeMax(mce.getMaxRequestSize());

            // The list is set before parsing, so parts added before a failure stay visible and the
            // early-return check above sees the work as done.
            _wrapped.parts  = new ArrayList<Part>();
            try {
                List<FileItem> items =
                        upload.parseRequest(new ServletRequestContext(this));
                int maxPostSize = getConnector().getMaxPostSize();
                int postSize = 0;
                // The charset is used only to measure parameter names; an unknown encoding leaves
                // it null, and names are then measured in the platform's default charset.
                String enc = getCharacterEncoding();
                Charset charset = null;
                if (enc != null) {
                    try {
                        charset = B2CConverter.getCharset(enc);
                    } catch (UnsupportedEncodingException e) {
                        // Ignore
                    }
                }
                for (FileItem item : items) {
                    ApplicationPart part = new ApplicationPart(item, location);
                    _wrapped.parts.add(part);
                    // Only items without a filename become request parameters; file items are kept
                    // as parts only.
                    if (part.getFilename() == null) {
                        String name = part.getName();
                        String value = null;
                        try {
                            // The value's encoding is chosen in this order: the Parameters
                            // encoding, then the request's declared encoding, then ISO-8859-1. An
                            // unsupported one falls back to ISO-8859-1, and if that also fails the
                            // value stays null.
                            String encoding = parameters.getEncoding();
                            if (encoding == null) {
                                if(enc == null) {
                                    encoding = "ISO-8859-1";
                                } else {
                                    encoding = enc;
                                }
                            }
                            value = part.getString(encoding);
                        } catch (UnsupportedEncodingException uee) {
                            try {
                                value = part.getString("ISO-8859-1");
                            } catch (UnsupportedEncodingException e) {
                                // Ignore
                            }
                        }
                        // Estimates the size the fields would take as a url-encoded form: name "a"
                        // with a 3-byte value counts 1 + 1 + 3 + 1 = 6 bytes.
                        if (maxPostSize > 0) {
                            if (charset == null) {
                                postSize += name.getBytes().length;
                            } else {
                                postSize += name.getBytes(charset).length;
                            }
                            if (value != null) {
                                // Equals sign
                                postSize++;
                                // Value length
                                postSize += part.getSize();
                            }
                            // Value separator
                            postSize++;
                            // Exceeding the limit throws IllegalStateException, which the catch
                            // below turns into the stored parse exception after checking input
                            // swallowing.
                            if (postSize > maxPostSize) {
                                throw new IllegalStateException(
                                        sm.getString("coyoteRequest.maxPostSizeExceeded"));
                            }
                        }
                        parameters.addParameter(name, value);
                    }
                }

                success = true;
            } catch( FileUploadBase.InvalidContentTypeException e ) {
                _wrapped.partsParseException = new ServletException(e);
            } catch( FileUploadBase.SizeException e ) {
                checkSwallowInput();
                _wrapped.partsParseException = new IllegalStateException(e);
            } catch( FileUploadException e ) {
                _wrapped.partsParseException = new IOException(e);
            } catch( IllegalStateException e ) {
                checkSwallowInput();
                _wrapped.partsParseException = e;
            }
        } finally {
            // A stored exception or an unfinished loop marks the shared Parameters as failed, so
            // callers can tell that the form fields may be incomplete.
            if (_wrapped.partsParseException != null || !success) {
                parameters.setParseFailed(true);
            }
        }
    }
	
}
