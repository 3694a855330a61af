/*
 * A cart source variant that also receives a cart as a group result.
 */
package com.selbelix.engine.cart;

import com.selbelix.engine.cart.model.Cart;

public interface GroupResultCartSource extends CartSource {
	public abstract void onGroupResult(Cart cart);
}
