/*
 * Wraps one directory user and the ways to reach it: an existing session token, an internal
 * session, a request, a ready identity, or a search in a realm by a key or an attribute map. Some
 * constructors resolve the identity at once; others only record how to find it, and initIdentity
 * resolves it later. It takes the identity from a token when one is set, otherwise it searches,
 * and it can create the user when none is found. Writes go through save, which compares the new
 * values with the stored ones, rebuilds cn, removes emptied attributes, stores the entry and marks
 * cache entries dirty. Static helpers convert directory timestamps and format tokens and requests
 * for logs.
 */
package ru.org.dalbemex.idm;

import com.iplanet.am.util.SystemProperties;
import com.iplanet.dpro.session.service.InternalSession;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;
import com.iplanet.sso.providers.dpro.SSOTokenDebug;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.AMIdentityRepository;
import com.sun.identity.idm.IdCachedServices;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.idm.IdSearchControl;
import com.sun.identity.idm.IdSearchOpModifier;
import com.sun.identity.idm.IdSearchResults;
import com.sun.identity.idm.IdServices;
import com.sun.identity.idm.IdServicesFactory;
import com.sun.identity.idm.IdType;
import com.sun.identity.idm.IdUtils;
import com.sun.identity.idm.remote.IdRemoteCachedServicesImpl;
import com.sun.identity.security.AdminTokenAction;

import java.security.AccessController;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.forgerock.openam.utils.CrestQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.org.dalbemex.geo.Client;
import ru.org.dalbemex.uadetector.CachedUserAgentStringParser;
import ru.org.dalbemex.web.CommonConstants;

public class User {
	private static Logger	logger	= LoggerFactory.getLogger(User.class);
	/**
	 * Area where we search user by msisdn or source uid
	 */
	public static String	defaultRealm	= "/clients";
	public String		realm			= defaultRealm;
	/**
	 * Attribute that key is matched against. The default "uid" makes search treat key as an
	 * identity name (or a universal id starting with "id="), not as an attribute value.
	 */
	public String		field			= "uid";
	public String		key;
	public static String	defaultType		= "test";
	/**
	 * Optional user type. When set, create stores it as sn, and makeCN strips a "type-" prefix
	 * from uid inside cn. The value "terminal" also stores the key as telephoneNumber.
	 */
	public String		type			= null;

	public User(String _realm, String field, String value) {
		realm = _realm;
		this.field = field;
		// The search wildcards *, ? and % are removed so the key cannot widen a match; for example
		// "79*12?" becomes "7912". A null value fails here.
		this.key = value.replace("*", "").replace("?", "").replace("%", "");
	}

	public User(String _realm, String _type, String _field, String _msisdn) {
		this(_realm, _field, _msisdn);
		type = _type;
	}

	/**
	 * When set, initIdentity takes the identity from this token instead of searching.
	 */
	public SSOToken	token		= null;

	public User(SSOToken _token) {
		token = _token;
	}

	public User(InternalSession session) throws SSOException, IdRepoException {
		// Resolves at once, under the admin token, from the session's universal identifier
		// property.
		identity = IdUtils.getIdentity(AccessController.doPrivileged(AdminTokenAction.getInstance()), session.getProperty("sun.am.UniversalIdentifier"));
	}

	public User(SSOToken _token, boolean isAdmin) throws SSOException, IdRepoException {
		// With isAdmin false only the token is kept, and initIdentity later takes the identity
		// from it. With true, the identity is looked up by the token's universal identifier under
		// the admin token.
		if (isAdmin) {
			SSOToken atoken = AccessController.doPrivileged(AdminTokenAction.getInstance());
			identity = IdUtils.getIdentity(atoken, _token.getProperty("sun.am.UniversalIdentifier", true));
		}
		token = _token;
	}

	public User(AMIdentity amid) {
		this.identity = amid;
	}

	public User(HttpServletRequest request) throws SSOException {
		// Only the token is created here; the identity is resolved later by initIdentity.
		token = SSOTokenManager.getInstance().createSSOToken(request);
	}

