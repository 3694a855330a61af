/*
 * Zoomable image view that keeps a reference count on its drawable through
 * RecyclableBitmapDrawable. Every drawable it is given is retained and the one it replaces is
 * released. release() clears the image, so the last drawable is released too.
 */
package com.selbelix.engine.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;

import uk.co.senab.photoview.PhotoView;

/**
 * Zoomable image view that retains the drawable it shows and releases it when it stops showing
 * it, like {@link RecyclableImageView}.
 */
public class RecyclablePhotoView extends PhotoView implements Releasable {

    public RecyclablePhotoView(Context context) {
        super(context);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Read before the set, because afterwards getDrawable returns the new drawable.
        Drawable prev = getDrawable();
        // The new drawable is retained before the old one is released, so setting the same
        // drawable again never drops its count to zero in between.
        RecyclableBitmapDrawable.retain(drawable);
        super.setImageDrawable(drawable);
        RecyclableBitmapDrawable.release(prev);
    }

    @Override
    public void release() {
        setImageDrawable(null);
    }
}
