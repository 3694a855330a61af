/*
 * Per-view tag for an iCarousel item that holds its transformation and its depth, which
 * DepthComparator sorts on.
 */
package com.selbelix.engine.helpers;

import android.view.animation.Transformation;

public final class ItemInfo
{
	final iCarousel carousel;
	
    protected Transformation transformation;
    protected float depth;
    
    public ItemInfo(iCarousel carousel)
    {
    	this.carousel = carousel;
    	transformation = new Transformation();
    	depth = 0.0f;
    }

}
