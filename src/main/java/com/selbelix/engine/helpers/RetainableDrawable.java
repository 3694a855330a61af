package com.selbelix.engine.helpers;

/**
 * represents retainable drawable that holds reference count
 *
 */
public interface RetainableDrawable {
	/** retains drawable and increases reference count*/
	void retain();
	
	/** safely releases drawable and decreases reference count*/
	void release();
}
