/*
 * Builds the button's background as a state list of rounded plates derived from one tint color.
 * Both constructors start from opaque gray 0xff666666, and setTintColor can be called again at any
 * time to replace the whole background.
 */
package com.selbelix.engine.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import org.holoeverywhere.widget.Button;

/**
 * Button drawn as a rounded plate in a tint color: darker while pressed, faded while disabled.
 */
public class CrystalButton extends Button {

	public CrystalButton(Context context) {
		super(context);
		setTintColor(0xff666666);
	}

	public CrystalButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTintColor(0xff666666);
	}

	public final void setTintColor(int color) {
		StateListDrawable states = new StateListDrawable();
		// The pressed plate keeps three fifths of each channel and is fully opaque. For the
		// default 0x66 (102) per channel, that is 61 (0x3d).
		states.addState(new int[] {android.R.attr.state_pressed}, plate(Color.rgb(Color.red(color) * 3 / 5, Color.green(color) * 3 / 5, Color.blue(color) * 3 / 5)));
		// The disabled plate keeps the tint's RGB but uses alpha 0x66, about 40 percent.
		states.addState(new int[] {-android.R.attr.state_enabled}, plate((color & 0x00ffffff) | 0x66000000));
		// StateListDrawable takes the first state that matches, so pressed is tested before
		// disabled, and this empty state set comes last as the default.
		states.addState(new int[0], plate(color));
		setBackgroundDrawable(states);
	}

	private GradientDrawable plate(int color) {
		GradientDrawable plate = new GradientDrawable();
		plate.setColor(color);
		// Six density-independent pixels, converted to pixels; at density 2 the radius is 12 px.
		plate.setCornerRadius(6 * getResources().getDisplayMetrics().density);
		return plate;
	}
}
