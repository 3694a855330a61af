package com.selbelix.engine.helpers;

/**
 * 
 * The delegate of an iCarousel: the distance between item centres and the tap callback.
 */

public interface CarouselItemTransform {
	
	/**
	 * Called when the item at the given index is tapped.
	 */
	void transformItem(iCarousel carousel, int index);


	/**
	 * Offset value supplied by the transform implementation.
	 */
	float getOffset();
}
