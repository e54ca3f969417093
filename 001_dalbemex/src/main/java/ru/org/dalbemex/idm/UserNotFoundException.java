/*
 * Checked exception thrown when a user search finds nobody; MultipleFoundException extends it.
 */
package ru.org.dalbemex.idm;

public class UserNotFoundException extends Exception {
	private static final long	serialVersionUID	= 1L;

	public UserNotFoundException() {
	}

	public UserNotFoundException(String message) {
		super(message);
	}
}
