package com.sun.identity.idm;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;

/**
 * In-memory stand-in for OpenAM's IdUtils.
 */
public class IdUtils {

	/**
	 * @return the identity named by the token's sun.am.UniversalIdentifier
	 */
	public static AMIdentity getIdentity(SSOToken token) throws IdRepoException, SSOException {
		return getIdentity(token, token.getProperty("sun.am.UniversalIdentifier"));
	}

	public static AMIdentity getIdentity(SSOToken token, String universalId) throws IdRepoException {
		return new AMIdentity(universalId);
	}
}
