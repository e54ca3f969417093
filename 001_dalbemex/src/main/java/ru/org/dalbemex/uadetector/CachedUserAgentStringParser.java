/*
 * Parses user-agent strings with the shared offline parser and keeps up to cacheSize results in an
 * access-ordered map, so an agent string seen before skips parsing until it falls out of the
 * cache.
 */
package ru.org.dalbemex.uadetector;

import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.uadetector.ReadableUserAgent;
import net.sf.uadetector.UserAgentStringParser;
import net.sf.uadetector.service.UADetectorServiceFactory;

/**
 * User-agent parsing with the offline resource module, the latest results kept in a small cache.
 */
public class CachedUserAgentStringParser {
	static final int							cacheSize	= 1000;
	static final UserAgentStringParser			parser		= UADetectorServiceFactory.getResourceModuleParser();
	/**
	 * The true flag orders entries by access, so removeEldestEntry, which runs after each put,
	 * drops the least recently used entry once size goes past 1000.
	 */
	static final Map<String, ReadableUserAgent>	cache		= new LinkedHashMap<String, ReadableUserAgent>(16, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, ReadableUserAgent> eldest) {
			return size() > cacheSize;
		}
	};

	public static ReadableUserAgent parse(String userAgent) {
		// In an access-ordered map a get also reorders entries, so reads need the lock as well as
		// writes. Parsing runs inside the lock, so a slow parse holds up every other caller.
		synchronized (cache) {
			ReadableUserAgent agent = cache.get(userAgent);
			if (agent == null) {
				agent = parser.parse(userAgent);
				cache.put(userAgent, agent);
			}
			return agent;
		}
	}

	/**
	 * @return e.g. "Chrome 120.0.0.0/Windows"
	 */
	public static String toString(ReadableUserAgent agent) {
		return agent.getName() + " " + agent.getVersionNumber().toVersionString() + "/" + agent.getOperatingSystem().getFamilyName();
	}
}
