package com.sun.identity.idm;

/**
 * In-memory stand-in for OpenAM's IdRepoException: an identity store error.
 */
public class IdRepoException extends Exception {
	private static final long serialVersionUID = 1L;

	public IdRepoException(String message) {
		super(message);
	}
}
