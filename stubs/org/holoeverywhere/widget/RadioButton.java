// Stand-in for HoloEverywhere's RadioButton (library not served): the framework widget.
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class RadioButton extends android.widget.RadioButton {
	public RadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
