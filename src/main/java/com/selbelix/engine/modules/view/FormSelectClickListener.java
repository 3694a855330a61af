/*
 * Click listener that does the same as FormItemClickListener: it hands the clicked view to
 * onFieldClicked of its BasicFormView.
 */
package com.selbelix.engine.modules.view;

import android.view.View;

/**
 * Image field of a form: a tap on the image is handled like a click on a button field.
 */
final class FormSelectClickListener implements View.OnClickListener {

	final BasicFormView formView;

	
	FormSelectClickListener(BasicFormView formView) {
		this.formView = formView;
	}
	
	@Override
	public final void onClick(View v) {
		formView.onFieldClicked(v);
	}

}
