/*
 * A cart source variant that also receives a whole cart as a group.
 */
package com.selbelix.engine.cart;

import com.selbelix.engine.cart.model.Cart;

public interface GroupCartSource extends CartSource {
	public abstract void onGroup(Cart cart);
}
