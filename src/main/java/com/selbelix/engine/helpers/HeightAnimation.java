package com.selbelix.engine.helpers;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 
 * Animate height of a view.
 */

public final class HeightAnimation extends Animation {

	private View view;
	private int originalHeight;
	private int mode;

	/**
	 * 
	 * 
	 * @param view
	 *            View to animate
	 * @param mode
	 *            View.VISIBLE grows the view from zero height, any other
	 *            value shrinks it and hides it at the end
	 */
	public HeightAnimation(View view, int mode) {
		super();
		this.setDuration(200);
		this.view = view;
		// The layout height at construction is the grow target or the shrink start. Set it in
		// pixels beforehand, for example with measureAndSetHeight.
		originalHeight = this.view.getLayoutParams().height;
		this.mode = mode;
		if (this.mode == View.VISIBLE) {
			// Growing starts at zero height and made visible, so the first frame does not show the
			// full view.
			this.view.getLayoutParams().height = 0;
			this.view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Measure the view and set its height to the measured value.
	 * 
	 * @param view
	 */
	public static void measureAndSetHeight(View view) {
		// An unspecified spec in both directions lets the view report its natural size.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(widthSpec, widthSpec);
		view.getLayoutParams().height = view.getMeasuredHeight();
	}

	@Override
	protected final void applyTransformation(float interpolatedTime, Transformation transform) {
		super.applyTransformation(interpolatedTime, transform);

		if (interpolatedTime < 1) {
			if (this.mode == View.VISIBLE) {
				// Example: originalHeight 200 at time 0.25 gives 50 when growing and 150 when
				// shrinking.
				this.view.getLayoutParams().height = (int) (this.originalHeight * interpolatedTime);
			} else {
				this.view.getLayoutParams().height = this.originalHeight
						- (int) (this.originalHeight * interpolatedTime);
			}
			this.view.requestLayout();
		} else {
			if (this.mode == View.VISIBLE) {
				this.view.getLayoutParams().height = this.originalHeight;
				this.view.requestLayout();
			} else {
				// Collapse and hide the view, then restore the original height so it can later be
				// shown again at full size.
				this.view.getLayoutParams().height = 0;
				this.view.setVisibility(View.GONE);
				this.view.requestLayout();
				this.view.getLayoutParams().height = this.originalHeight;
			}
		}
	}
}
