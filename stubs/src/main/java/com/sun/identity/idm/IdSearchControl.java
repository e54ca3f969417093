package com.sun.identity.idm;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * In-memory stand-in for OpenAM's IdSearchControl. Found identities read their attributes from
 * the store, so which attributes a search returns makes no difference here.
 */
public class IdSearchControl {
	int maxResults;
	Map<String, Set<String>> andModifiers = Collections.emptyMap();

	public void setAllReturnAttributes(boolean all) {
	}

	public void setReturnAttributes(Set<String> names) {
	}

	/**
	 * @param maxResults 0 or less for all
	 */
	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	/**
	 * Each of these attributes must hold the given values.
	 */
	public void setSearchModifiers(IdSearchOpModifier modifier, Map<String, Set<String>> avPairs) {
		this.andModifiers = avPairs;
	}
}
