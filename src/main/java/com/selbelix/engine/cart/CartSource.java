/*
 * Lifecycle shared by all cart sources: start, poll for finish, stop, and read the resulting
 * shipping record.
 */
package com.selbelix.engine.cart;

import com.selbelix.engine.cart.model.ShippingRecord;

public interface CartSource {
	public abstract void start();

	public abstract boolean isFinished();

	public abstract void stop();

	public abstract ShippingRecord getResult();
}
