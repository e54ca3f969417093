package com.sun.identity.idm;

import java.util.Set;

/**
 * In-memory stand-in for OpenAM's IdSearchResults: the identities a search found.
 */
public class IdSearchResults {
	private final Set<AMIdentity> results;

	IdSearchResults(Set<AMIdentity> results) {
		this.results = results;
	}

	public Set<AMIdentity> getSearchResults() {
		return results;
	}
}