	public User(HttpServletRequest request, boolean isAdmin) throws SSOException, IdRepoException {
		token = SSOTokenManager.getInstance().createSSOToken(request);
		if (isAdmin) {
			identity = IdUtils.getIdentity(AccessController.doPrivileged(AdminTokenAction.getInstance()), token.getProperty("sun.am.UniversalIdentifier", true));
		}
	}

	/**
	 * Construct user from search attrs like telephoneNumber=1234567890,sn=...,
	 * @param realm
	 * @param map
	 * @throws UserNotFoundException
	 */
	public User(String realm, Map<String, String> map) throws UserNotFoundException {
		this.realm = realm;
		IdSearchResults results;
		try {
			// Repository failures are rethrown unchecked, so the checked path only reports
			// not-found or several matches.
			results = search(map);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// A null results object leaves identity null without an exception.
		if (results != null) {
			Set<AMIdentity> resultsSet = results.getSearchResults();
			// Exactly one match is accepted. The attribute search asks for at most two results,
			// which is enough to tell one match from many.
			if (resultsSet != null && resultsSet.size() == 1) {
				identity = resultsSet.iterator().next();
			} else if (resultsSet != null && resultsSet.size() > 1) {
				if (logger.isDebugEnabled())
					logger.debug("found {} by ({}) in ({})", resultsSet.size(), map, realm);
				throw new MultipleFoundException("Multiple result found " + map.toString(), resultsSet);
			} else {
				if (logger.isDebugEnabled())
					logger.debug("found {} by ({}) in ({})", resultsSet.size(), map, realm);
				throw new UserNotFoundException("Not found " + map.toString());
			}
		}
	}

	/**
	 * Resolves the identity from field and key. A uid key starting with "id=" is read directly as
	 * a universal id, a plain uid is searched by name, and any other field is searched as an
	 * attribute equal to the key. Returns null only when the repository returns no results object.
	 */
	private AMIdentity search() throws SSOException, IdRepoException, UserNotFoundException {
		IdSearchResults results;
		// Case-insensitive keys let attribute names match whatever case callers use.
		Map<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER); 
		if (field.equals("uid")) {
			String uid = GetUID();
			if (StringUtils.startsWith(uid, "id=")) {
				return IdUtils.getIdentity(AccessController.doPrivileged(AdminTokenAction.getInstance()), uid);
			}
			results = search(uid);
		} else {
			map.put(field, key);
			results = search(map);
		}
		if (results != null) {
			Set<AMIdentity> resultsSet = results.getSearchResults();
			if (resultsSet != null && resultsSet.size() == 1) {
				return (resultsSet.iterator().next());
			} else if (resultsSet != null && resultsSet.size() > 1) {
				if (logger.isDebugEnabled())
					logger.debug("found {} ", resultsSet);
				throw new MultipleFoundException("Multiple result found " + map.toString(), resultsSet);
			}
			if (logger.isDebugEnabled())
				logger.debug("found {} by ({})=({}) in ({})", resultsSet.size(), field, key, realm);
			// Reached for an empty or null result set.
			throw new UserNotFoundException();
		}
		return null;
	}
	/**
	 * Search user by uid
	 * @param uid
	 * @return
	 * @throws SSOException
	 * @throws IdRepoException
	 */
	private IdSearchResults search(String uid) throws SSOException, IdRepoException {
		// Matches by identity name under the admin token, with a limit of one result and only the
		// uid attribute returned.
		SSOToken atoken = AccessController.doPrivileged(AdminTokenAction.getInstance());
		AMIdentityRepository idr = new AMIdentityRepository(atoken, realm);
		IdSearchControl sc = new IdSearchControl();
		sc.setAllReturnAttributes(false);
		sc.setReturnAttributes(new HashSet<String>(Arrays.asList(new String[] { "uid" })));
		sc.setMaxResults(1);
		
		return idr.searchIdentities(IdType.USER, uid, sc);
	}
	/**
	 * Search by attributes map
	 * @param map
	 * @return
	 * @throws SSOException
	 * @throws IdRepoException
	 */
	private IdSearchResults search(Map<String, String> map) throws SSOException, IdRepoException {
		if (logger.isDebugEnabled())
			logger.debug("search id=* AND {}", map);
		SSOToken atoken = AccessController.doPrivileged(AdminTokenAction.getInstance());
		AMIdentityRepository idr = new AMIdentityRepository(atoken, realm);
		IdSearchControl sc = new IdSearchControl();
		sc.setAllReturnAttributes(false);
		// A limit of two lets the map constructor and search() detect ambiguity without reading
		// every match.
		sc.setMaxResults(2);
		// Each value is wrapped in a one-element set because search modifiers take sets. Keys that
		// differ only in case collapse into one entry.
		Map<String, Set<String>> map2 = new TreeMap<String, Set<String>>(String.CASE_INSENSITIVE_ORDER);
		for (String key : map.keySet()) {
			Set<String> value = new TreeSet<String>();
			value.add(map.get(key));
			map2.put(key, value);
		}
		sc.setSearchModifiers(IdSearchOpModifier.AND, map2);
		// The name pattern "*" matches any identity, so only the AND attribute conditions narrow
		// the result.
		CrestQuery crestQuery = new CrestQuery("*", null, null, false);

		return idr.searchIdentities(IdType.USER, crestQuery, sc);
	}

