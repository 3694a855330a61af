/*
 * Drawable, label and extra tag object shown as one IconListAdapter row.
 */
package com.selbelix.engine.helpers;

import android.graphics.drawable.Drawable;

public final class IconListItem {
    public Drawable icon;
    public String label;
    public Object tag;
}
