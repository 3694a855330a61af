/*
 * Holds image data plus a selection flag and a Bitmap kept outside the map.
 */
package com.selbelix.engine.cart.model;

import android.graphics.Bitmap;

public final class ImageRecord extends DataMap {
    public boolean selected;
    public Bitmap bitmap;

    public ImageRecord() {
        this.selected = false;
        this.bitmap = null;
    }
}
