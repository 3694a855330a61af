/*
 * A cart source variant that also accepts a detail field entry result.
 */
package com.selbelix.engine.cart;

import com.selbelix.engine.cart.model.FieldEntry;

public interface DetailCartSource extends CartSource {
	public abstract void onDetailResult(FieldEntry detail);
}
