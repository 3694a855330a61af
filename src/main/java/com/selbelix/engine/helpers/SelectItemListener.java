/*
 * Reacts to a spinner selection by posting a SelectPostRunnable on the field, so the selection
 * listener runs later from the field's message queue instead of inside this callback.
 */
package com.selbelix.engine.helpers;

import android.view.View;

import android.widget.AdapterView;

/**
 * item select listener
 *
 */
final class SelectItemListener implements AdapterView.OnItemSelectedListener {
	final SelectField field;
	
	SelectItemListener(SelectField field) {
		this.field = field;
	}

	@Override
	public final void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) {
		if (field.selectionListener != null) {
			// notify listener asynchronously via post
			field.post(new SelectPostRunnable(this));
		}
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parent) {
	}
}
