/*
 * Holds a product's data map plus selection and enabled flags and a bitmap that live outside that
 * map and start false, false and null.
 */
package com.selbelix.engine.cart.model;

import android.graphics.Bitmap;

import java.util.HashMap;

public final class ProductState extends DataMap {
    public boolean selected;
    public Bitmap bitmap;
    public boolean enabled;

    public ProductState() {
        this.initDefaults();
    }

    public ProductState(HashMap<String, Object> map) {
        super(map);
        this.initDefaults();
    }

    private void initDefaults() {
        this.selected = false;
        this.bitmap = null;
        this.enabled = false;
    }
}
