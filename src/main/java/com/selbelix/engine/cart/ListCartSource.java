/*
 * A cart source variant that also receives a plain list of values.
 */
package com.selbelix.engine.cart;

import java.util.ArrayList;

public interface ListCartSource extends CartSource {
	public abstract void onList(ArrayList list);
}
