package ru.org.dalbemex.web;

import javax.servlet.ServletRequest;

public class UIRequestWrapper {

	/**
	 * @return the authentication chain the page asked for in the service parameter, or null
	 */
	public static String getService(ServletRequest request) {
		// Null when the request has no service parameter; otherwise the value as sent.
		return request.getParameter("service");
	}
}
