package com.sun.identity.idm;

import java.util.Set;

/**
 * In-memory stand-in for OpenAM's IdCachedServices: data store services with a cache.
 */
public interface IdCachedServices extends IdServices {
	void dirtyCache(String universalId, int changeType, boolean cosType, boolean aciChange, Set<String> attrNames);
}
