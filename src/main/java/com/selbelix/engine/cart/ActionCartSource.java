/*
 * Extends the cart source lifecycle with a callback that receives one action record.
 */
package com.selbelix.engine.cart;

import com.selbelix.engine.cart.model.GenericRecord;

public interface ActionCartSource extends CartSource {
	public abstract void onAction(GenericRecord action);
}
