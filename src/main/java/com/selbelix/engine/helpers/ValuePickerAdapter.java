/*
 * Shows the choices of a ValuePickerView as checkable rows, where each list entry is a HashMap
 * whose "Label" value becomes the row text. The checked state is read from the picker on every
 * getView. In multi-select mode a row is checked when its position is a key of
 * multiSelectedValues; otherwise it is checked when the position equals selectedPosition.
 */
package com.selbelix.engine.helpers;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.selbelix.engine.LayoutResources;

import java.util.ArrayList;
import java.util.HashMap;

import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.CheckedTextView;

/**
 * Pick an item from a list.
 * 
 */
public final class ValuePickerAdapter extends ArrayAdapter {

    final ValuePickerView picker;

    /**
     * Minimum item height used while a selection is pending.
     */
    int minItemHeight;

    public ValuePickerAdapter(ValuePickerView picker, Context context, ArrayList values) {
        // getView inflates its own row layout, so the resource id passed here is not used by this
        // class.
        super(context, 0, values);
        // Converts 38 dp to pixels for the current screen density.
        this.minItemHeight = BitmapUtils.dpToPx(38.0f);
        this.picker = picker;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {

        CheckedTextView textView = (CheckedTextView) view;

        if (textView == null) {
            textView = (CheckedTextView) View.inflate(
                    this.getContext(),
                    LayoutResources.select_dialog_multichoice_holo,
                    null);

            // The compact sizing applies only to newly inflated rows, so recycled rows keep the
            // sizing they were created with.
            if (this.picker.selectionPending) {
                textView.setMinimumHeight(this.minItemHeight);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
        }

        // Each entry must be a HashMap, because toMap returns null for anything else.
        HashMap item = ValueConverter.toMap(this.getItem(position));
        textView.setText(ValueConverter.toText(item.get("Label")));

        if (this.picker.multiSelect) {
            if (this.picker.multiSelectedValues.containsKey(position)) {
                textView.setChecked(true);
            } else {
                textView.setChecked(false);
            }
        } else {
            if (position == this.picker.selectedPosition) {
                textView.setChecked(true);
            } else {
                textView.setChecked(false);
            }
        }

        return textView;
    }
}
