/*
 * Shows alert dialogs over the current activity and logs each one to Analytics as a
 * userNotification event with the title and message sanitized. The dialog is posted to the
 * activity's UI thread, so callers may be on any thread. If there is no current activity, only the
 * log entry is made.
 */
package com.selbelix.engine.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.selbelix.engine.general.Analytics;
import com.selbelix.engine.general.AppDelegate;
import com.selbelix.engine.general.ConfigManager;

import java.util.Locale;

public final class NotificationHelper {

	@SuppressLint("InlinedApi")
	public static void showMessage(String message, String title) {
		
		// A null title becomes "Notice", while showErrorDialog puts in "Error" before calling
		// here.
		if (title == null) {
			title = "Notice";
		}
		
		Analytics.getInstance().logEvent(
				"userNotification", 
				String.format(
					Locale.US, 
					"title=%s&message=%s&", 
					StringUtils.sanitize(title), 
					StringUtils.sanitize(message)));
		Activity activity = AppDelegate.getInstance().getCurrentActivity();
		if (activity != null) {
			activity.runOnUiThread(new AlertDialogRunnable(activity, title, message));
		}
	}
	
	public static void showException(Throwable ex) {
		showMessage(ex.getLocalizedMessage(), "Error");
	}
	
	public static void showIfEnabled(String message, String title) {
		// Only shows the message when visualizer mode is on; otherwise the call does nothing.
		if (ConfigManager.getInstance().isVisualizerMode()) {
			NotificationHelper.showMessage(message, title);
		}
	}
	
	public static void showErrorDialog(String message, String title) {
		if (title == null) {
			title = "Error";
		}
		showMessage(message, title);
	}
}
