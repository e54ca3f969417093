package ru.org.dalbemex.xss;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XSSRequestWrapper {
	static final Logger logger = LoggerFactory.getLogger(XSSRequestWrapper.class.getName());
	/**
	 * A scheme is a letter, then letters, digits, +, . or -, ending at a colon. No match means a
	 * relative URL.
	 */
	static final Pattern SCHEME = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.-]*):");

	/**
	 * A relative URL, or an http or https one, is kept; any other scheme (javascript:, data:, ...)
	 * gives the context root instead.
	 */
	public static String getSafeURL(HttpServletRequest request, String source, String url) {
		// browsers drop spaces and control characters before they read the scheme
		Matcher scheme = SCHEME.matcher(url.replaceAll("[\\x00-\\x20]", ""));
		// The comparison ignores case, so HTTPS: is kept too.
		if (!scheme.find() || scheme.group(1).equalsIgnoreCase("http") || scheme.group(1).equalsIgnoreCase("https")) {
			return url;
		}
		logger.warn("unsafe URL from {}: ({}) at {}", source, url, request.getRequestURL());
		// The context root, for example /app/ when the context path is /app.
		return request.getContextPath() + "/";
	}
}