	/**
	 * Search users with id "*" matching all the given attributes
	 * @param map
	 * @param realm
	 * @param maxResults
	 * @return
	 * @throws SSOException
	 * @throws IdRepoException
	 */
	public static IdSearchResults searchIdentities(Map<String, String> map, String realm, int maxResults) throws SSOException, IdRepoException {
		if (logger.isDebugEnabled())
			logger.debug("search id=* AND {}", map);
		SSOToken atoken = AccessController.doPrivileged(AdminTokenAction.getInstance());
		AMIdentityRepository idr = new AMIdentityRepository(atoken, realm);
		IdSearchControl sc = new IdSearchControl();
		sc.setAllReturnAttributes(false);
		sc.setReturnAttributes(new HashSet<String>(Arrays.asList(new String[] { "uid" })));
		sc.setMaxResults(maxResults);
		Map<String, Set<String>> map2 = new TreeMap<String, Set<String>>(String.CASE_INSENSITIVE_ORDER);
		for (String key : map.keySet()) {
			Set<String> value = new TreeSet<String>();
			value.add(map.get(key));
			map2.put(key, value);
		}
		sc.setSearchModifiers(IdSearchOpModifier.AND, map2);
		CrestQuery crestQuery = new CrestQuery("*", null, null, false);
		return idr.searchIdentities(IdType.USER, crestQuery, sc);
	}

	/**
	 * The resolved identity: null until a constructor, initIdentity or create sets it, and reset
	 * to null by delete.
	 */
	public AMIdentity	identity	= null;

