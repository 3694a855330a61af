/*
 * A cart source variant that also accepts a single item detail entry.
 */
package com.selbelix.engine.cart;

import com.selbelix.engine.cart.model.FieldEntry;

public interface ItemDetailCartSource extends CartSource {
	public abstract void onDetail(FieldEntry detail);
}
