package com.selbelix.engine.helpers;

/**
 * 
 * Provide a release method to a view.
 * 
 * 
 */
public interface Releasable {

	/**
	 * Called when the view is taken out of its container, for example by
	 * ImagePagerAdapter.destroyItem, so it can free what it holds.
	 */
	void release();
}
