/*
 * Calls finishSplash on the timer thread's controller once the handler runs it after the splash
 * timer stops.
 */
package com.selbelix.engine.controllers;

final class SplashFinishRunnable implements Runnable {
	
	final SplashTimerThread timerThread;
	
	SplashFinishRunnable(SplashTimerThread timerThread) {
		this.timerThread = timerThread;
	}
	
	@Override
	public final void run() {
		this.timerThread.controller.finishSplash();
	}
}
