package com.sun.identity.idm;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.forgerock.openam.utils.CrestQuery;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;

/**
 * In-memory stand-in for OpenAM's AMIdentityRepository: the users of one realm in AMIdentity's
 * store. When the Java system property named by minPasswordLength is set, a user is created only
 * with a userPassword at least that long.
 */
public class AMIdentityRepository {
	public static final String minPasswordLength = AMIdentityRepository.class.getName() + ".minPasswordLength";
	private final String realm;

	public AMIdentityRepository(SSOToken token, String realm) {
		this.realm = realm;
	}

	/**
	 * The names in this realm that match the pattern ("*" matches any run, case-insensitive) and
	 * hold the values of the control's AND modifiers; at most its maxResults of them.
	 */
	public IdSearchResults searchIdentities(IdType type, String pattern, IdSearchControl control) throws IdRepoException, SSOException {
		String[] parts = pattern.split("\\*", -1);
		StringBuilder regex = new StringBuilder(Pattern.quote(parts[0]));
		for (int i = 1; i < parts.length; i++) {
			regex.append(".*").append(Pattern.quote(parts[i]));
		}
		Pattern names = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
		Set<AMIdentity> found = new LinkedHashSet<AMIdentity>();
		search: for (String universalId : new TreeSet<String>(AMIdentity.store.keySet())) {
			AMIdentity identity = new AMIdentity(universalId);
			// The IdType argument is ignored, since only users are stored; OpenAM searches the
			// identity type it is given.
			if (!universalId.equals(AMIdentity.dn(identity.getName(), realm)) || !names.matcher(identity.getName()).matches()) {
				continue;
			}
			for (Map.Entry<String, Set<String>> modifier : control.andModifiers.entrySet()) {
				if (!identity.getAttribute(modifier.getKey()).containsAll(modifier.getValue())) {
					continue search;
				}
			}
			if (control.maxResults > 0 && found.size() >= control.maxResults) {
				break;
			}
			found.add(identity);
		}
		return new IdSearchResults(found);
	}

	public IdSearchResults searchIdentities(IdType type, CrestQuery query, IdSearchControl control) throws IdRepoException, SSOException {
		return searchIdentities(type, query.getQueryId(), control);
	}

	public AMIdentity createIdentity(IdType type, String name, Map<String, Set<String>> attributes) throws IdRepoException, SSOException {
		Map<String, Set<String>> stored = new TreeMap<String, Set<String>>(String.CASE_INSENSITIVE_ORDER);
		for (Map.Entry<String, Set<String>> entry : attributes.entrySet()) {
			stored.put(entry.getKey(), new TreeSet<String>(entry.getValue()));
		}
		String minLength = System.getProperty(minPasswordLength);
		if (minLength != null) {
			Set<String> password = stored.get("userPassword");
			if (password == null || password.isEmpty() || password.iterator().next().length() < Integer.parseInt(minLength)) {
				throw new IdRepoException("The password length must be at least " + minLength);
			}
		}
		String universalId = AMIdentity.dn(name, realm);
		if (AMIdentity.store.putIfAbsent(universalId, stored) != null) {
			throw new IdRepoException("Name already exists: " + name);
		}
		return new AMIdentity(universalId);
	}

	public void deleteIdentities(Set<AMIdentity> identities) {
		for (AMIdentity identity : identities) {
			AMIdentity.store.remove(identity.getUniversalId());
		}
	}
}
