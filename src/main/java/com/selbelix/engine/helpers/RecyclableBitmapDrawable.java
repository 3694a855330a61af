package com.selbelix.engine.helpers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * bitmap drawable that could be recycled once released
 */
public final class RecyclableBitmapDrawable
	extends BitmapDrawable
	implements RetainableDrawable{

	/** retain counter */
	private int refCount = 0;

	/**
	 * creates new bitmap drawable with initial source bitmap
	 * @param res resources
	 * @param bitmap source
	 */
	public RecyclableBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}
	
	/***
	 * increases reference count for derivable
	 * {@link RetainableDrawable} nodes in tree
	 * @param drawable drawable or layer tree to retain
	 */
	public static void retain(Drawable drawable) {
		// Null is ignored. Layer drawables are walked recursively so each retainable leaf is
		// retained once; other drawable types are left alone.
		if (drawable != null) {
			if (drawable instanceof RetainableDrawable) {
				((RetainableDrawable)drawable).retain();
			}
			else if (drawable instanceof LayerDrawable) {
				LayerDrawable layer = (LayerDrawable)drawable;
				for (int i = 0; i < layer.getNumberOfLayers(); i++) {
					retain(layer.getDrawable(i));
				}
			}			
		}
	}

	/***
	 * decreases reference count for derivable
	 * {@link RetainableDrawable} nodes in tree
	 * @param drawable drawable or layer tree to release
	 */
	public static void release(Drawable drawable) {
		// This must mirror retain on the same drawable tree. Otherwise a bitmap is recycled while
		// still shown, or is never recycled.
		if (drawable != null) {
			if (drawable instanceof RetainableDrawable) {
				((RetainableDrawable)drawable).release();
			}
			else if (drawable instanceof LayerDrawable) {
				LayerDrawable layer = (LayerDrawable)drawable;
				for (int i = 0; i < layer.getNumberOfLayers(); i++) {
					release(layer.getDrawable(i));
				}
			}			
		}
	}
	
	/**
	 * recycles bitmap if reference count is zero
	 */
	private synchronized void recycleIfUnused() {
		// This also recycles when there were more releases than retains and the count went below
		// zero.
		if (refCount <= 0) {
			Bitmap bitmap = getBitmap();
			// This stops the bitmap from being recycled twice when the count stays at or below
			// zero on later releases.
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
	}

	
	/**
	 * retains drawable in requester context and updates its reference count
	 */
	@Override
	public final synchronized void retain() {
		refCount++;
		String.format("RecyclableBitmapDrawable %s retained, refcount=%d",
				toString(), refCount);
	}

	/**
	 * safely releases drawable and updates reference count, recycles bitmap
	 * if no references left
	 */
	@Override
	public final synchronized void release() {
		// The release that brings the count to zero recycles the bitmap; a drawable that was never
		// retained is recycled by its first release.
		refCount--;
		String.format("RecyclableBitmapDrawable %s released, refcount=%d",
				toString(), refCount);
		recycleIfUnused();
	}
}