	public String GetUID() {
		if (StringUtils.startsWith(key, "id=")) {
			return key;
		} else {
			return key;
		}
	}
	/**
	 * Set cn attribute
	 * @param changed
	 * @throws SSOException
	 * @throws IdRepoException
	 */
	private void makeCN(Map<String, Set<String>> changed) throws SSOException, IdRepoException {
		// cn is rebuilt only when one of these keys changes.
		if (!changed.containsKey("sn") && !changed.containsKey("uid") && !changed.containsKey("employeeNumber") && !changed.containsKey("telephoneNumber")) {
			return;
		}
		// Each of the four parts falls back to the stored attribute when the change leaves it
		// absent or empty, so cn reflects the merged state.
		Set<String> value = new TreeSet<String>();
		Set<String> sn = changed.get("sn");
		if (identity != null && (sn == null || sn.size() == 0)) {
			sn = identity.getAttribute("sn");
		}
		Set<String> uid = changed.get("uid");
		if (identity != null && (uid == null || uid.size() == 0)) {
			uid = identity.getAttribute("uid");
		}
		Set<String> employeeNumber = changed.get("employeeNumber");
		if (identity != null && (employeeNumber == null || employeeNumber.size() == 0)) {
			employeeNumber = identity.getAttribute("employeeNumber");
		}
		Set<String> telephoneNumber = changed.get("telephoneNumber");
		if (identity != null && (telephoneNumber == null || telephoneNumber.size() == 0)) {
			telephoneNumber = identity.getAttribute("telephoneNumber");
		}
		
		// Sets print in brackets. For example, with sn {terminal}, uid {terminal-7912345678},
		// employeeNumber {42}, telephoneNumber {7912345678} and type terminal, cn is
		// "[terminal]:[7912345678];cid:[42];msisdn:[7912345678];". The type is used as a regular
		// expression, and a part with no value prints as null.
		value.add(sn + ":" + uid.toString().replaceAll(type == null ? "" : type + "-", "") + ";cid:" + employeeNumber + ";msisdn:" + telephoneNumber + ";");

		// cn joins the changes only when it differs from the stored cn, so an unchanged cn never
		// forces a store by itself.
		if (identity != null && value.equals(identity.getAttribute("cn"))) {
		} else {
			changed.put("cn", new TreeSet<String>(value));
		}
	}
	
	/**
	 * Shared source for the generated password in create.
	 */
	static SecureRandom rnd = new SecureRandom();
	
	/**
	 * Builds the initial attributes from field and key, uid, values derived from type, and status;
	 * then it creates the identity named by GetUID in realm under the admin token and keeps the
	 * result.
	 */
	public void create() throws SSOException, IdRepoException {
		Map<String, Set<String>> map = new TreeMap<String, Set<String>>(String.CASE_INSENSITIVE_ORDER);
		{
			Set<String> set = new TreeSet<String>();
			if (field.equalsIgnoreCase("uid"))
				set.add(GetUID());
			else
				set.add(key);
			map.put(field, set);
		}
		// cn is built from uid, which the identity is named by.
		if (!map.containsKey("uid")) {
			map.put("uid", new TreeSet<String>(Arrays.asList(new String[] { GetUID() })));
		}

		// With no type set, sn is not added here and appears in cn only as null.
		if (type != null) {
			{
				Set<String> set = new TreeSet<String>();
				set.add(type != null ? type : defaultType);
				map.put("sn", set);
			}
			if (type.equals("terminal")) {
				Set<String> set = new TreeSet<String>();
				set.add(key);
				map.put("telephoneNumber", set);						
			}
		}

		// New users are Active unless the map already carries a status.
		if (!map.containsKey("inetuserstatus")) {
			map.put("inetuserstatus", new TreeSet<String>(Arrays.asList(new String[] { "Active" })));
		}
		// When called from initIdentity, identity is still null, so cn is built only from this
		// map.
		makeCN(map);
		if (SystemProperties.isServerMode()) {
		}

		SSOToken atoken = AccessController.doPrivileged(AdminTokenAction.getInstance());
		AMIdentityRepository idr = new AMIdentityRepository(atoken, realm);
		try {
			identity = idr.createIdentity(IdType.USER, GetUID(), map);
		} catch (IdRepoException e) {
			// If the store rejects the entry over password length, creation is retried once with a
			// random 128-character password drawn from CommonConstants.PASSWORD_SYMBOLS. Any other
			// error, or a failed retry, propagates.
			if (StringUtils.containsIgnoreCase(e.getMessage(), "password length")) {
				{
					Set<String> set = new TreeSet<String>();
					set.add(RandomStringUtils.random(128, 0, 0, true, true, CommonConstants.PASSWORD_SYMBOLS.toCharArray(), rnd));
					map.put("userPassword", set);
				}
				identity = idr.createIdentity(IdType.USER, GetUID(), map);

			} else
				throw e;
		}
		// The password value is masked before logging.
		logger.info("create user {}: ({})", toString(), map.toString().replaceAll("userPassword=\\[.*?\\]", "userPassword=[***]"));
	}

