// Stand-in for HoloEverywhere's Spinner (library not served): the framework widget.
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Spinner extends android.widget.Spinner {
	public Spinner(Context context) {
		super(context);
	}

	public Spinner(Context context, int mode) {
		super(context, mode);
	}

	public Spinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Spinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
