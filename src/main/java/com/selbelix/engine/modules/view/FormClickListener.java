/*
 * Click listener that calls saveAndSubmit on its BasicFormView, whichever view was clicked.
 */
package com.selbelix.engine.modules.view;

import android.view.View;

/**
 * Submit button of a form: saves the persisted fields and sends the form to the delegate.
 */
final class FormClickListener implements View.OnClickListener {

	final BasicFormView formView;

	
	FormClickListener(BasicFormView formView) {
		this.formView = formView;
	}
	
	@Override
	public final void onClick(View v) {
		formView.saveAndSubmit();
	}

}
