package com.iplanet.dpro.session;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory stand-in for OpenAM's Session: the open sessions, each with a random id, its user's
 * universal id and, optionally, the client address it is bound to. InternalSession opens them.
 */
public class Session {
	private static final Map<SessionID, Session> open = new ConcurrentHashMap<SessionID, Session>();
	private static final SecureRandom random = new SecureRandom();
	private final SessionID id;
	private final String universalId;
	private final String clientIP;

	protected Session(String universalId, String clientIP) {
		this.id = new SessionID(new BigInteger(160, random).toString(36));
		this.universalId = universalId;
		this.clientIP = clientIP;
		open.put(id, this);
	}

	/**
	 * @return the open session of that id, or null
	 */
	public static Session getSession(SessionID id) {
		return open.get(id);
	}

	public SessionID getID() {
		return id;
	}

	public String getClientIP() {
		return clientIP;
	}

	public String getProperty(String name) {
		// Only the universal id is held; OpenAM sessions hold many more properties.
		return "sun.am.UniversalIdentifier".equals(name) ? universalId : null;
	}

	public void end() {
		open.remove(id);
	}
}
