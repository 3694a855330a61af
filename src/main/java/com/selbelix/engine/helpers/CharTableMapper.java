/*
 * Maps each character of a string through a fixed lookup table, keeping at most the first 250
 * characters.
 */
package com.selbelix.engine.helpers;

/**
 * Map characters through a lookup table.
 * 
 * 
 */
public final class CharTableMapper {

	private static final char[] charTable = "************************************************J1XOj2Ru6B*******pnNCUi3IcV_oGgEy54HdmKbtDP****F*7qMLTkvfWl9x08sQSewZrAYazh".toCharArray();

	public static String mapChars(String source) {
		int length = source.length();
		// Longer input is truncated, so a 300-character string yields 250 mapped characters.
		if (length > 250) {
			length = 250;
		}
		char[] result = new char[length];

		char[] sourceArray = source.toCharArray();
		for (int i = 0; i < result.length; i++) {
			// The character's numeric code is used directly as the table index.
			result[i] = charTable[sourceArray[i]];
		}

		return new String(result);
	}
}
