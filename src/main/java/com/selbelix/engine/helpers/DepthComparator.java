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
		
		// Sorts deeper views first. The float difference is truncated to int, so depths less than
		// 1 apart compare as equal. Every view must carry an ItemInfo tag.
		return (int)(((ItemInfo)v2.getTag()).depth - ((ItemInfo)v1.getTag()).depth);
	}
}
