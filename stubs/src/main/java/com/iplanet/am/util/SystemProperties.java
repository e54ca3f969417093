package com.iplanet.am.util;

/**
 * In-memory stand-in for OpenAM's SystemProperties: Java system properties, in server mode.
 */
public class SystemProperties {

	public static String get(String name) {
		return System.getProperty(name);
	}

	public static boolean isServerMode() {
		// Always true in this stub; OpenAM reads server mode from its configuration.
		return true;
	}
}
