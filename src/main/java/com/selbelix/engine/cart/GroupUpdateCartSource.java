/*
 * A cart source variant that also receives a cart as a group update.
 */
package com.selbelix.engine.cart;

import com.selbelix.engine.cart.model.Cart;

public interface GroupUpdateCartSource extends CartSource {
	public abstract void onGroupUpdate(Cart cart);
}
