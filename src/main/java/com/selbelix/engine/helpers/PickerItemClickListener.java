/*
 * Passes list item clicks to ValuePickerView.toggleItem with the clicked position and ignores the
 * row view and id.
 */
package com.selbelix.engine.helpers;

import android.view.View;
import android.widget.AdapterView;

/**
 * Picker item clicked.
 * 
 */
final class PickerItemClickListener implements AdapterView.OnItemClickListener {

    final ValuePickerView picker;

    PickerItemClickListener(ValuePickerView picker) {
        super();
        this.picker = picker;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        this.picker.toggleItem(position);
    }
}
