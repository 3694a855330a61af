/*
 * Receives results of asynchronous loads, each paired with the argument given when the request was
 * made.
 */
package com.selbelix.engine.asset;

import com.selbelix.engine.helpers.RecyclableBitmapDrawable;

import java.util.HashMap;

public interface LoadCallback {
	public void onDataLoaded(HashMap value, Object sender);
	public void onImageLoaded(RecyclableBitmapDrawable image, Object sender);
	public void onImageFailed(Throwable error, Object sender);
}
