/*
 * Finishes a forward transition once its animation is over: the view that was visible is detached
 * and the busy state begun in runTransition is ended.
 */
package com.selbelix.engine.controllers;

import com.selbelix.engine.BaseActivity;

final class EntryAnimationRunnable implements Runnable {
	
	final EntryAnimationListener listener;

	private final BaseActivity baseActivity;
	
	EntryAnimationRunnable(EntryAnimationListener listener, BaseActivity baseActivity) {
		this.listener = listener;
		this.baseActivity = baseActivity;
	}

	@Override
	public final void run() {
		this.listener.transition.detachVisibleView();
		// runTransition calls beginBusy under the same null check, so a null activity has nothing
		// to end.
		if (this.baseActivity != null) {
			this.baseActivity.endBusy();
		}
	}
	
}
