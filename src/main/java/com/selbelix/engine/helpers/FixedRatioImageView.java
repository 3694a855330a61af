/*
 * Measures itself from the offered width alone: the height spec is ignored, and the height is the
 * width times the public ratio field.
 */
package com.selbelix.engine.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view whose height follows its width: height = width × ratio ("WidthHeightRatio"), so the
 * default 1.0 gives a square.
 */
public class FixedRatioImageView extends ImageView {

	/** height as a multiple of the width */
	public float ratio = 1.0f;

	public FixedRatioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Example: width 300 with ratio 0.5 gives height 150. The product is truncated toward
		// zero.
		setMeasuredDimension(width, (int)(width * ratio));
	}
}
