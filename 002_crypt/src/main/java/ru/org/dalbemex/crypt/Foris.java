package ru.org.dalbemex.crypt;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * {FORIS} hashes. Nothing in the code tells this format, so it takes the plainest salted text
 * form: {FORIS} + salt + "$" + lower-case hex MD5 of (salt + password).
 */
public class Foris {

    public static boolean verifySaltedPassword(final String password, final String storedHash) {
        final String value = storedHash.substring("{FORIS}".length());
        // lastIndexOf lets the salt itself hold $, so a$b$hash gives the salt a$b.
        final int separator = value.lastIndexOf('$');
        // Without $ there is no salt and hash to split, so the check fails.
        if (separator < 0) {
            return false;
        }
        final String salt = value.substring(0, separator);
        return DigestUtils.md5Hex(salt + password).equals(value.substring(separator + 1));
    }
}
