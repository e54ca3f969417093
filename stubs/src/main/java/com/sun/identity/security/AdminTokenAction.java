/*
 * Opens its admin session itself, bound to no client address, instead of signing in.
 */
package com.sun.identity.security;

import java.security.PrivilegedAction;

import com.iplanet.dpro.session.service.InternalSession;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;

/**
 * In-memory stand-in for OpenAM's AdminTokenAction: a token of the admin session, opened once.
 */
public class AdminTokenAction implements PrivilegedAction<SSOToken> {
	private static final AdminTokenAction instance = new AdminTokenAction();
	private final InternalSession session = new InternalSession("id=amadmin,ou=user,dc=openam,dc=forgerock,dc=org", null);

	public static AdminTokenAction getInstance() {
		return instance;
	}

	@Override
	public SSOToken run() {
		try {
			return SSOTokenManager.getInstance().createSSOToken(session.getID().toString());
		} catch (SSOException e) {
			throw new IllegalStateException(e);
		}
	}
}
