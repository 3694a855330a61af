/*
 * A checked exception for cart access failures. fromResponse builds one from a response map by
 * turning each Detail entry that has an Error value into a CartError. The message of the first
 * such entry becomes the exception message.
 */
package com.selbelix.engine.cart;

import com.selbelix.engine.cart.model.DataMap;
import com.selbelix.engine.helpers.ValueConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class CartException extends Exception {
	private ArrayList errors = null;

	public CartException(String message) {
		super(message);
	}

	public static CartException fromResponse(HashMap map) {
		ArrayList details = new ArrayList();
		// Entries that ValueConverter.toMap does not yield as a map are skipped silently, as are
		// entries whose Error value converts to null.
		Iterator iterator = DataMap.getOrCreateList(map, "Detail", true).iterator();
		while (iterator.hasNext()) {
			HashMap info = ValueConverter.toMap(iterator.next());
			if (info != null) {
				String key = ValueConverter.toText(info.get("Error"));
				if (key != null) {
					CartError error = new CartError();
					error.code = key;
					error.message = (String) info.get("Message");
					error.parameter = (String) info.get("Parameter");
					details.add(error);
				}
			}
		}
		// With no usable details the fixed fallback text is used. With several details, only the
		// first message becomes the exception text, but all of them are kept in errors.
		String message = "Unknown cart access error";
		if (details.size() > 0) {
			message = ((CartError) details.get(0)).message;
		}
		CartException exception = new CartException(message);
		exception.errors = details;
		return exception;
	}
}
