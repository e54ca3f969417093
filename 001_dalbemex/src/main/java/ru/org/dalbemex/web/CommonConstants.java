package ru.org.dalbemex.web;

/**
 * PASSWORD_SYMBOLS holds 62 symbols: 26 upper-case letters, 26 lower-case letters and 10 digits.
 */
public class CommonConstants {
	/**
	 * Symbols of generated passwords: letters and digits.
	 */
	public static final String	PASSWORD_SYMBOLS	= "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
}