	public void delete() throws SSOException, IdRepoException {
		SSOToken atoken = AccessController.doPrivileged(AdminTokenAction.getInstance());
		AMIdentityRepository idr = new AMIdentityRepository(atoken, realm);
		Set<AMIdentity> idSet = new HashSet<AMIdentity>();
		idSet.add(identity);
		// cn is read for the log before the entry is deleted; afterwards identity is null.
		logger.info("delete user {}: cn=({})", toString(), getAttr("cn"));
		idr.deleteIdentities(idSet);
		identity = null;
	}
	boolean reRead = false;
	/**
	 * Records the reRead flag, then resolves as the one-argument form does.
	 */
	public boolean initIdentity(Boolean create, boolean reRead) throws SSOException, IdRepoException, UserNotFoundException {
		this.reRead  = reRead;
		return initIdentity(create);
	}
	
	/**
	 * Returns true only when this call created the user. The order is: an identity already set
	 * wins, then the token, then a search. A not-found search creates the user only when create is
	 * true; otherwise it throws a fresh UserNotFoundException.
	 */
	public boolean initIdentity(Boolean create) throws SSOException, IdRepoException, UserNotFoundException {
		boolean created = false;
		if (identity != null) {
			return created;
		}
		if (token != null) {
			identity = IdUtils.getIdentity(token);
			return created;
		} else {
			try {
				identity = search();
				// A missing results object returns false and leaves identity null.
				if (identity == null)
					return created;
			} catch (MultipleFoundException e) {
				// Rethrown before the not-found branch, so several matches never lead to creating
				// a user.
				throw e;
			} catch (UserNotFoundException e) {
				if (create) {
					try {
					// Set before create so the flag is already true if create returns normally.
					created = true;	
					create();
					} catch (Throwable ee){
						// another caller may have created the same user meanwhile
						if (StringUtils.containsIgnoreCase(ee.getMessage(), "Name already exist")) {
							// The repeated call searches again and finds the entry that was
							// created meanwhile, so it returns false.
							return initIdentity(create);
						} else {
							// Any other creation failure is reported as the original not-found
							// exception, with the creation error as its cause.
							e.initCause(ee);
							throw e;
						}
					}
				} else {
					throw new UserNotFoundException();
				}
			}
			return created;
		}
	}

	/**
	 * Sets the password and clears the invalid-attempt data and the forced-reset flag; save turns
	 * each null value into a removal when a value is stored.
	 */
	public void setPassword(String newPass) throws Exception {
		initIdentity(false);
		Map<String, Object> mapChange = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		mapChange.put("userPassword", newPass);
		mapChange.put("sunAMAuthInvalidAttemptsData", null);
		mapChange.put("iplanet-am-user-password-reset-force-reset", null);
		save(mapChange);
	}

	public static String	digestField	= "userPasswordDigest";
	
	/**
	 * Stores a hex MD5 digest of "name:realmHostname:password" under digestField instead of the
	 * password itself; for user1 on host1 with password pw, the hashed string is "user1:host1:pw".
	 */
	public void setPassword(String realmHostname, String newPass) throws Exception {
		initIdentity(false);
		Map<String, Object> mapChange = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		mapChange.put(digestField, DigestUtils.md5Hex(identity.getName() + ":" + realmHostname + ":" + newPass));
		save(mapChange);
	}
	public void setActiveStatus(Boolean active) throws Exception {
		initIdentity(false);
		// The status is written only when it differs, so repeated calls cause no extra writes or
		// log lines.
		if (identity.isActive() != active) {
			logger.info("setActiveStatus {}: ({})", toString(), active.toString());
			synchronized (identity) {
				identity.setActiveStatus(active);
			}
		}
	}
	public String getAttr(String name) throws SSOException, IdRepoException {
		return getAttr(name, "");
	}
	
