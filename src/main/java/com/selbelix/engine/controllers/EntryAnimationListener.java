/*
 * Waits for the forward animation on the incoming view to end, then hands the rest of the
 * transition to an EntryAnimationRunnable posted on the navigation controller.
 */
package com.selbelix.engine.controllers;

import android.view.animation.Animation;

import com.selbelix.engine.BaseActivity;

final class EntryAnimationListener implements Animation.AnimationListener {
	
	final ScreenTransition transition;

	private final BaseActivity baseActivity;

	EntryAnimationListener(ScreenTransition transition, BaseActivity baseActivity) {
		this.transition = transition;
		this.baseActivity = baseActivity;
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		// Posting makes the detach run after this callback has returned rather than inside it.
		this.transition.navigationController.post(
			new EntryAnimationRunnable(this, this.baseActivity)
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
