package ru.org.dalbemex.idm;

import com.sun.identity.idm.AMIdentity;

import java.util.Set;

/**
 * A search that was to find one user found several.
 */
public class MultipleFoundException extends UserNotFoundException {
	private static final long		serialVersionUID	= 1L;
	/**
	 * This extends the not-found exception, so catching UserNotFoundException also catches several
	 * matches.
	 */
	public final Set<AMIdentity>	identities;

	public MultipleFoundException(String message, Set<AMIdentity> identities) {
		super(message);
		this.identities = identities;
	}
}
