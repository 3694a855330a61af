package com.selbelix.engine.helpers;

import android.view.View;

import java.util.Comparator;

/**
 * Compare carousel views depth.
 * 
 */
public final class DepthComparator implements Comparator
{
	final iCarousel carousel;
	
	protected DepthComparator(iCarousel carousel)
	{
		super();
		this.carousel = carousel;
	}
	
	@Override
	public final int compare(Object obj1, Object obj2)
	{
		View v1 = (View)obj1;
		View v2 = (View)obj2;
		
		// Sorts deeper views first, by the exact float depths. Every view must carry an ItemInfo
		// tag.
		return Float.compare(((ItemInfo)v2.getTag()).depth, ((ItemInfo)v1.getTag()).depth);
	}
}
