package com.selbelix.engine.helpers;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * Convert values from loosely typed and null (without exception).
 * 
 * 
 */
public final class ValueConverter {

	/**
	 * Returns 0 for null or unparseable input, so a real 0 and a bad value look the same.
	 */
	public static float toFloat(String value) {
		float result = 0;
		if (value != null) {
			try {
				result = Float.parseFloat(value);
			} catch (NumberFormatException e) {
			}
		}
		return result;
	}

	public static Boolean toBoolean(Object value) {
		if (value == null) {
			return null;
		}
		// Any object is judged by its toString. Boolean.TRUE gives "true", which is true; the
		// number 10 gives "10", which is also true; 0 is false.
		return parseBoolean(value.toString(), false);
	}

	/**
	 * Treat values starting with 1, t or T as True, all else as False
	 * 
	 * @param value
	 *            Value to convert to boolean
	 * @param defaultValue
	 *            Result in case the value is null
	 * @return the converted value
	 */
	public static boolean parseBoolean(String value, boolean defaultValue) {
		boolean result = defaultValue;
		if (value != null) {
			result = (value.startsWith("1") || value.startsWith("t") || value
					.startsWith("T"));
		}
		return result;
	}

	public static int toInt(String value) {
		int result = 0;
		if (value != null) {
			try {
				// Parsed as a float and rounded, so "2.5" gives 3, and "abc" gives 0.
				result = Math.round(Float.parseFloat(value));
			} catch (NumberFormatException e) {
			}
		}
		return result;
	}

	public static Integer toInteger(Object value) {

		if (value == null) {
			return null;
		}

		if (value instanceof Integer) {
			return (Integer) value;
		}

		if (value instanceof Number) {
			// Non-integer numbers are truncated, so 2.9 gives 2 here, while the string "2.9" gives
			// 3.
			return ((Number) value).intValue();
		}

		return toInt(value.toString());
	}

	public static Number toNumber(Object value) {

		if (value == null) {
			return null;
		}

		if (value instanceof Number) {
			return (Number) value;
		}

		return toFloat(value.toString());
	}

	public static String toText(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof String) {
			return (String) value;
		}
		return value.toString();
	}

	public static HashMap toMap(Object value) {
		if (value == null) {
			return null;
		}
		// Only HashMap is accepted; any other Map type returns null.
		if (value instanceof HashMap) {
			return (HashMap) value;
		}
		return null;
	}
	
	public static ArrayList toList(Object value) {
		if (value == null) {
			return null;
		}
		// Only ArrayList is accepted; any other List type returns null.
		if (value instanceof ArrayList) {
			return (ArrayList) value;
		}
		return null;
	}
}
