/*
 * Attributes live in one static map in this JVM rather than in a data store, and every AMIdentity
 * with the same universal id shares them, so one object's store() or removeAttributes is seen at
 * once by the others.
 */
package com.sun.identity.idm;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.iplanet.sso.SSOException;

/**
 * In-memory stand-in for OpenAM's AMIdentity: a user in the one store the stand-in keeps, keyed
 * by universal id. Attribute names are case-insensitive; an absent attribute reads as an empty
 * set. setAttributes is staged until store(); removeAttributes and setActiveStatus write at once.
 */
public class AMIdentity {
	static final Map<String, Map<String, Set<String>>> store = new ConcurrentHashMap<String, Map<String, Set<String>>>();
	private final String universalId;
	private final String name;
	private final Map<String, Set<String>> staged = new TreeMap<String, Set<String>>(String.CASE_INSENSITIVE_ORDER);

	AMIdentity(String universalId) throws IdRepoException {
		// Only the id= prefix and a comma are checked; the rest of the DN is not parsed.
		if (!universalId.startsWith("id=") || !universalId.contains(",")) {
			throw new IdRepoException("Invalid universal id " + universalId);
		}
		this.universalId = universalId;
		this.name = universalId.substring(3, universalId.indexOf(','));
	}

	/**
	 * E.g. id=demo,ou=user,o=clients,ou=services,dc=openam,dc=forgerock,dc=org for demo in /clients.
	 */
	static String dn(String name, String realm) {
		String realmDn = "";
		for (String part : realm.split("/")) {
			if (!part.isEmpty()) {
				realmDn = "o=" + part + "," + realmDn;
			}
		}
		return "id=" + name + ",ou=user," + realmDn + (realmDn.isEmpty() ? "" : "ou=services,") + "dc=openam,dc=forgerock,dc=org";
	}

	private Map<String, Set<String>> attributes() throws IdRepoException {
		Map<String, Set<String>> attributes = store.get(universalId);
		if (attributes == null) {
			throw new IdRepoException("No such identity " + universalId);
		}
		return attributes;
	}

	public String getName() {
		return name;
	}

	public String getUniversalId() {
		return universalId;
	}

	public Set<String> getAttribute(String attribute) throws IdRepoException, SSOException {
		Set<String> value = attributes().get(attribute);
		return value == null ? new TreeSet<String>() : new TreeSet<String>(value);
	}

	public Map<String, Set<String>> getAttributes(Set<String> names) throws IdRepoException, SSOException {
		Map<String, Set<String>> values = new TreeMap<String, Set<String>>(String.CASE_INSENSITIVE_ORDER);
		for (String attribute : names) {
			values.put(attribute, getAttribute(attribute));
		}
		return values;
	}

	public void setAttributes(Map<String, Set<String>> attributes) {
		staged.putAll(attributes);
	}

	public void removeAttributes(Set<String> names) throws IdRepoException, SSOException {
		for (String attribute : names) {
			attributes().remove(attribute);
		}
	}

	public void store() throws IdRepoException, SSOException {
		for (Map.Entry<String, Set<String>> entry : staged.entrySet()) {
			attributes().put(entry.getKey(), new TreeSet<String>(entry.getValue()));
		}
		staged.clear();
	}

	/**
	 * @return false only when inetuserstatus is Inactive
	 */
	public boolean isActive() throws IdRepoException, SSOException {
		return !getAttribute("inetuserstatus").contains("Inactive");
	}

	public void setActiveStatus(boolean active) throws IdRepoException, SSOException {
		attributes().put("inetuserstatus", Collections.singleton(active ? "Active" : "Inactive"));
	}

	public boolean isExists() {
		return store.containsKey(universalId);
	}
}
