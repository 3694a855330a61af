/*
 * Click listener that hands the clicked view to onFieldClicked of its BasicFormView.
 */
package com.selbelix.engine.modules.view;

import android.view.View;

/**
 * Button field of a form: opens the field's module and/or sends its action.
 */
final class FormItemClickListener implements View.OnClickListener {

	final BasicFormView formView;

	
	FormItemClickListener(BasicFormView formView) {
		this.formView = formView;
	}
	
	@Override
	public final void onClick(View v) {
		formView.onFieldClicked(v);
	}

}
