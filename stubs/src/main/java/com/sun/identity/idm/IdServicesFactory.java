/*
 * Always gives the same IdRemoteCachedServicesImpl, whatever SystemProperties.isServerMode() says.
 */
package com.sun.identity.idm;

import com.sun.identity.idm.remote.IdRemoteCachedServicesImpl;

/**
 * In-memory stand-in for OpenAM's IdServicesFactory.
 */
public class IdServicesFactory {
	private static final IdServices services = new IdRemoteCachedServicesImpl();

	public static IdServices getDataStoreServices() {
		return services;
	}
}
