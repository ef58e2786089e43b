package com.xyz.utils;

import java.util.regex.Pattern;

/**
 * Checks of what the user types in the sign-up, login and password forms.
 */
public class Validator {
	/**
	 * 6 to 16 letters, digits or '_'.
	 */
	private static final Pattern PASSWORD = Pattern.compile("^[a-zA-Z0-9_]{6,16}$");

	/**
	 * A name, "@", and a domain of at least two dot-separated parts.
	 */
	private static final Pattern EMAIL = Pattern.compile("^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z]{2,}$");

	/**
	 * Null input gives false instead of an exception. matches() needs the whole string to fit the
	 * pattern.
	 */
	public static boolean validatePassword(String input) {
		return input != null && PASSWORD.matcher(input).matches();
	}

	public static boolean validateEmail(String input) {
		return input != null && EMAIL.matcher(input).matches();
	}
}
