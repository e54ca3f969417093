/*
 * Checked exception whose message tells why a password was refused.
 */
package ru.org.dalbemex.crypt;

public class ValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ValidationException(final String message) {
        super(message);
    }
}
