/*
 * A cart source variant that also receives a single string value.
 */
package com.selbelix.engine.cart;

public interface StringCartSource extends CartSource {
	public abstract void onString(String value);
}
