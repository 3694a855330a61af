/*
 * Each time an item is selected, recolors the text1 TextView under the spinner with the spinner's
 * textColor. Nothing happens if that view is absent or nothing is selected.
 */
package com.selbelix.engine.modules.view;

import android.view.View;
import android.widget.TextView;

import android.widget.AdapterView;

final class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {
	
	final CouponSpinner spinner;
	
	
	SpinnerItemSelectedListener(CouponSpinner spinner) {
		this.spinner = spinner;
	}
	
	
	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Searches the spinner's own children, where the currently displayed item view lives,
		// rather than the view passed in.
		TextView tv = (TextView)parent.findViewById(android.R.id.text1);
		if (tv != null)
			tv.setTextColor(spinner.textColor);
	}
	
	
	@Override
	public final void onNothingSelected(AdapterView<?> parent) { }

}
