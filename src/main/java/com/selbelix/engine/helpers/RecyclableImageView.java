/*
 * Image view that passes drawables through RecyclableBitmapDrawable.retain and release as they
 * come and go, so the image is let go when replaced, cleared or released.
 */
package com.selbelix.engine.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RecyclableImageView extends ImageView implements Releasable {

    public RecyclableImageView(Context context) {
        super(context);
    }

    public RecyclableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        Drawable prev = getDrawable();
        super.setImageBitmap(bm);
        RecyclableBitmapDrawable.release(prev);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        Drawable prev = getDrawable();
        // Retaining the new drawable before releasing the previous one means setting the same
        // drawable again gets its retain before its release.
        RecyclableBitmapDrawable.retain(drawable);
        super.setImageDrawable(drawable);
        RecyclableBitmapDrawable.release(prev);
    }

    @Override
    public void release() {
        setImageDrawable(null);
    }
}
