/*
 * Click handler that forwards every clicked view to SelbelixLoginController.buttonPressed, so one
 * controller method can serve several buttons.
 */
package com.selbelix.engine.controllers;

import android.view.View;

final class LoginClickListener implements View.OnClickListener {
	final SelbelixLoginController controller;

	LoginClickListener(SelbelixLoginController controller) {
		super();
		this.controller = controller;
	}

	@Override
	public final void onClick(View v) {
		controller.buttonPressed(v);
	}
}
