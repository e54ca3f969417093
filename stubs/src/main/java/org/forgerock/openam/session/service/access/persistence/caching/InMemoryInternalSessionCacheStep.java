package org.forgerock.openam.session.service.access.persistence.caching;

import com.iplanet.dpro.session.SessionID;

/**
 * In-memory stand-in for OpenAM's InMemoryInternalSessionCacheStep. The stand-in keeps one copy
 * of every session and caches nothing, so invalidateCache has nothing to drop.
 */
public class InMemoryInternalSessionCacheStep {

	public void invalidateCache(SessionID sessionID) {
	}
}
