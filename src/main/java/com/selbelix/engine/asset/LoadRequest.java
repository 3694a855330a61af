/*
 * Represents one download, shared by every caller that asked for the same URI and type. Callers
 * join through addCallback, and WebSession reports back through onStream or onError. Both paths
 * first call AssetLoader.store, which removes the pending entry, so a request made from inside a
 * callback starts a new download instead of joining this finished one. Afterwards every callback's
 * listener and argument are cleared, the list is emptied and the context is dropped, so the
 * request holds no references.
 */
package com.selbelix.engine.asset;

import android.content.Context;

import com.selbelix.engine.cookies.StreamCallback;
import com.selbelix.engine.helpers.RecyclableBitmapDrawable;
import com.selbelix.engine.helpers.RetainableDrawable;
import com.selbelix.engine.helpers.ValueConverter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

public final class LoadRequest implements StreamCallback {
    String url;

    private ResourceType type;
    private CachePolicy cache;
    ArrayList callbacks;
    private Context context;
    private int maxWidth;
    private int maxHeight;
    
    LoadRequest(String uri, ResourceType type, CachePolicy cache, Context context, int maxWidth, int maxHeight) {
        url = uri;
        this.type = type;
        this.cache = cache;
        callbacks = new ArrayList();
        this.context = context;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }
    
    public final void addCallback(LoadCallback listener, Object argument) {
		PendingCallback loadCallback = new PendingCallback(this);
        loadCallback.listener = listener;
        loadCallback.argument = argument;
        callbacks.add(loadCallback);
    }

    @Override
    public final void onStream(InputStream stream) {
		// The stream is decoded with the maximum size recorded for the first requester, and every
		// caller joining later receives that same value.
		Object value = AssetLoader.decodeStream(stream, type, context, maxWidth, maxHeight);
		try {stream.close();} catch (IOException e) {};
		// The extra hold keeps the drawable alive while it is stored and handed to listeners, and
		// it is released at the end of this method.
		if (value instanceof RetainableDrawable) {
			((RetainableDrawable)value).retain();
		}
        
		// Try to cache result
        AssetLoader.getInstance().store(url, cache, type, value);
        
        for (Iterator iterator = callbacks.iterator(); iterator.hasNext();) {
            PendingCallback loadCallback = (PendingCallback)iterator.next();
            // Only Image and Plist results reach listeners. Callbacks for Data and Xml requests
            // are cleared without being called.
            if (!type.equals(ResourceType.Data)) {
                if (type.equals(ResourceType.Image)) {
                    if (loadCallback.listener != null)
                        loadCallback.listener.onImageLoaded((RecyclableBitmapDrawable)value, loadCallback.argument);
                } else if (type.equals(ResourceType.Plist)) {
                    if (loadCallback.listener != null)
                        loadCallback.listener.onDataLoaded(ValueConverter.toMap(value), loadCallback.argument);
                }
            }
            loadCallback.listener = null;
            loadCallback.argument = null;
        }
        callbacks.clear();
    	this.context = null;
		if (value instanceof RetainableDrawable) {
			((RetainableDrawable)value).release();
		}
    }

    @Override
    public final void onError(Throwable error) {
        // Passing null caches nothing, only clears the pending entry, and every listener receives
        // onImageFailed whatever the resource type.
        AssetLoader.getInstance().store(url, cache, type, null);
        for (Iterator iterator = callbacks.iterator(); iterator.hasNext();) {
            PendingCallback loadCallback = (PendingCallback)iterator.next();
            if (loadCallback.listener != null)
                loadCallback.listener.onImageFailed(error, loadCallback.argument);
            loadCallback.listener = null;
            loadCallback.argument = null;
        }
        callbacks.clear();
    	this.context = null;
    }
}
