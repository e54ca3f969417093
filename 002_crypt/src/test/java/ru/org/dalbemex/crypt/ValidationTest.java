/*
 * Tests Validation.validate on each stored-password form it accepts, and on the exact
 * ValidationException messages it gives when it refuses.
 */
package ru.org.dalbemex.crypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Test;

public class ValidationTest {

    /**
     * Builds a stored hash the way SSHA reads it. digest.digest(salt) feeds the salt after the
     * password, and the salt is then appended to the digest before base64.
     */
    private static String salted(final String prefix, final String algorithm, final String password) throws Exception {
        final byte[] salt = { 1, 2, 3, 4, 5, 6, 7, 8 };
        final MessageDigest digest = MessageDigest.getInstance(algorithm);
        digest.update(password.getBytes(StandardCharsets.UTF_8));
        final byte[] hash = digest.digest(salt);
        final byte[] value = new byte[hash.length + salt.length];
        System.arraycopy(hash, 0, value, 0, hash.length);
        System.arraycopy(salt, 0, value, hash.length, salt.length);
        return prefix + Base64.getEncoder().encodeToString(value);
    }

    /**
     * Passes only when validate throws ValidationException with exactly this message. Acceptance
     * fails the test.
     */
    private static void assertRefused(final String input, final String storedHash, final String message) {
        try {
            Validation.validate(input, storedHash);
            fail("accepted " + input + " for " + storedHash);
        } catch (final ValidationException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void validatesEachForm() throws Exception {
        final String ssha256 = salted("{SSHA256}", "SHA-256", "s3cret");
        final String ssha = salted("{SSHA}", "SHA-1", "s3cret");
        final String foris = "{FORIS}salt$" + md5Hex("salts3cret");
        for (final String stored : new String[] { ssha256, ssha, foris, "{CLEAR}s3cret", "s3cret" }) {
            Validation.validate("s3cret", stored);
        }
        assertRefused("wrong", ssha256, "Invalid password (SSHA256)");
        assertRefused("wrong", ssha, "Invalid password (SSHA)");
        assertRefused("wrong", foris, "Invalid password (FORIS)");
        assertRefused("wrong", "{CLEAR}s3cret", "Invalid password (CLEAR)");
        // An unprefixed value is refused with the CLEAR message, so it is taken as clear text.
        assertRefused("wrong", "s3cret", "Invalid password (CLEAR)");
    }

    @Test
    public void refusesMissingAndUnknownHashes() {
        assertRefused("s3cret", "", "Password not exists");
        assertRefused("s3cret", null, "Password not exists");
        // An unknown prefix gets its own message. A known prefix with an unusable value is refused
        // as a wrong password.
        assertRefused("s3cret", "{MD5}s3cret", "Unknown password hash format");
        assertRefused("s3cret", "{SSHA}AAAA", "Invalid password (SSHA)");
    }

    /**
     * Lower-case two-digit hex, the form Foris compares against, built without the code under
     * test.
     */
    private static String md5Hex(final String text) throws Exception {
        final StringBuilder hex = new StringBuilder();
        for (final byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
