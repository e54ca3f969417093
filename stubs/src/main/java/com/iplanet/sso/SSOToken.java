package com.iplanet.sso;

import java.security.Principal;

/**
 * In-memory stand-in for OpenAM's SSOToken: a handle on a session, made by SSOTokenManager.
 */
public interface SSOToken {
	Principal getPrincipal() throws SSOException;

	String getProperty(String name) throws SSOException;

	/**
	 * The stand-in reads the property the same way whatever the flag says.
	 */
	String getProperty(String name, boolean ignoreState) throws SSOException;
}
