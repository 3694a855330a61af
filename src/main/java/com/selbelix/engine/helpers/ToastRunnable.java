/*
 * Wraps a short toast in a Runnable so a caller on another thread can pass it to the activity's
 * runOnUiThread.
 */
package com.selbelix.engine.helpers;

import android.app.Activity;

import org.holoeverywhere.widget.Toast;

public final class ToastRunnable implements Runnable {

	private final Activity activity;
	private final String message;
	
	public ToastRunnable(Activity activity, String message) {
		super();
		this.activity = activity;
		this.message = message;
	}

	@Override
	public final void run() {
		// This must run on the UI thread.
		Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
		toast.show();
	}
}
