package org.jenerateit.util;

/**
 * Stand-in for the generator framework's string helpers.
 */
public final class StringTools {

	public static final String NEWLINE = System.lineSeparator();

	private StringTools() {
	}
}
