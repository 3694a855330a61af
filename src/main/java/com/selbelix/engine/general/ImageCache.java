package com.selbelix.engine.general;

import android.graphics.Bitmap;

import com.selbelix.engine.asset.AssetLoader;
import com.selbelix.engine.asset.ResourceType;
import com.selbelix.engine.helpers.RecyclableBitmapDrawable;

import java.util.HashMap;

/**
 * Process-wide image lookup that shares one ImageRequest per URL between callers while it loads.
 */
public final class ImageCache {
    private static ImageCache instance;

    private HashMap pendingRequests;

    private ImageCache() {
        this.pendingRequests = new HashMap();
    }

    public static synchronized ImageCache getInstance() {
        if (ImageCache.instance == null) {
            ImageCache.instance = new ImageCache();
        }

        return ImageCache.instance;
    }
    
    /**
     * Returns the bitmap at once when AssetLoader has it; otherwise returns null and the callback
     * fires once the image loads. A null url returns null without calling back.
     */
    public final Bitmap getImage(final String url, final ImageCallback callback, final Object argument) {
    	if (url == null) {
    		return null;
    	}
    	
    	// first check if the image is already cached globally
    	AssetLoader.getInstance();
		RecyclableBitmapDrawable drawable = (RecyclableBitmapDrawable)AssetLoader.loadSync(url, ResourceType.Image, AppDelegate.getInstance().getApplicationContext(), 0, 0);
        if (drawable != null) {
        	return drawable.getBitmap();
        }
        
        // asset loader doesn't have the image. Check if there is a pending request
        ImageRequest request = (ImageRequest)this.pendingRequests.get(url);
        if (request == null) {
        	request = new ImageRequest(url);
        	this.pendingRequests.put(url, request);
        	// The first callback runs when the data arrives, decoded or not, and takes the request
        	// out, so it holds no bitmap after its load and later callers load again.
        	request.request(new ImageCallback() {
        		@Override
        		public void onLoaded(Bitmap bitmap, Object argument) {
        			pendingRequests.remove(url);
        		}
        	}, null);
        	request.load();
        }
        
        return request.request(callback, argument);
    }
}
