package com.iplanet.sso;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

import com.iplanet.dpro.session.Session;
import com.iplanet.dpro.session.SessionID;

/**
 * In-memory stand-in for OpenAM's SSOTokenManager: tokens over the sessions the stand-in holds.
 */
public class SSOTokenManager {
	private static final SSOTokenManager instance = new SSOTokenManager();

	public static SSOTokenManager getInstance() {
		return instance;
	}

	/**
	 * The session of the iPlanetDirectoryPro cookie, used from the request's remote address.
	 */
	public SSOToken createSSOToken(HttpServletRequest request) throws SSOException {
		return createSSOToken(new SessionID(request).toString(), request.getRemoteAddr());
	}

	public SSOToken createSSOToken(String sid) throws SSOException {
		Session session = Session.getSession(new SessionID(sid));
		if (session == null) {
			throw new SSOException("Invalid session ID " + sid);
		}
		return new Token(session);
	}

	/**
	 * Refuses a session bound to another client address.
	 */
	public SSOToken createSSOToken(String sid, String clientIP) throws SSOException {
		Token token = (Token) createSSOToken(sid);
		if (token.session.getClientIP() != null && !token.session.getClientIP().equals(clientIP)) {
			throw new SSOException("Session " + sid + " is bound to another client address than " + clientIP);
		}
		return token;
	}

	public boolean isValidToken(SSOToken token) {
		return token instanceof Token && ((Token) token).isOpen();
	}

	private static class Token implements SSOToken {
		final Session session;

		Token(Session session) {
			this.session = session;
		}

		boolean isOpen() {
			// A session is valid exactly while it is in Session's map; nothing times it out as
			// idle or too old.
			return Session.getSession(session.getID()) == session;
		}

		@Override
		public Principal getPrincipal() throws SSOException {
			final String name = getProperty("sun.am.UniversalIdentifier");
			return new Principal() {
				@Override
				public String getName() {
					return name;
				}
			};
		}

		@Override
		public String getProperty(String name) throws SSOException {
			if (!isOpen()) {
				throw new SSOException("Session has ended: " + session.getID());
			}
			// Only sun.am.UniversalIdentifier has a value here; other session properties, such as
			// UserId or Principal, read as null.
			return session.getProperty(name);
		}

		@Override
		public String getProperty(String name, boolean ignoreState) throws SSOException {
			return getProperty(name);
		}
	}
}
