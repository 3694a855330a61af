/*
 * Waits for the back animation on the outgoing view to end, then hands the dismissal to an
 * ExitAnimationRunnable posted on the navigation controller.
 */
package com.selbelix.engine.controllers;

import android.view.animation.Animation;

import com.selbelix.engine.BaseActivity;

final class ExitAnimationListener implements Animation.AnimationListener {
	
	final ScreenTransition transition;

	private final BaseActivity baseActivity;

	ExitAnimationListener(ScreenTransition transition, BaseActivity baseActivity) {
		this.transition = transition;
		this.baseActivity = baseActivity;
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		// Posting makes the dismissal run after this callback has returned, not while the
		// animation is still reporting its end.
		this.transition.navigationController.post(
			new ExitAnimationRunnable(this, this.baseActivity)
		);
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
		// not implemented
	}

	@Override
	public final void onAnimationStart(Animation animation) {
		// not implemented
	}
	
}
