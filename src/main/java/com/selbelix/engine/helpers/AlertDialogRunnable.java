/*
 * Builds and shows an alert with a title, a message and one OK button, packaged as a Runnable so
 * NotificationHelper can hand it to the activity's UI thread.
 */
package com.selbelix.engine.helpers;

import android.app.Activity;
import android.os.Build;

import org.holoeverywhere.app.AlertDialog;

final class AlertDialogRunnable implements Runnable {

	private final Activity activity;
	private final String title;
	private final String message;
	
	AlertDialogRunnable(Activity activity, String title, String message) {
		super();
		this.activity = activity;
		this.title = title;
		this.message = message;
	}

	@Override
	public final void run() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle(title);
		dialog.setMessage(message);			
		// The icon attribute is set only on API 11 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			dialog.setIconAttribute(android.R.attr.alertDialogIcon);
		}
		// The platform OK label sits on the negative button, and DismissListener just closes the
		// dialog.
		dialog.setNegativeButton(android.R.string.ok, new DismissListener(this));
		
		dialog.show();
	}
}
