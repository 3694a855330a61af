/*
 * Plain holder for one cart error: its code, its message and the related parameter name.
 */
package com.selbelix.engine.cart;

public final class CartError {
	public String code;
	public String message;
	public String parameter;
}
