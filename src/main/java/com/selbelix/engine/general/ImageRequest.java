/*
 * Fetches one URL through WebSession, decodes it once and hands the result to every callback
 * queued before the data arrived. request either answers at once from the stored bitmap or parks a
 * PendingRequest. onStream decodes, notifies the queue in order and then clears it.
 */
package com.selbelix.engine.general;

import android.graphics.Bitmap;

import com.selbelix.engine.cookies.StreamCallback;
import com.selbelix.engine.cookies.WebSession;
import com.selbelix.engine.helpers.BitmapUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class ImageRequest implements StreamCallback {
    ArrayList callbacks;
    String url;
    int width;
    int height;
    
    Bitmap bitmap;
    
    public ImageRequest(final String url) {
        this.url = url;
        this.bitmap = null;
        this.width = 0;
        this.height = 0;
        this.callbacks = new ArrayList();
    }
    
    private void notifyCallback(final ImageCallback callback, final Object argument) {
        if (callback != null) {
            callback.onLoaded(this.bitmap, argument);
        }
    }
    /**
     * Returns the bitmap only if it is already decoded; otherwise it returns null and the callback
     * fires from onStream.
     */
    public final Bitmap request(final ImageCallback callback, final Object argument) {
    	Bitmap result;
        if (this.bitmap != null) {
            this.notifyCallback(callback, argument);
            result = this.bitmap;
        }
        else {
            PendingRequest request = new PendingRequest(this);
            request.callback = callback;
            request.argument = argument;
            this.callbacks.add(request);
            result = null;
        }
        
        return result;
    }
    
    public final void load() {
    	WebSession.getInstance().loadUrl(this.url, this);
    }
	
	@Override
	public final void onStream(InputStream stream) {
		// A failed decode leaves bitmap null, so queued callbacks receive null and later calls to
		// request queue again.
		this.bitmap = BitmapUtils.decodeStreamScaled(stream, this.width, this.height);
		try {
			stream.close();
		} catch (IOException e) {
		}
		
		// Callbacks run inside onStream, on whichever thread delivers the stream.
		for (PendingRequest r : (ArrayList<PendingRequest>)this.callbacks) {
            this.notifyCallback(r.callback, r.argument);
		}
		this.callbacks.clear();
	}

	@Override
	public final void onError(Throwable e) {}
}
