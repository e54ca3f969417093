/*
 * Checks a supplied password against a stored value, choosing the check from the brace-wrapped
 * prefix of that value and reporting any mismatch by throwing ValidationException instead of
 * returning a result. SSHA256 and SSHA verify the input's UTF-8 bytes, FORIS gets the string, and
 * CLEAR compares text; stored values without a leading brace are compared as plain text.
 */
package ru.org.dalbemex.crypt;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang3.StringUtils;

public class Validation {

    /**
     * Delegates with a null username.
     */
    public static void validate(final String input, final String storedHash) throws ValidationException {
        validate(null, input, storedHash);
    }

    public static void validate(final String username, final String input, final String storedHash) throws ValidationException {
        // A null or empty stored value is rejected first, so the prefix checks below never see
        // null.
        if (StringUtils.isEmpty(storedHash)) {
            throw new ValidationException("Password not exists");
        }

        if (storedHash.startsWith("{")) {
            try {
                if (storedHash.startsWith("{SSHA256}")) {
                    if (!SSHA256.verifySaltedPassword(input.getBytes("UTF-8"), storedHash)) {
                        throw new ValidationException("Invalid password (SSHA256)");
                    }
                } else if (storedHash.startsWith("{SSHA}")) {
                    if (!SSHA.verifySaltedPassword(input.getBytes("UTF-8"), storedHash)) {
                        throw new ValidationException("Invalid password (SSHA)");
                    }
                } else if (storedHash.startsWith("{FORIS}")) {
                    if (!Foris.verifySaltedPassword(input, storedHash)) {
                        throw new ValidationException("Invalid password (FORIS)");
                    }
                } else if (storedHash.startsWith("{CLEAR}")) {
                    // Every "{CLEAR}" occurrence is removed, so "{CLEAR}abc" compares as "abc".
                    if (!storedHash.replace("{CLEAR}", "").equals(input)) {
                        throw new ValidationException("Invalid password (CLEAR)");
                    }
                } else {
                    throw new ValidationException("Unknown password hash format");
                }
            } catch (final UnsupportedEncodingException e) {
                // UTF-8 is a charset every JVM must support, so this path is not expected in
                // practice.
                throw new ValidationException(e.toString());
            }
        } else {
            if (!storedHash.equals(input)) {
                throw new ValidationException("Invalid password (CLEAR)");
            }
        }
    }
}
