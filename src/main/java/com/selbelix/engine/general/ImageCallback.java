/*
 * Receives an ImageRequest's decoded bitmap, or null, with the caller's argument.
 */
package com.selbelix.engine.general;

import android.graphics.Bitmap;

public interface ImageCallback {
    public abstract void onLoaded(Bitmap bitmap, Object argument);
}
