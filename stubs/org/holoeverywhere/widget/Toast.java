// Stand-in for HoloEverywhere's Toast (library not served): the framework toast.
package org.holoeverywhere.widget;

import android.content.Context;

public class Toast extends android.widget.Toast {
	public Toast(Context context) {
		super(context);
	}

	public static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast = new Toast(context);
		toast.setView(android.widget.Toast.makeText(context, text, duration).getView());
		toast.setDuration(duration);
		toast.setText(text);
		return toast;
	}
}
