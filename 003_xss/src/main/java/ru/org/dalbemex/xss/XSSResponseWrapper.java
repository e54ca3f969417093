/*
 * Wraps a servlet response so that headers whose lower-cased name is in the filter's hideHeaders
 * are dropped, the filter's extra headers are added at construction, redirects go through
 * XSSRequestWrapper.getSafeURL, and writer output is buffered in memory. The writer and the output
 * stream exclude each other: whichever is obtained first makes the other throw
 * IllegalStateException. toString hands back the buffered text.
 */
package ru.org.dalbemex.xss;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Response wrapper; adds configured extra headers, hides filtered headers, sanitizes redirects
 * and buffers writer output.
 */
public class XSSResponseWrapper extends HttpServletResponseWrapper {
	static final Logger logger = LoggerFactory.getLogger(XSSResponseWrapper.class.getName());
	XSSFilter filter;
	HttpServletResponse response;
	HttpServletRequest request;

	protected CharArrayWriter charWriter;
	protected PrintWriter writer;
	protected boolean getOutputStreamCalled = false;
	protected boolean getWriterCalled;

	public XSSResponseWrapper(XSSFilter filter, HttpServletRequest request, HttpServletResponse response) {
		super(response);
		
		this.filter = filter;
		this.response = response;
		this.request = request;
		
		charWriter = new CharArrayWriter();
		
		// copy extra headers to response headers
		for (Pair<String, String> header: filter.extraHeaders) {
			// When pass becomes true, this extra header is not added.
			boolean pass = false;

			// determine extra header X-Frame-Options for embed rule
			if (!(filter.iFrameEmbedAllow.size() <= 0
					|| !header.getKey().equals("X-Frame-Options"))) {
				
				if ("true".equals(request.getAttribute("iFrameEmbedAllow"))) {
					pass = true;
				}

				// determine white-listed query parameter
				for (Map.Entry<String, Set<String>> rule: filter.iFrameEmbedAllow.entrySet()) {
					if (request.getParameterMap().keySet().contains(rule.getKey())
							&& rule.getValue().contains(request.getParameter(rule.getKey()))) {
						pass = true;
					}
				}
			}
			
			// copy header
			if (!pass)
				addHeader(header.getKey(), header.getValue());
		}
	}
	
	@Override
	public void setHeader(String name, String value) {
		if (!filter.hideHeaders.contains(name.toLowerCase())) {
			((HttpServletResponse) this.getResponse()).setHeader(name, value);
		}
	}
	
	@Override
	public void addHeader(String name, String value) {
		if (!filter.hideHeaders.contains(name.toLowerCase())) {
			((HttpServletResponse) this.getResponse()).addHeader(name, value);
		}
	}
	
	@Override
	public void sendRedirect(String location) throws IOException {
		// If either response is already committed, the call does nothing and throws nothing.
		if (!this.isCommitted() && !((HttpServletResponse) this.getResponse()).isCommitted()) {
			((HttpServletResponse) this.getResponse()).setHeader("X-Frame-Options", "");
			
			((HttpServletResponse) this.getResponse()).sendRedirect(XSSRequestWrapper.getSafeURL(this.request, "sendRedirect", location));
		}
	}
	
	@Override
	    public PrintWriter getWriter() throws IOException {
	    	return getWriterOverriden();
	    }
	    
	    @Override
	    public ServletOutputStream getOutputStream()  throws IOException {
	    	if (this.getWriterCalled) {
	    		throw new IllegalStateException("getWriter already called");
	    	}
	    	getOutputStreamCalled = true;
	    	// Bytes written here go directly to the wrapped response, not into charWriter.
	    	return super.getOutputStream();
	    }

	    public PrintWriter getWriterOverriden() throws IOException {
	    	// Repeated calls return the same writer, so all text collects in one charWriter.
	    	if (writer != null) {
	    		return writer;
	    	}
	    	
	    	if (this.getOutputStreamCalled) {
	    		throw new IllegalStateException("getOutputStream already called");
	    	}

	    	getWriterCalled = true;
	    	writer = new PrintWriter(charWriter);
	        return writer;
    }
    
	@Override
	    public String toString() {
	    	String s = null;
	    	// The result is null when no writer was obtained, even if the output stream was used.
	    	if (writer != null) {
	    		s = charWriter.toString();
	    	}
	    	return s;
	    }
}
