/*
 * A cart source variant that also receives a map of values.
 */
package com.selbelix.engine.cart;

import java.util.HashMap;

public interface MapCartSource extends CartSource {
	public abstract void onMap(HashMap map);
}
