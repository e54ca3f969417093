package org.forgerock.guice.core;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory stand-in for OpenAM's InjectorHolder: one instance per class, made on first use.
 */
public class InjectorHolder {
	private static final Map<Class<?>, Object> instances = new HashMap<Class<?>, Object>();

	public static synchronized <T> T getInstance(Class<T> type) {
		try {
			if (!instances.containsKey(type)) {
				// This needs a no-argument constructor and injects nothing, unlike Guice, which
				// fills @Inject dependencies.
				instances.put(type, type.getDeclaredConstructor().newInstance());
			}
			return type.cast(instances.get(type));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