	/**
	 * Joins several values with " , " in set iteration order and gives defaultVal for a missing or
	 * empty attribute. Not-found is rethrown as IdRepoException.
	 */
	public String getAttr(String name, String defaultVal) throws SSOException, IdRepoException {
		try {
			initIdentity(false);
		}  catch (UserNotFoundException e) {
			throw new IdRepoException(e.getMessage());
		}
		
		Set<String> value = identity.getAttribute(name);

		if (value != null && value.size() != 0)
			if (value.size() >= 1) {
				String res = null;
				for (Iterator<String> iter = value.iterator(); iter.hasNext();) {
					res = res == null ? iter.next() : res + " , " + iter.next();
				}
				return (res == null ? defaultVal : res);
			} else {
				return value.toString();
			}
		else {
			return defaultVal;
		}
	}

	/**
	 * Invalidates the cached values of the given attributes for this identity in whichever cached
	 * data-store service is active; the remote one gets true as its fourth flag and the local one
	 * false. Other service types are left unchanged.
	 */
	public void dirty(Set<String> attr) {
		IdServices ds = IdServicesFactory.getDataStoreServices();
		if (logger.isDebugEnabled())
			logger.debug("dirty cache for [{}]", attr);
		if (ds instanceof IdRemoteCachedServicesImpl) {
			((IdRemoteCachedServicesImpl) IdServicesFactory.getDataStoreServices()).dirtyCache(identity.getUniversalId(), 4, false, true, attr);
		} else if (ds instanceof IdCachedServices) {
			((IdCachedServices) IdServicesFactory.getDataStoreServices()).dirtyCache(identity.getUniversalId(), 4, false, false, attr);
		}
	}

	public void save(String name, Object value) throws Exception {
		Map<String, Object> map = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		map.put(name, value);
		save(map);
	}
	public void saveAsync(String name, Object value) throws Exception {
		Map<String, Object> map = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		map.put(name, value);
		// Adds the asyncField entry with an empty set beside the value.
		map.put(asyncField, Collections.emptySet());
		save(map);
	}
	/**
	 * Read once per instance from the system property "<class name>.disableRead". When it is
	 * "true" in any case, save skips the prefetch and treats every given attribute as changed.
	 */
	final boolean disableRead = StringUtils.equalsIgnoreCase(SystemProperties.get(User.class.getName()+".disableRead"), "true");
	final static String asyncField = "save.async";
	/**
	 * Save user attributes marked with the async field
	 * @param saveAttrNew
	 * @throws Exception
	 */
	public void saveAsync(Map<String, Object> saveAttrNew) throws Exception {
		if (saveAttrNew != null && saveAttrNew.size() != 0){
		} else {
			return;
		}
		// Puts the marker into the caller's own map, so the caller sees the added entry
		// afterwards.
		saveAttrNew.put(asyncField, Collections.emptySet()); 
		save(saveAttrNew);
	}
	/**
	 * Does nothing for null or empty input. Each value may be null (remove), a Set, or a String;
	 * any other type fails the String cast.
	 */
	public void save(Map<String, Object> newAttr) throws Exception {
		if (newAttr != null && newAttr.size() != 0){
		} else {
			return;
		}
		initIdentity(false);
		long start = System.currentTimeMillis();
		synchronized (identity.getUniversalId()) {
			Map<String, Set<String>> changed = new TreeMap<String, Set<String>>(String.CASE_INSENSITIVE_ORDER);
			if (!disableRead)
				identity.getAttributes(newAttr.keySet());
			for (String key : newAttr.keySet()) {
				Set<String> newValue = new TreeSet<String>();
				if (newAttr.get(key) == null) {
					newValue = new TreeSet<String>();
				} else if (newAttr.get(key) instanceof Set) {
					newValue = (Set) newAttr.get(key);
				} else {
					newValue.add((String) newAttr.get(key));
				}

				Set<String> oldValue = identity.getAttribute(key);
				if (oldValue == null) {
					oldValue = new TreeSet<String>();
				}
				// For example, null against stored {x} records null, which later becomes a
				// removal; "a" against stored {a} is skipped. With disableRead, every key is
				// recorded.
				if (disableRead || !oldValue.equals(newValue)) {
					changed.put(key, newValue.isEmpty() ? null : newValue);
				}
			}

			// Runs after the comparison so cn follows changes to sn, uid, employeeNumber or
			// telephoneNumber.
			makeCN(changed);

			if (changed.size() > 0) {
				OnBeforeSave(changed);
				Set<String> removeAttr = new TreeSet<String>();
				Map<String, Set<String>> saveAttr = new TreeMap<String, Set<String>>(String.CASE_INSENSITIVE_ORDER);
				// A null entry means remove the attribute; non-null entries are written.
				for (String key : changed.keySet()) {
					if (changed.get(key) == null)
						removeAttr.add(key);
					else
						saveAttr.put(key, changed.get(key));
				}
				// Removals are applied before the new values, and both go to the store in one
				// store() call.
				synchronized (identity) {
					if (removeAttr.size() > 0)
						identity.removeAttributes(removeAttr);
					if (saveAttr.size() > 0)
						identity.setAttributes(saveAttr);
					identity.store();
				}
				// The log masks the password and shows removals as [REMOVE].
				logger.info("save {}ms {}: ({})", System.currentTimeMillis() - start, toString(), changed.toString().replaceAll("userPassword=\\[.*?\\]", "userPassword=[***]").replace("=null", "=[REMOVE]"));
				// Cache entries are invalidated only after a successful store, and only for the
				// changed keys.
				dirty(changed.keySet());
				OnAfterSave(changed);
			} else {
				if (logger.isDebugEnabled())
					logger.debug("ignore - not changed: uid=({}) ({})", identity.getUniversalId(), newAttr);
			}
		}
	}

