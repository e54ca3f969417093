package ru.org.dalbemex.crypt;

/**
 * LDAP salted SHA-256: {SSHA256} + base64(SHA-256(password + salt) + salt).
 */
public class SSHA256 {

    public static boolean verifySaltedPassword(final byte[] password, final String storedHash) {
        // SHA-256 digests are 32 bytes; the salt follows them.
        return SSHA.verifySaltedPassword(password, storedHash, "{SSHA256}", "SHA-256", 32);
    }
}
