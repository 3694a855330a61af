/*
 * Feeds a spinner from a list of items, each turned into a map by ValueConverter.toMap with Label
 * and Value keys. getView and getDropDownView show the Label, and findPositionByValue maps a
 * stored Value back to its row. Styling comes from the owning SelectField: its text colour and
 * size apply to the closed view, while drop-down rows get a fixed minimum height. A null list
 * counts as empty.
 */
package com.selbelix.engine.helpers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.selbelix.engine.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * custom adapter for select field selection
 *
 */
public final class SelectFieldAdapter extends BaseAdapter implements SpinnerAdapter {
	final SelectField field;
	ArrayList items;
	Context context;
	int itemMinHeight;
	
	/**
	 * creates select field adapter
	 * @param context app context
	 * @param field source field
	 * @param items items to bind
	 */
	public SelectFieldAdapter(SelectField field, Context context, ArrayList items) {
		super();
		
		this.field = field;
		this.items = items;
		this.context = context;
		// Computed once from the display density, e.g. at density 2.0 it is (int)(96 + 0.5) = 96
		// px.
		this.itemMinHeight = BitmapUtils.dpToPx(48); // default 48 DPs height
	}
	
	/**
	 * lookup row by value
	 * @param value the value to lookup, null will return -1
	 * @return the position where value was found, or -1 if failed
	 */
	public final int findPositionByValue(String value) {
		int position = -1; // not found
		
		if (value != null) {
			if (items != null) {
				for (int i = 0; i < items.size(); i++) {
					// Items with no map form are skipped; the first match wins, so a duplicate
					// Value returns the lowest row.
					HashMap hash = ValueConverter.toMap(getItem(i));
					if (hash != null) {
						String itemValue = ValueConverter.toText(hash.get("Value"));
						if (value.equals(itemValue)) {
							position = i;
							break;
						}
					}
				}
			}
		}
		return position;
	}

	@Override
	public final int getCount() {
		return (items == null)? 0:items.size();
	}

	@Override
	public final View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView itemView = (TextView)convertView;

		// The minimum height is set only when a row is inflated; recycled rows already carry it.
		if (itemView == null) {
			itemView = (TextView)View.inflate(context, R.layout.simple_spinner_dropdown_item, null);
			itemView.setMinimumHeight(itemMinHeight);
		}

		HashMap hash = ValueConverter.toMap(getItem(position));
		// An item with no map form leaves a recycled view showing its previous label.
		if (hash != null) {
			itemView.setText(ValueConverter.toText(hash.get("Label")));
		}
		return itemView;
	}

	@Override
	public final Object getItem(int position) {
		return (items == null)? null:items.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// Ids are positions, so they do not stay with an item when the list changes.
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		TextView itemView = (TextView)convertView;

		if (itemView == null) {
			itemView = (TextView)View.inflate(context, R.layout.simple_spinner_item, null);
			// Zero means unset, so the layout's own colour and size stay; styling happens only on
			// inflation.
			if (field.textColor != 0 ) {
				itemView.setTextColor(field.textColor);
			}
			if (field.textSize != 0) {
				itemView.setTextSize(field.textSizeUnit, field.textSize);
			}
		}

		HashMap hash = ValueConverter.toMap(getItem(position));
		if (hash != null) {
			itemView.setText(ValueConverter.toText(hash.get("Label")));
		}
		return itemView;
	}

}
