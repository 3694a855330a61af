package com.selbelix.engine.helpers;

import android.view.View;

/**
 * 
 * Supplies the item views of an iCarousel.
 */

public interface CarouselAdapter {
	
    /**
     * Provide a view for an item
     */
	View getItemView(iCarousel carousel, int index, View recycledView);
	
    /**
     * Number of items in the carousel
     */
	int getItemCount();

	/**
	 * Receives a view the carousel no longer shows, so the adapter can keep it for later use.
	 */
	void recycleView(View v);
	
	/*
	 * Number of placeholders
	 */
	int getPlaceholderCount();
	
}
