/*
 * Broadcast receiver that maps configuration-update broadcasts onto the login controller: the
 * start action shows its loading state, the complete action hides it, and progress broadcasts pass
 * the whole intent to updateProgress; other actions are ignored.
 */
package com.selbelix.engine.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class LoginConfigReceiver extends BroadcastReceiver {
	final SelbelixLoginController controller;

	LoginConfigReceiver(SelbelixLoginController controller) {
		super();
		this.controller = controller;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.selbelix.confUpdateStart")) {
			controller.showLoading();
		}
		if (intent.getAction().equals("com.selbelix.confUpdateComplete")) {
			controller.hideLoading();
		}
		if (intent.getAction().equals("com.selbelix.confUpdateProgress")) {
			controller.updateProgress(intent);
		}
	}
}
