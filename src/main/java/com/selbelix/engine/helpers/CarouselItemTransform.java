package com.selbelix.engine.helpers;

/**
 * 
 * Transforms the items of an iCarousel.
 */

public interface CarouselItemTransform {
	
	/**
	 * Transform the item at the given index
	 */
	void transformItem(iCarousel carousel, int index);


	/**
	 * Offset value supplied by the transform implementation.
	 */
	float getOffset();
}
