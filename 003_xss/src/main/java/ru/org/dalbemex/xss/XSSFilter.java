/*
 * Servlet filter that applies configured header rules to HTTP responses through
 * XSSResponseWrapper. init parses the three init-params into the fields. doFilter hands the filter
 * itself, the request and the response to a new wrapper, runs the chain against that wrapper, and
 * then copies any text the wrapper buffered into the real response.
 */
package ru.org.dalbemex.xss;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter against XSS and framing; declared in web.xml with the init-params extraHeaders (one
 * "Name: value" a line), hideHeaders (names separated by commas) and iFrameEmbedAllow
 * ("param=value1,value2" entries separated by ";").
 */
public class XSSFilter implements Filter {
	static final Logger logger = LoggerFactory.getLogger(XSSFilter.class.getName());
	/**
	 * Kept in init-param order. A repeated name stays as a separate entry.
	 */
	List<Pair<String, String>> extraHeaders = new ArrayList<Pair<String, String>>();
	/**
	 * Maps a parameter name to the values that allow framing. A repeated name keeps only its last
	 * rule.
	 */
	Map<String, Set<String>> iFrameEmbedAllow = new HashMap<String, Set<String>>();
	Set<String> hideHeaders = new HashSet<String>();

	@Override
	public void init(FilterConfig config) throws ServletException {
		// StringUtils.split treats \r and \n each as a separator and drops empty tokens, so CRLF
		// and LF line ends both work. Lines without a colon are skipped, and only the first colon
		// splits, so "X-Frame-Options: DENY" gives the pair (X-Frame-Options, DENY).
		for (String line : StringUtils.split(StringUtils.defaultString(config.getInitParameter("extraHeaders")), "\r\n")) {
			if (line.contains(":")) {
				extraHeaders.add(Pair.of(StringUtils.substringBefore(line, ":").trim(), StringUtils.substringAfter(line, ":").trim()));
			}
		}
		for (String name : StringUtils.split(StringUtils.defaultString(config.getInitParameter("hideHeaders")), ",")) {
			hideHeaders.add(name.trim());
		}
		// "embed=partner,other;mode=widget" gives embed mapped to {partner, other} and mode mapped
		// to {widget}. A rule without "=" maps its whole text to an empty set.
		for (String rule : StringUtils.split(StringUtils.defaultString(config.getInitParameter("iFrameEmbedAllow")), ";")) {
			iFrameEmbedAllow.put(StringUtils.substringBefore(rule, "=").trim(),
					new HashSet<String>(Arrays.asList(StringUtils.stripAll(StringUtils.split(StringUtils.substringAfter(rule, "="), ",")))));
		}
		logger.info("extraHeaders={} hideHeaders={} iFrameEmbedAllow={}", extraHeaders, hideHeaders, iFrameEmbedAllow);
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// Non-HTTP traffic passes through unwrapped.
		if (!(request instanceof HttpServletRequest && response instanceof HttpServletResponse)) {
			chain.doFilter(request, response);
			return;
		}
		XSSResponseWrapper wrapper = new XSSResponseWrapper(this, (HttpServletRequest) request, (HttpServletResponse) response);
		chain.doFilter(request, wrapper);
		// the wrapper keeps writer output in its buffer: write it out to the real response
		String buffered = wrapper.toString();
		// Nothing is copied when the wrapper gives null.
		if (buffered != null) {
			response.getWriter().write(buffered);
		}
	}

	@Override
	public void destroy() {
	}
}
