package com.iplanet.sso.providers.dpro;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;

import java.text.MessageFormat;

/**
 * The project's own debug text of a token (not part of OpenAM's API).
 */
public class SSOTokenDebug {
	final SSOToken	token;

	public SSOTokenDebug(SSOToken token) {
		this.token = token;
	}

	/**
	 * @return token=[principal=(...) uid=(...)], or the error's message when the token can't be read
	 */
	public String toString() {
		// Reading the principal or the property can throw an SSOException, for example once the
		// session has ended. The text then carries that error's message.
		try {
			return MessageFormat.format("token=[principal=({0}) uid=({1})]", token.getPrincipal().getName(), token.getProperty("sun.am.UniversalIdentifier"));
		} catch (SSOException e) {
			return MessageFormat.format("token=[{0}]", e.getMessage());
		}
	}
}
