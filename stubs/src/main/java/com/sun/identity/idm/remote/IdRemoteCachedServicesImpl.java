package com.sun.identity.idm.remote;

import java.util.Set;

import com.sun.identity.idm.IdCachedServices;

/**
 * In-memory stand-in for OpenAM's IdRemoteCachedServicesImpl. The stand-in keeps one copy of
 * everything and caches nothing, so dirtyCache has nothing to drop.
 */
public class IdRemoteCachedServicesImpl implements IdCachedServices {

	@Override
	public void dirtyCache(String universalId, int changeType, boolean cosType, boolean aciChange, Set<String> attrNames) {
	}
}
