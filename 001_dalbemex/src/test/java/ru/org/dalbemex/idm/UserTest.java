/*
 * Tests User against an identity repository in realm /clients: creation and lookup by uid,
 * attribute map, token, session and request, the not-found and several-found errors, attribute
 * saves and the cn they rebuild, passwords, lockout, deletion, date conversion and debug text.
 * Each test works on its own uids. The twin users are found through their shared sn.
 */
package ru.org.dalbemex.idm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.iplanet.dpro.session.service.InternalSession;
import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.AMIdentityRepository;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

public class UserTest {

	/**
	 * When initIdentity(true) returns true, a new identity was made. The same call on an existing
	 * uid returns false, as the first test shows.
	 */
	static User create(String uid, String type) throws Exception {
		User user = new User("/clients", type, "uid", uid);
		assertTrue(user.initIdentity(true));
		return user;
	}

	/**
	 * Proxy request that answers only getCookies (the session cookie iPlanetDirectoryPro), the
	 * remote address and headers from the map. Every other method returns null, so code under test
	 * must not call one that returns a primitive, because unboxing that null throws.
	 */
	static HttpServletRequest request(final String sid, final Map<String, String> headers) {
		return (HttpServletRequest) Proxy.newProxyInstance(UserTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getCookies":
				return new Cookie[] { new Cookie("iPlanetDirectoryPro", sid) };
			case "getRemoteAddr":
				return "127.0.0.1";
			case "getHeader":
				return headers.get(args[0]);
			default:
				return null;
			}
		});
	}

	@Test
	public void createsTerminalAndFindsItByUidAttributesTokenSessionAndRequest() throws Exception {
		// The universal id starts with the uid and then names realm clients as o=clients under the
		// repository's base.
		String universalId = create("79990001122", "terminal").identity.getUniversalId();
		assertEquals("id=79990001122,ou=user,o=clients,ou=services,dc=openam,dc=forgerock,dc=org", universalId);

		// This constructor takes no type. With true, it finds the existing terminal and makes no
		// new one.
		User byUid = new User("/clients", "uid", "79990001122");
		assertFalse(byUid.initIdentity(true));
		assertEquals(universalId, byUid.identity.getUniversalId());
		assertEquals("79990001122", byUid.getPhone());

		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("sn", "terminal");
		attributes.put("telephoneNumber", "79990001122");
		attributes.put("inetuserstatus", "Active");
		attributes.put("cn", "[terminal]:[79990001122];cid:null;msisdn:[79990001122];");
		// A lookup by the whole attribute map must hit exactly the one user holding those values.
		assertEquals(universalId, new User("/clients", attributes).identity.getUniversalId());
		assertEquals(1, User.searchIdentities(attributes, "/clients", 0).getSearchResults().size());

		// The session is bound to the same address the proxy reports, so the request-based lookups
		// below pass.
		InternalSession session = new InternalSession(universalId, "127.0.0.1");
		SSOToken token = SSOTokenManager.getInstance().createSSOToken(session.getID().toString());
		assertEquals("terminal", new User(token).getAttr("sn"));
		assertEquals(universalId, new User(token, true).identity.getUniversalId());
		assertEquals(universalId, new User(session).identity.getUniversalId());
		assertEquals("terminal", new User(request(session.getID().toString(), new HashMap<String, String>())).getAttr("sn"));
		assertEquals("terminal", new User(request(session.getID().toString(), new HashMap<String, String>()), true).getAttr("sn"));

		// Creating by telephoneNumber also fills cn from the type and the phone. cid stays null.
		User byPhone = new User("/clients", "terminal", "telephoneNumber", "79990003344");
		assertTrue(byPhone.initIdentity(true));
		assertEquals("[terminal]:[79990003344];cid:null;msisdn:[79990003344];", byPhone.getAttr("cn"));
	}

	@Test
	public void reportsNotFoundAndSeveralFound() throws Exception {
		// MultipleFoundException extends UserNotFoundException, so each not-found catch also
		// checks that it did not get the subclass.
		try {
			new User("/clients", "uid", "nobody").initIdentity(false);
			fail("found nobody");
		} catch (UserNotFoundException e) {
			assertFalse(e instanceof MultipleFoundException);
		}
		create("twin-1", "twin");
		create("twin-2", "twin");
		try {
			// Both twins have sn twin, so a search meant to find one user must fail and carry both
			// identities.
			new User("/clients", "sn", "twin").initIdentity(true);
			fail("one of several twins found");
		} catch (MultipleFoundException e) {
			assertEquals(2, e.identities.size());
		}
		Map<String, String> absent = new HashMap<String, String>();
		absent.put("sn", "absent");
		try {
			new User("/clients", absent);
			fail("found by an absent sn");
		} catch (UserNotFoundException e) {
			assertFalse(e instanceof MultipleFoundException);
		}
	}

	@Test
	public void retriesCreateWithRandomPasswordOnPasswordLength() throws Exception {
		// With an eight-character minimum, create must still succeed, ending with a 128-character
		// password of letters and digits. The finally block clears the property so later tests see
		// the default.
		System.setProperty(AMIdentityRepository.minPasswordLength, "8");
		try {
			assertTrue(create("short-password", null).getAttr("userPassword").matches("[A-Za-z0-9]{128}"));
		} finally {
			System.clearProperty(AMIdentityRepository.minPasswordLength);
		}
	}

	@Test
	public void savesOnlyChangesRemovesNullsAndRebuildsCn() throws Exception {
		User user = create("test-42", "test");
		assertEquals("[test]:[42];cid:null;msisdn:null;", user.getAttr("cn"));

		// A hand-set cn is stored straight on the identity to check whether the next saves rebuild
		// it.
		user.identity.setAttributes(Collections.singletonMap("cn", new TreeSet<String>(Arrays.asList("kept"))));
		user.identity.store();
		// Saving sn with its current value changes nothing, so cn stays kept. A real change to
		// employeeNumber rebuilds cn, and msisdn now reads [] where it was null.
		user.save("sn", "test");
		assertEquals("kept", user.getAttr("cn"));
		user.save("employeeNumber", "E7");
		assertEquals("[test]:[42];cid:[E7];msisdn:[];", user.getAttr("cn"));

		user.save("description", "x");
		// Saving null removes the attribute, which then reads as an empty string. saveAsync must
		// have finished before the next read and must leave no save.async attribute behind.
		user.save("description", null);
		assertEquals("", user.getAttr("description"));
		user.saveAsync("description", "y");
		assertEquals("y", user.getAttr("description"));
		assertEquals("", user.getAttr("save.async"));

		// getAttr joins several values with " , ". The TreeSet fixes the order a, b, c, and
		// getPasswordHistory returns the values in that order.
		user.save("userPwdHistory", new TreeSet<String>(Arrays.asList("a", "b", "c")));
		assertEquals("a , b , c", user.getAttr("userPwdHistory"));
		assertEquals(Arrays.asList("a", "b", "c"), user.getPasswordHistory());
	}

	@Test
	public void setPasswordClearsLockoutAndStoresDigest() throws Exception {
		User user = create("password", "test");
		LockInfo lock = new LockInfo();
		lock.invalidCount = 5;
		// The five invalid attempts and the forced-reset flag must both be cleared by setPassword.
		user.save(lock);
		user.save("iplanet-am-user-password-reset-force-reset", "true");
		user.setPassword("n3w");
		assertEquals("n3w", user.getAttr("userPassword"));
		assertEquals("", user.getAttr("sunAMAuthInvalidAttemptsData"));
		assertEquals("", user.getAttr("iplanet-am-user-password-reset-force-reset"));

		// With a realm, the digest field holds the MD5 hex of uid:realm:password. Here that is
		// password:realm.test:n3w, because the uid is password.
		user.setPassword("realm.test", "n3w");
		assertEquals(DigestUtils.md5Hex("password:realm.test:n3w"), user.getAttr(User.digestField));
	}

	@Test
	public void keepsLockInfoAndStatus() throws Exception {
		User user = create("locked", "test");
		assertEquals(0, user.getLockInfo().invalidCount);
		assertFalse(user.isLocked());

		LockInfo lock = new LockInfo();
		lock.invalidCount = 3;
		// A lock starting now for 60000 ms counts as a temporary lock. Moving lockedoutAt back
		// 120000 ms puts its end 60000 ms in the past, so the lock is over.
		lock.lockedoutAt = System.currentTimeMillis();
		lock.actualLockoutDuration = 60000;
		user.save(lock);
		assertEquals(3, user.getLockInfo().invalidCount);
		assertTrue(user.isTemporaryLocked());
		lock.lockedoutAt -= 120000;
		user.save(lock);
		assertFalse(user.isTemporaryLocked());
		// Unreadable attempts data reads as a LockInfo with zero counts, not as null.
		user.save("sunAMAuthInvalidAttemptsData", "unreadable");
		assertEquals(0, user.getLockInfo().invalidCount);

		// An inactive status is a persistent lock, and isLocked reports it as well. Reactivating
		// the user clears it.
		user.setActiveStatus(false);
		assertTrue(user.isPeristentLocked());
		assertTrue(user.isLocked());
		user.setActiveStatus(true);
		assertFalse(user.isLocked());
	}

	@Test
	public void deletes() throws Exception {
		User user = create("deleted", "test");
		AMIdentity identity = user.identity;
		assertTrue(user.isExists());
		user.delete();
		// A fresh User over the deleted identity must report that it no longer exists.
		assertFalse(new User(identity).isExists());
	}

	@Test
	public void convertsDates() throws Exception {
		// Generalized time with and without a fraction, and plain milliseconds, all give the same
		// instant; the .500 fraction adds 500 ms. Blank or too-short text gives null, and
		// DateToString output parses back to the same Date.
		assertEquals(1704110400000L, User.StringToDate("20240101120000Z").getTime());
		assertEquals(1704110400500L, User.StringToDate("20240101120000.500Z").getTime());
		assertEquals(1704110400000L, User.StringToDate("1704110400000").getTime());
		assertNull(User.StringToDate(" "));
		assertNull(User.StringToDate("2024Z"));
		Date date = new Date(1704110400000L);
		assertEquals("20240101120000Z", User.DateToString(date));
		assertEquals(date, User.StringToDate(User.DateToString(date)));
	}

	@Test
	public void writesDebugStrings() throws Exception {
		String universalId = create("debugged", "test").identity.getUniversalId();
		InternalSession session = new InternalSession(universalId, null);
		SSOToken token = SSOTokenManager.getInstance().createSSOToken(session.getID().toString());
		// Principal and uid both print the universal id. After end(), reading the token fails and
		// the exception's message is printed instead.
		assertEquals("token=[principal=(" + universalId + ") uid=(" + universalId + ")]", User.debugToken(token));
		session.end();
		assertTrue(User.debugToken(token).startsWith("token=[Session has ended"));

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("X-Real-IP", "203.0.113.5");
		headers.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
		// Each field is the remote address or a header, with null when absent. ua holds the parsed
		// name, version and OS family, then the raw header after ";".
		assertEquals("request=[ip=(127.0.0.1) x-real-ip=(203.0.113.5) x-forwarded-for=(null) cookie=(null) ref=(null) ua=(Chrome 120.0.0.0/Windows;"
				+ headers.get("User-Agent") + ")]", User.debugRequest(request(null, headers)));
	}
}
