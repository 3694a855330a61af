/*
 * Completes a back transition after its animation: the outgoing view is dismissed and released,
 * then the busy state that runTransition began is ended.
 */
package com.selbelix.engine.controllers;

import com.selbelix.engine.BaseActivity;

final class ExitAnimationRunnable implements Runnable {
	
	final ExitAnimationListener listener;

	private final BaseActivity baseActivity;

	ExitAnimationRunnable(ExitAnimationListener listener, BaseActivity baseActivity) {
		this.listener = listener;
		this.baseActivity = baseActivity;
	}

	@Override
	public final void run() {
		this.listener.transition.dismissOutgoing();
		if (this.baseActivity != null) {
			this.baseActivity.endBusy();
		}
	}
	
}