	private void OnBeforeSave(Map<String, Set<String>> changed) {
	}
	private void OnAfterSave(Map<String, Set<String>> changed) {
	}
	/**
	 * get old attr or return new empty list
	 * @return
	 */
	public List<String> getPasswordHistory() {
		try {
			String userPwdHistory = getAttr("userPwdHistory", null);
			// Reverses getAttr's " , " joining to recover the separate values; any error gives an
			// empty list.
			return userPwdHistory == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(userPwdHistory.split(" , ")));
		} catch (Exception e) {
			return new ArrayList<String>();
		}
	}
	/**
	 * A blank string gives null. A string containing Z is parsed as generalized time, with or
	 * without milliseconds, after Z is turned into +0000. Any other string is read as epoch
	 * milliseconds, so "1000" is one second after the epoch. Parse errors give null, but a
	 * non-numeric string without Z throws NumberFormatException.
	 */
	public static Date StringToDate(String str) {
		try {
			if (StringUtils.isBlank(str) || StringUtils.contains(str, "Z")) {
				if (StringUtils.isBlank(str))
					return null;
				if (str.contains(".")) {
					return new SimpleDateFormat("yyyyMMddHHmmss.SSSZ").parse(str.replace("Z", "+0000"));
				}
				return new SimpleDateFormat("yyyyMMddHHmmssZ").parse(str.replace("Z", "+0000"));
			}
			return new Date(Long.parseLong(str));
		} catch (ParseException e) {
		}
		return null;
	}

	public static String DateToString(Date d) {
		// Formats to the second in UTC with a literal Z, which is the form StringToDate parses.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(d);
	}

	public String debug(HttpServletRequest request) {
		return toString() + " " + debugRequest(request);
	}

	public String toString() {
		try {
			// Failures are ignored, so an unresolved user prints as uid=(null).
			initIdentity(false); // if not yet init
		} catch (Exception e) {
			// ignore
		}
		return MessageFormat.format("uid=({0})", identity != null ? identity.getUniversalId() : null);
	}

	public static Map<String, String> getSessionProperties(SSOToken token) {
		return null;
	}

	public static String debugToken(SSOToken token) {
		if (token == null)
			return "token=[null]";
		return new SSOTokenDebug(token).toString();
	}

	public static String debugRequest(HttpServletRequest request) {
		if (request == null)
			return "request=[null]";
		// Arguments 5 and 6 are swapped in the pattern, so the parsed agent comes before the raw
		// header, as ua=(parsed;raw); a blank agent is parsed as "UNKNOWN".
		return MessageFormat.format("request=[ip=({0}) x-real-ip=({1}) x-forwarded-for=({2}) cookie=({3}) ref=({4}) ua=({6};{5})]", Client.get(request), Client.get(request, "X-Real-IP"),
				Client.get(request, "X-Forwarded-For"), request.getHeader("Cookie"), request.getHeader("Referer"), request.getHeader("User-Agent"),
				CachedUserAgentStringParser.toString(CachedUserAgentStringParser.parse(StringUtils.defaultIfBlank(request.getHeader("User-Agent"), "UNKNOWN"))));
	}

	public static String debug(SSOToken token, HttpServletRequest request) {
		return debugToken(token) + " " + debugRequest(request);
	}

	public Set<String> getPhones() {
		Set<String> phones = null;
		try {
			// Reads identity directly without initIdentity, so the identity must already be
			// resolved.
			phones = identity.getAttribute("telephoneNumber");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		if (logger.isDebugEnabled())
			logger.debug("getPhones={}", phones);
		if (phones == null)
			return new TreeSet<String>();
		return phones;
	}

	public String getPhone() {
		Set<String> phones = getPhones();
		for (String phone : phones) {
			// The pattern must match the whole value, so it accepts values ending in ten digits;
			// for example "+79123456789" matches and "12345" does not.
			if (phone != null && phone.matches(".*\\d{10}")) {
				return phone;
			}
		}
		return null;
	}

	public LockInfo getLockInfo() {
		LockInfo res = null;
		String attemptsData = null;
		try {
			// getAttr gives "" for missing data. A null from unmarshal becomes a fresh LockInfo,
			// and any failure is logged and rethrown unchecked.
			attemptsData = getAttr("sunAMAuthInvalidAttemptsData");
			res = LockInfo.unmarshal(attemptsData);
		} catch (Exception e) {
			logger.error("getLockInfo: user: {} attempts data: {}", this, attemptsData, e);
			throw new RuntimeException(e);
		}
		return res == null ? new LockInfo() : res;
	}

	public void save(LockInfo attemptsData) throws Exception {
		Set<String> data = new TreeSet<String>();
		data.add(attemptsData.marshal());
		Map<String, Object> mapChange = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		// The marshalled form is the single stored value, and save skips the write when it equals
		// the stored data.
		mapChange.put("sunAMAuthInvalidAttemptsData", data.size() == 0 ? null : data);
		save(mapChange);
	}

	/**
	 * @return whether the lock stored in the invalid attempts data is active
	 */
	public boolean isTemporaryLocked() {
		return getLockInfo().isLocked();
	}

	/**
	 * @return whether the identity is inactive
	 */
	public boolean isPeristentLocked() {
		try {
			return !identity.isActive();
		} catch (Exception e) {
			logger.error("isPeristentLocked", e);
			throw new RuntimeException(e);
		}
	}

	public boolean isLocked() {
		// The inactive check runs first; when it is true, the short circuit skips reading the
		// attempt data.
		return isPeristentLocked() || isTemporaryLocked();
	}

	public String debugLock() {
		return "";
	}

	public boolean isExists() {
		try {
			// Uses identity directly, so it must already be resolved; errors are logged and
			// rethrown unchecked.
			return identity.isExists();
		} catch (Exception e) {
			logger.error("isExists", e);
			throw new RuntimeException(e);
		}
	}
}
