// Stand-in for HoloEverywhere's Spinner (library not served): the framework widget.
package org.holoeverywhere.widget;

import android.content.Context;

public class Spinner extends android.widget.Spinner {
	public Spinner(Context context) {
		super(context);
	}

	public Spinner(Context context, int mode) {
		super(context, mode);
	}
}
