package com.selbelix.engine.helpers;

/**
 * 
 * Item spacing and tap callback of an iCarousel.
 */

public interface CarouselItemTransform {
	
	/**
	 * Called when the item at the given index is tapped
	 */
	void onItemClick(iCarousel carousel, int index);


	/**
	 * Offset value supplied by the transform implementation.
	 */
	float getOffset();
}
