package com.iplanet.sso;

/**
 * In-memory stand-in for OpenAM's SSOException: a session or token that can't be used.
 */
public class SSOException extends Exception {
	private static final long serialVersionUID = 1L;

	public SSOException(String message) {
		super(message);
	}
}
