package com.iplanet.dpro.session;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * In-memory stand-in for OpenAM's SessionID: the id of a session, equal when the ids are.
 */
public class SessionID {
	private final String id;

	public SessionID(String id) {
		this.id = id;
	}

	/**
	 * The id in the request's iPlanetDirectoryPro cookie, null without one.
	 */
	public SessionID(HttpServletRequest request) {
		String value = null;
		if (request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				// The cookie name is fixed in this stub; OpenAM reads it from its configuration.
				if (cookie.getName().equals("iPlanetDirectoryPro")) {
					value = cookie.getValue();
				}
			}
		}
		id = value;
	}

	@Override
	public String toString() {
		return id;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof SessionID && String.valueOf(id).equals(String.valueOf(((SessionID) other).id));
	}

	@Override
	public int hashCode() {
		return String.valueOf(id).hashCode();
	}
}
