package com.iplanet.dpro.session.service;

import com.iplanet.dpro.session.Session;

/**
 * In-memory stand-in for OpenAM's InternalSession: the sign-in service's side of a session.
 * Tests and the example open one for a user, as the sign-in service would, and end() it.
 */
public class InternalSession extends Session {

	/**
	 * @param clientIP the client address the session is bound to, or null for none
	 */
	public InternalSession(String universalId, String clientIP) {
		super(universalId, clientIP);
	}
}
