/*
 * Declares one no-argument method, onComplete, for implementers to provide.
 */
package com.selbelix.engine.helpers;

public interface Callback {
	void onComplete();
}
