/*
 * Checks a password against a base64 value holding a digest followed by its salt. SSHA256 reuses
 * the general form with its own prefix, algorithm and digest length.
 */
package ru.org.dalbemex.crypt;

import java.security.MessageDigest;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * LDAP salted SHA-1: {SSHA} + base64(SHA-1(password + salt) + salt).
 */
public class SSHA {

    public static boolean verifySaltedPassword(final byte[] password, final String storedHash) {
        return verifySaltedPassword(password, storedHash, "{SSHA}", "SHA-1", 20);
    }

    /**
     * The salt is whatever follows the digest bytes in the decoded value.
     */
    static boolean verifySaltedPassword(final byte[] password, final String storedHash, final String prefix, final String algorithm, final int digestLength) {
        // The caller must pass a hash that starts with prefix, because prefix.length() characters
        // are cut off without a check.
        final byte[] decoded = Base64.decodeBase64(storedHash.substring(prefix.length()));
        // A value shorter than the digest cannot hold one, so it is refused and never read past
        // its end.
        if (decoded.length < digestLength) {
            return false;
        }
        final MessageDigest digest = DigestUtils.getDigest(algorithm);
        digest.update(password);
        // The salt is everything after the digest: a 28-byte SHA-1 value gives a 20-byte digest
        // and an 8-byte salt.
        digest.update(decoded, digestLength, decoded.length - digestLength);
        return MessageDigest.isEqual(digest.digest(), Arrays.copyOf(decoded, digestLength));
    }
}
